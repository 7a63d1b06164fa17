package com.bratatro.citygroup.goods;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.base.BaseFragment;
import com.bratatro.citygroup.eventbus.StartFragmentEvent;
import com.bratatro.citygroup.module.main.MainActivity;
import com.github.carecluse.superutil.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Opens the goods screens as the app does: MainActivity, then a start through the app's StartFragmentEvent. */
abstract class GoodsScreens extends AppTestBase {
    MainActivity main;

    /** A later run (no guide) with location allowed and a fix in Hefei, so Home loads its merchants. */
    MainActivity openMain() {
        SPUtils.put("version_code", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.8230);
        fix.setLongitude(117.2120);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** As BaseFragment.startFragment does; waits until the page shows the text. */
    View open(BaseFragment page, String shown) {
        if (main == null) openMain();
        EventBus.getDefault().post(new StartFragmentEvent(page, 0));
        waitFor(shown, () -> visibleTexts(main).contains(shown));
        return page.getView();
    }

    /** The shown view whose text is the given one, or the shown one at that id. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps as a finger would: a disabled view takes no tap. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        if (view.isEnabled()) view.performClick();
        waitFor("idle", () -> true);
    }

    static void tap(View view) {
        if (view.isEnabled()) view.performClick();
        waitFor("idle", () -> true);
    }
}
