/*
 * Walks the app's first screens in one test. It builds SplashActivity, lets its delayed start run,
 * and goes through the guide pages whenever Splash does not lead straight to Main. It then taps
 * each of Main's three tabs. show() captures every screen: it prints the texts from visibleTexts
 * and writes the decor view, drawn into a bitmap, as a PNG. Native graphics mode makes that
 * drawing produce real pixels.
 */
package com.bratatro.citygroup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.about.GuideActivity;
import com.bratatro.citygroup.module.mine.about.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for `mvn test -Dtest=AppHost`: starts the launcher activity against the stand-in
 * server, goes through Splash and the guide to Main as a user would, and shows each screen as text
 * and as a PNG in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestBase {

    @Test
    public void run() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of looper time lets Splash's delayed navigation fire, and
        // getNextStartedActivity then returns that intent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Any target other than MainActivity is taken as the guide, which is started with Splash's
        // own intent.
        if (!next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            Activity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
            ViewPager pager = guide.findViewById(R.id.viewpager);
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                show(guide, "guide-" + (page + 1));
            }
            // The pager's last attached child is clicked to leave the guide, and next then holds
            // the intent the guide starts.
            pager.getChildAt(pager.getChildCount() - 1).performClick();
            next = shadowOf(guide).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RadioGroup tabs = main.findViewById(R.id.rg_home_tab);
        String[] names = {"home", "messages", "mine"};
        for (int tab = 0; tab < names.length; tab++) {
            tabs.getChildAt(tab).performClick();
            // Each tab gets 3 seconds of wall time, with the looper idled every 50 ms, so that
            // background loads posting back to the main thread can land before the capture.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            show(main, names[tab]);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : visibleTexts(activity)) System.out.println("   " + text);
        // Math.max(1, …) keeps createBitmap from rejecting the zero size of a decor view that has
        // not been laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first capture; a later run overwrites files with
        // the same name.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   -> " + file);
    }
}
