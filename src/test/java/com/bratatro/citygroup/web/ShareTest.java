/*
 * Checks what the app passes to the share library by reading the lines logged under the UMShare
 * tag. A goods page shares a mini-program invite card to WeChat and an image to Moments. A used
 * order, opened from a push notice, offers a red packet share. The helpers tap views in the latest
 * dialog or find views in any window, and WebPageTest reuses them for its web share.
 */
package com.bratatro.citygroup.web;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.MPushActivity;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.module.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

import citygroup.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

    /** What the share stand-in was handed, one line a share. */
    static String shared() {
        // Returns every UMShare log message of the test, joined by newlines, so a test can match
        // the whole sequence of shares or just its start and end.
        return ShadowLog.getLogsForTag("UMShare").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    static void tap(int id) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Fails at once unless the latest dialog is showing with the target view visible, so a tap
        // never lands on a closed sheet.
        assertTrue(sheet.isShowing() && sheet.findViewById(id).isShown());
        sheet.findViewById(id).performClick();
    }

    /** A view shown in any window: dialogs and popups included. */
    static View onScreen(int id) {
        // Searches every window root, not just the activity, because the red packet popup is not
        // found through the activity's own views. The first matching view that is shown wins, and
        // null means none is shown.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    @Test
    public void goodsInviteCardAndMomentsShare() {
        User user = login("13500000301");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("goods on home", () -> main.findViewById(R.id.cl_goods) != null);
        main.findViewById(R.id.cl_goods).performClick();
        waitFor("goods detail", () -> main.findViewById(R.id.ll_share) != null && visibleTexts(main).contains("双人招牌套餐"));
        main.findViewById(R.id.ll_share).performClick();
        tap(R.id.wx);
        waitFor("invite card", () -> shared().contains("UMMin"));
        // A goods share to WeChat logs a mini-program card with the price text as its title, a
        // thumbnail given in bytes, and a path carrying the goods id and the sharer's user id.
        assertTrue(shared(), shared().startsWith("WeChat is not installed, not shared: null UMMin{title=门店价138元，现88元拼双人招牌套餐, "));
        assertTrue(shared(), shared().contains(" bytes}, webUrl=http://www.shop.example/group_buy.html, path=/pages/goods_detiles/main?goodsId=1&share=1&userId=" + user.getUserId() + ", userName=MINI_PROGRAM_ORIGINAL_ID"));

        main.findViewById(R.id.ll_share).performClick();
        tap(R.id.pyq);
        waitFor("moments share", () -> shared().contains("WeChat Moments"));
        assertTrue(shared(), shared().contains("WeChat Moments is not installed, not shared: 门店价138元，现88元拼双人招牌套餐 UMImage{"));
        assertTrue(shared(), shared().endsWith(" bytes}"));
    }

    @Test
    public void usedOrderOffersTheRedPacketShare() throws Exception {
        String orderNo = PushNoticeTest.order("13500000302");
        // The order must be both paid and used on the server before the notice opens it; only then
        // does the red packet popup appear.
        assertTrue(StubServer.markPaid(orderNo) && StubServer.markUsed(orderNo));
        Intent notice = new Intent().putExtra("body", PushNoticeTest.body("{\"type\":1,\"targetId\":\"" + orderNo + "\"}"));
        MPushActivity push = Robolectric.buildActivity(MPushActivity.class, notice).setup().get();
        PushNoticeTest.mainAfter(shadowOf(push).getNextStartedActivity());
        waitFor("red packet popup", () -> onScreen(R.id.remind) != null);
        assertEquals("恭喜获得5个红包", ((TextView) onScreen(R.id.remind)).getText().toString());
        onScreen(R.id.confirm).performClick();
        tap(R.id.wx);
        // An exact match, so the red packet web share is the only share this test logged. Its URL
        // ends with the order number and source=2.
        assertEquals("WeChat is not installed, not shared: 送你一个团购红包 UMWeb{title=送你一个团购红包, description=我刚用完团购券，分你一个红包，下单立减, "
                + "thumb=UMImage{title=null, description=null, thumb=null, url=http://test.api-server.example/img/share.png}, "
                + "url=http://test.api-server.example/redpaper/share/" + orderNo + "?source=2}", shared());
    }
}
