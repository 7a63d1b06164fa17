/*
 * Checks version updates and switching to a custom server. StubServer is set to publish a release,
 * and the tests read the app's dialogs, toasts, stored preferences and restart intent. A newer
 * forced release must raise a dialog that cannot be cancelled on start. A check from the about
 * page with nothing newer must end in a toast. Saving a custom base URL must store it, switch off
 * both preset server flags, and restart the app through Splash in a fresh task after killing the
 * process.
 */
package com.bratatro.citygroup.web;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.about.ChangeBaseUrlActivity;
import com.bratatro.citygroup.module.mine.about.SplashActivity;
import com.github.carecluse.superutil.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import citygroup.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateAndServerTest extends AppTestBase {

    @Test
    public void startOffersAForcedUpdate() {
        // Publishes a newer release. The second argument is 1 here and 0 in the reset below, and
        // with 1 the dialog reports a forced update. The finally block puts back 1.0.0 so that
        // later tests in the same run see no update.
        StubServer.release("1.1.0", 1);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本 1.1.0", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("本次为强制更新\n1. 新增红包分享"));
            // A forced update dialog must not be dismissable by back or outside taps.
            assertFalse(shadowOf(dialog).isCancelable());
        } finally {
            StubServer.release("1.0.0", 0);
        }
    }

    @Test
    public void aboutPageSaysNothingNewer() {
        login("13500000201");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("main screen", () -> main.findViewById(R.id.rg_home_tab) != null);
        ((RadioGroup) main.findViewById(R.id.rg_home_tab)).getChildAt(2).performClick();
        waitFor("mine tab", () -> main.findViewById(R.id.sp_top_content) != null && main.findViewById(R.id.sp_top_content).isShown());
        main.findViewById(R.id.sp_top_content).performClick();
        waitFor("user info", () -> main.findViewById(R.id.ll_about_us) != null);
        main.findViewById(R.id.ll_about_us).performClick();
        waitFor("about page", () -> visibleTexts(main).contains("关于我们") && visibleTexts(main).contains("1.0.0"));
        main.findViewById(R.id.ll_check_update).performClick();
        waitFor("answer", () -> "您已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
        // The latest alert is the progress dialog of the check itself, which shows that no update
        // dialog followed the "already the latest version" answer.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void customServerIsStoredAndTheAppRestarts() {
        // Both flags are set to true first, so the asserts below prove that saving the custom URL
        // wrote false to them.
        SPUtils.put("is_release_server", true);
        SPUtils.put("is_domain_server", true);
        ChangeBaseUrlActivity page = Robolectric.buildActivity(ChangeBaseUrlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangeBaseUrlActivity.class)).setup().get();
        ((EditText) page.findViewById(R.id.et_current)).setText(BASE_URL);
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        MenuItem custom = toolbar.getMenu().getItem(0);
        assertEquals("自定义", custom.getTitle().toString());
        page.onOptionsItemSelected(custom);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(BASE_URL, SPUtils.getString("base_url"));
        // The default passed here is true, so these asserts pass only if false was actually
        // stored.
        assertFalse(SPUtils.getBoolean("is_release_server", true));
        assertFalse(SPUtils.getBoolean("is_domain_server", true));
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The exact flags matter: Splash must start a new task and clear the old one, and then the
        // process is killed so the app restarts with the stored URL.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
