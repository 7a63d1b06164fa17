/*
 * Covers the red packet pages with the device placed in Hefei, where packets 1 and 2 can be
 * claimed. The first test claims packet 1 through the repository and spends it on an order. It
 * then claims the other packet on screen, finds the spent one in history and taps use on the new
 * one. The second ends the session by signing in elsewhere before a claim, and checks the app
 * sends the user to login without claiming. signInElsewhere and claimOf build those steps from
 * repository calls.
 */
package com.bratatro.citygroup.wallet;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.InsertUserRedPaper;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.bratatro.citygroup.module.home.HomeFgt;
import com.bratatro.citygroup.module.mine.MineFragment;
import com.bratatro.citygroup.module.mine.login.LoginActivity;
import com.bratatro.citygroup.module.mine.redpacket.InsertRedPacketFragment;
import com.bratatro.citygroup.module.mine.redpacket.RedPacketFragment;
import com.bratatro.citygroup.repository.LoginRepository;
import com.bratatro.citygroup.repository.MineRepository;
import com.bratatro.citygroup.repository.OrderInfoRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import citygroup.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RedPacketsTest extends WalletTestBase {

    /** The device knows where it is (Hefei, where packets 1 and 2 can be claimed) and the app may ask. */
    @Before
    public void inHefei() {
        // Permissions are granted first so the app may read the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.8206);
        fix.setLongitude(117.2272);
        // A current time keeps the fix from looking stale.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    @Test
    public void claimHereThenHistoryAndUse() {
        login("13400000031");
        // packet 1 was claimed before and went into an order
        await("claimed", mine().insertUserRedPaper(claimOf(1)).getData());
        int paperId = await("my packets", mine().getRedPaperList(false).getPagedList()).get(0).getPaperId();
        // Pays 93 of 98, taking 5 off with the claimed packet.
        await("order", OrderInfoRepository.Companion.getInstance().createOrder(MineRepository.Companion.getUserId(),
                new CreateOrderRequest.RequestParams(null, 1, 1, 1, 98, 93, paperId)).getData());

        fromMine(R.id.ll_red_packet);
        RedPacketFragment packets = page(RedPacketFragment.class);
        // The header appears because packet 2 can still be claimed here.
        waitFor("claimable here", () -> texts(packets).contains("有新红包可领取，点击领取 >"));
        shown(packets, "有新红包可领取，点击领取 >").performClick();
        InsertRedPacketFragment claim = page(InsertRedPacketFragment.class);
        RecyclerView list = claim.getView().findViewById(R.id.rv_red_packet);
        waitFor("claimable", () -> rowWith(list, "周末红包") != null);
        // Only packet 2 is listed, since packet 1 is already claimed.
        assertEquals(1, list.getAdapter().getItemCount());
        rowWith(list, "周末红包").findViewById(R.id.bt_use_packet).performClick();
        // 86,400,000 ms is one day, so the expiry is shown as three days from now, formatted as
        // yyyy/MM/dd.
        String expiry = "有效期至 " + new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 3 * 86_400_000L));
        waitFor("claimed", () -> texts(claim).containsAll(List.of("已领取", expiry)));
        assertEquals("周末红包", await("my packets", mine().getRedPaperList(false).getPagedList()).get(0).getName());
        main.onBackPressed();
        // nothing is left to claim here: the header goes
        waitFor("header gone", () -> !texts(page(RedPacketFragment.class)).contains("有新红包可领取，点击领取 >"));

        shown(packets, "查看历史红包 >").performClick();
        // History opens as a new RedPacketFragment, so this waits for one other than the first.
        waitFor("history", () -> page(RedPacketFragment.class) != packets);
        RedPacketFragment history = page(RedPacketFragment.class);
        // Packet 1, spent on the order, shows in history as used.
        waitFor("used packet", () -> texts(history).containsAll(List.of("历史红包", "新人红包", "已使用")));
        main.onBackPressed();
        main.onBackPressed();
        // Back twice returns to Mine, and tapping the entry opens a fresh page.
        page(MineFragment.class).getView().findViewById(R.id.ll_red_packet).performClick();
        RedPacketFragment again = page(RedPacketFragment.class);
        RecyclerView valid = again.getView().findViewById(R.id.rv_red_packet);
        waitFor("valid packet", () -> rowWith(valid, "周末红包") != null);
        // The claimed packet shows 10 off, a minimum spend of 100, its expiry and a use button.
        assertTrue(texts(again).containsAll(List.of("¥10.0", "满100.0可用", expiry, "去使用")));
        rowWith(valid, "周末红包").findViewById(R.id.bt_use_packet).performClick();
        // The use button leads to the home page.
        page(HomeFgt.class);
    }

    @Test
    public void claimAfterTheSessionEndedSendsToLogin() {
        login("13400000032");
        fromMine(R.id.ll_red_packet);
        RedPacketFragment packets = page(RedPacketFragment.class);
        waitFor("claimable here", () -> texts(packets).contains("有新红包可领取，点击领取 >"));
        shown(packets, "有新红包可领取，点击领取 >").performClick();
        InsertRedPacketFragment claim = page(InsertRedPacketFragment.class);
        RecyclerView list = claim.getView().findViewById(R.id.rv_red_packet);
        waitFor("claimable", () -> rowWith(list, "新人红包") != null);
        // The token this device holds stops working before the tap.
        signInElsewhere("13400000032");

        rowWith(list, "新人红包").findViewById(R.id.bt_use_packet).performClick();
        waitFor("refused", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The refused claim starts the login screen and clears the cached user.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(MineRepository.Companion.getInstance().getUser());
        assertFalse(texts(claim).contains("已领取"));
        login("13400000032");
        // Signing in again shows no packets, so the claim never went through.
        assertEquals(0, await("my packets", mine().getRedPaperList(false).getPagedList()).size());
    }

    /** The same phone signs in on another device: the token this device holds stops working. */
    static void signInElsewhere(String phone) {
        Map<String, String> sms = new HashMap<>();
        sms.put("phone", phone);
        sms.put("type", "5");
        await("sms", LoginRepository.Companion.getInstance().sendSms(sms).getData());
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", StubServer.lastSmsCode(phone));
        params.put("type", "0");
        await("login elsewhere", LoginRepository.Companion.getInstance().login(false, params).getData());
    }

    /**
     * Claim request for a single packet id.
     */
    static InsertUserRedPaper claimOf(int redId) {
        InsertUserRedPaper claim = new InsertUserRedPaper();
        claim.setRedIds(new int[] {redId});
        return claim;
    }
}
