/*
 * Checks the launch flow, and the login helper from AppTestBase, against the app's real
 * activities. Each navigation step is read from the intent that the previous activity started. A
 * tab counts as selected when shown() finds its fragment: find() walks the fragment tree, child
 * managers included, for an added, non-hidden fragment of that class whose view is shown.
 */
package com.bratatro.citygroup;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.bratatro.citygroup.module.home.HomeFgt;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.message.MessageFragment;
import com.bratatro.citygroup.module.mine.MineFragment;
import com.bratatro.citygroup.module.mine.about.GuideActivity;
import com.bratatro.citygroup.module.mine.about.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;


import me.yokeyword.fragmentation.SupportFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunGoesThroughTheGuideToTheThreeTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of looper time lets Splash's delayed start fire.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent toGuide = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        // The guide has exactly three pages, so index 2 is the last.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        // Idling lets the pager settle on its last page before its last attached child is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pager.getChildAt(pager.getChildCount() - 1).performClick();
        Intent toMain = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        waitFor("home tab", () -> shown(main, HomeFgt.class));
        RadioGroup tabs = main.findViewById(R.id.rg_home_tab);
        tabs.getChildAt(1).performClick();
        waitFor("messages tab", () -> shown(main, MessageFragment.class));
        tabs.getChildAt(2).performClick();
        waitFor("mine tab", () -> shown(main, MineFragment.class));
        // The home fragment must stop counting as shown once Mine is selected; find() skips hidden
        // fragments.
        assertTrue(!shown(main, HomeFgt.class));
    }

    @Test
    public void laterRunsGoStraightToMain() {
        // A stored version_code of 1 is what this test sets up as a later run; Splash must then
        // start MainActivity directly, without the guide.
        com.github.carecluse.superutil.SPUtils.put("version_code", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginHelperCachesTheUser() {
        // The number is used only in this class, because the server keeps its users across tests.
        assertTrue(login("13900000001").getToken().length() > 0);
    }

    static boolean shown(MainActivity main, Class<? extends SupportFragment> page) {
        return find(main.getSupportFragmentManager().getFragments(), page);
    }

    private static boolean find(java.util.List<android.support.v4.app.Fragment> fragments, Class<?> page) {
        for (android.support.v4.app.Fragment f : fragments) {
            // A hidden or detached fragment is skipped together with all of its child fragments.
            if (f.isHidden() || !f.isAdded()) continue;
            // isShown also requires every ancestor view to be visible, so a fragment whose
            // container is hidden does not count.
            if (page.isInstance(f) && f.getView() != null && f.getView().isShown()) return true;
            if (find(f.getChildFragmentManager().getFragments(), page)) return true;
        }
        return false;
    }
}
