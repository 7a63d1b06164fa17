/*
 * Helpers that act on screens the way a user does and read back what they show. top walks the
 * visible fragment tree to find the page in front, and screen returns that page's view or the
 * activity's window. This lets click, type and text find views on whichever page is in front.
 * started drains a shadow activity's queue of started intents until it finds a given screen, and
 * opened builds and sets up that screen from the intent. cachedUser reads the user record the app
 * keeps in its cache, and the tests read null as logged out.
 */
package com.bratatro.citygroup.mine;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.MineFragment;
import com.github.carecluse.superutil.CacheDoubleUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Ways a person moves through the Mine area: the tab, taps, typing, the screens that open. */
abstract class MineTestBase extends AppTestBase {

    static MainActivity openMineTab() {
        // Each call builds and sets up a new MainActivity, then taps the third tab button (child
        // index 2) and waits for MineFragment to be the top page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("tabs", () -> main.findViewById(R.id.rg_home_tab) != null);
        ((RadioGroup) main.findViewById(R.id.rg_home_tab)).getChildAt(2).performClick();
        waitFor("mine tab", () -> top(main) instanceof MineFragment);
        return main;
    }

    /** The page on top of the Mine tab's stack. */
    static Fragment top(MainActivity main) {
        return top(main.getSupportFragmentManager().getFragments());
    }

    /**
     * Walks depth first, counting a fragment only when it is added, not hidden and its view is
     * shown. A visible child is preferred over its parent, a later visible fragment in the list
     * replaces an earlier one, and the result is null when none is visible.
     */
    private static Fragment top(List<Fragment> fragments) {
        Fragment found = null;
        for (Fragment f : fragments) {
            if (!f.isAdded() || f.isHidden() || f.getView() == null || !f.getView().isShown()) continue;
            Fragment inner = top(f.getChildFragmentManager().getFragments());
            found = inner != null ? inner : f;
        }
        return found;
    }

    /** The screen a person sees: the top page of the main activity, or the activity's own views. */
    static View screen(Activity activity) {
        // Activities other than MainActivity, or a MainActivity with no visible page, fall back to
        // the window's decor view.
        Fragment page = activity instanceof MainActivity ? top((MainActivity) activity) : null;
        return page != null ? page.getView() : activity.getWindow().getDecorView();
    }

    static void click(Activity activity, int id) {
        screen(activity).findViewById(id).performClick();
        waitFor("tap", () -> true);
    }

    /**
     * setText replaces the whole content at once; no key events are sent.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) screen(activity).findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) screen(activity).findViewById(id)).getText().toString();
    }

    /** Waits for the app to start the page (other screens it starts are passed over) and gives its intent. */
    static Intent started(Activity from, Class<?> page) {
        // The one-element array lets the lambda keep the intent it finds across repeated checks.
        Intent[] found = {null};
        waitFor(page.getSimpleName() + " opened", () -> {
            // Intents that don't match are consumed and dropped, so a later started call can no
            // longer find them.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (page.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T opened(Activity from, Class<T> page) {
        // Robolectric does not launch a started activity by itself, so it is built and set up here
        // from the found intent.
        return Robolectric.buildActivity(page, started(from, page)).setup().get();
    }

    static void waitForToast(String text) {
        try {
            waitFor("toast", () -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // If the wait fails, this reports the expected text against the latest toast instead
            // of the bare wait failure.
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    static User cachedUser() {
        return CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR);
    }
}
