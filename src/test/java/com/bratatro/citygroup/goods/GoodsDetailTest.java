/*
 * Drives the goods detail fragment as logged-in and logged-out users and checks it against the
 * data StubServer serves. The checks cover the prices, the store and open-group texts, the buy
 * popup and its purchase limit, collecting, sharing, calling and navigation. Server state is set
 * up through the app's own repositories, for example by creating a group order and having the
 * server mark it paid. Results are read back the same way, or from the arguments SubmitOrderFgt
 * was started with. Each test logs in with its own phone number, because the server keeps users
 * and collections between tests.
 */
package com.bratatro.citygroup.goods;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.Goods;
import com.bratatro.citygroup.data.model.GroupInfo;
import com.bratatro.citygroup.data.model.Order;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt;
import com.bratatro.citygroup.module.mine.login.LoginActivity;
import com.bratatro.citygroup.module.order.submit.SubmitOrderFgt;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.GoodsRepository;
import com.bratatro.citygroup.repository.Listing;
import com.bratatro.citygroup.repository.OrderInfoRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import citygroup.server.StubServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoodsDetailTest extends GoodsScreens {

    @Test
    public void showsGoodsStoreAndOpenGroupThenStartsOrJoinsWithinTheLimit() {
        // The first user opens a group on goods 51 through a paid group order. The second login
        // then views the page as someone who can join that group.
        User starter = login("13700000001");
        CreateOrderRequest.RequestParams params = new CreateOrderRequest.RequestParams(null, 6, 51, 1, 49.0, 49.0, null);
        params.setGroup(true);
        Detailing<Order> order = OrderInfoRepository.Companion.getInstance().createOrder(starter.getUserId(), params);
        waitFor("group order", () -> order.getData().getValue() != null);
        // The "1人在拼单" line and the "加入TA" button checked below rely on this paid group order.
        assertTrue(StubServer.markPaid(order.getData().getValue().getOrderNo()));
        login("13700000002");

        View page = open(GoodsDetailFgt.newInstance(51), "陶艺体验课");
        waitFor("store and group", () -> visibleTexts(main).containsAll(asList("湖畔亲子乐园", "加入TA")));
        assertTrue(visibleTexts(main).containsAll(asList("双人陶艺手作两小时", "门店价 ¥99.0", "59.0", "49.0", "3人团",
                "西湖区北山街5号", "1人在拼单，可直接参与", "用户0001")));
        waitFor("store picture", () -> ((ImageView) page.findViewById(R.id.iv_merchant)).getDrawable() instanceof BitmapDrawable);

        tap(page, "3人团");
        // The popup is read back as the application's latest PopupWindow.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("每单限购1件", ((TextView) popup.findViewById(R.id.tv_account_tip)).getText().toString());
        // Plus leaves the count at 1, because goods 51 allows one item per order, as
        // tv_account_tip says.
        tap(popup.findViewById(R.id.iv_plus));
        assertEquals("1", ((TextView) popup.findViewById(R.id.tv_buy_count)).getText().toString());
        tap(popup, "确定");
        Bundle started = submitted("陶艺体验课", "¥49.0", 51);
        assertTrue(started.getBoolean(SubmitOrderFgt.ARGS_IS_GROUP));
        // Starting a new group passes no group id; joining it further down passes the id of the
        // open group.
        assertFalse(started.containsKey(SubmitOrderFgt.ARGS_GROUP_ID));
        assertEquals(1, started.getInt(SubmitOrderFgt.ARGS_BUY_COUNT));

        // Back pops SubmitOrderFgt. The join below taps the popup view captured earlier, so the
        // page must show that same popup again.
        main.onBackPressed();
        waitFor("detail again", () -> visibleTexts(main).contains("加入TA"));
        tap(page, "加入TA");
        tap(popup, "确定");
        // The expected id comes from the server's group list for the same goods; the first entry
        // is taken as the group the first user opened.
        Listing<GroupInfo> groups = GoodsRepository.Companion.getInstance().getGroupList(6, 51, null, null, null);
        waitFor("groups", () -> groups.getPagedList().getValue() != null);
        assertEquals((int) groups.getPagedList().getValue().get(0).getGroupId(), submitted("陶艺体验课", "¥49.0", 51).getInt(SubmitOrderFgt.ARGS_GROUP_ID));
    }

    @Test
    public void collectAndUncollectChangeTheServerAndTheStar() {
        User user = login("13700000003");
        View page = open(GoodsDetailFgt.newInstance(1), "2人团");
        tap(page, "收藏");
        // The toast marks the end of the request; collected() then asks the server directly.
        waitFor("collected", () -> "已添加收藏！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(collected(user));
        // Reopening reloads the collected flag, which turns the star orange; uncollecting must
        // turn it back to black_23.
        View again = open(GoodsDetailFgt.newInstance(1), "2人团");
        waitFor("orange star", () -> ((TextView) find(again, "收藏")).getCurrentTextColor() == ContextCompat.getColor(main, R.color.orange));
        tap(again, "收藏");
        waitFor("uncollected", () -> "已取消收藏！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(collected(user));
        // Read without waiting, so the colour must already have changed by the time the toast
        // appears.
        assertEquals(ContextCompat.getColor(main, R.color.black_23), ((TextView) find(again, "收藏")).getCurrentTextColor());
    }

    @Test
    public void loggedOutCollectOrBuyAsksForLogin() {
        // No one logs in here, so both collecting and confirming a purchase must start
        // LoginActivity and never reach SubmitOrderFgt.
        View page = open(GoodsDetailFgt.newInstance(1), "2人团");
        tap(page, "收藏");
        waitFor("login page", () -> startedLogin());
        tap(page, "单独购买");
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "确定");
        // startedLogin() already took the earlier intents, so this result comes from the purchase
        // tap alone.
        assertTrue(startedLogin());
        assertNull(main.findFragment(SubmitOrderFgt.class));
    }

    @Test
    public void goodsWithoutGroupSupportOnlySellsAlone() {
        login("13700000004");
        // Goods 2 has no group buying: the group button and the group list are GONE, and the
        // single price is the only way to buy.
        View page = open(GoodsDetailFgt.newInstance(2), "门店价 ¥28.0");
        waitFor("store", () -> visibleTexts(main).contains("徽味小馆(政务区店)"));
        assertFalse(visibleTexts(main).contains("单独购买"));
        assertEquals(View.GONE, page.findViewById(R.id.ll_group_buy).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.cl_group_list).getVisibility());
        tap(page, "19.9");
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "确定");
        Bundle started = submitted("单人工作餐", "¥19.9", 2);
        assertFalse(started.getBoolean(SubmitOrderFgt.ARGS_IS_GROUP));
    }

    @Test
    public void shareCallAndNavigateRunTheirOwnCode() {
        View page = open(GoodsDetailFgt.newInstance(1), "2人团");
        waitFor("store", () -> visibleTexts(main).contains("徽味小馆(政务区店)"));
        tap(page, "分享");
        BottomSheetDialog share = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        tap(share.findViewById(R.id.wx));
        // Only the sheet's dismissal after the WeChat entry is checked.
        waitFor("shared to WeChat", () -> !share.isShowing());

        tap(page.findViewById(R.id.iv_phone));
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("0551-65550001", ((TextView) call.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start ACTION_DIAL with a tel: URI of the same number the dialog
        // shows.
        tap(call.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0551-65550001", dial.getDataString());

        tap(page, "导航");
        // No map app resolves in the test environment, so MapUtil finds no candidate intent and
        // shows its toast.
        assertEquals("未找到可用的地图应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPurchaseLimitLetsTheCountGrow() {
        // Goods 59 has no purchase limit, so plus raises the count to 2 and the limit tip stays
        // empty.
        View page = open(GoodsDetailFgt.newInstance(59), "湖畔游船票8号");
        tap(page, "20.0");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(popup.findViewById(R.id.iv_plus));
        assertEquals("2", ((TextView) popup.findViewById(R.id.tv_buy_count)).getText().toString());
        assertEquals("", ((TextView) popup.findViewById(R.id.tv_account_tip)).getText().toString());
    }

    /**
     * Takes started intents until a LoginActivity one appears. Every intent up to and including
     * that one is used up, so a second call sees only later starts.
     */
    private boolean startedLogin() {
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (LoginActivity.class.getName().equals(next.getComponent().getClassName())) return true;
        }
        return false;
    }

    /**
     * Reads the collected flag for goods 1, as seen by this user, straight from the server rather
     * than from the page.
     */
    private static boolean collected(User user) {
        Detailing<Goods> detail = GoodsRepository.Companion.getInstance().getGoodsDetail(1, user.getUserId());
        waitFor("detail", () -> detail.getData().getValue() != null);
        return detail.getData().getValue().getCollected();
    }

    /** SubmitOrderFgt shows the goods at the unit price; returns what it was started with. */
    private Bundle submitted(String name, String price, int goodsId) {
        // Waits until SubmitOrderFgt exists and shows the name and unit price, then checks by id
        // which goods it was given.
        waitFor("order page", () -> main.findFragment(SubmitOrderFgt.class) != null && visibleTexts(main).containsAll(asList(name, price)));
        Bundle args = main.findFragment(SubmitOrderFgt.class).getArguments();
        assertEquals(goodsId, (int) ((Goods) args.getParcelable(SubmitOrderFgt.ARGS_GOODS)).getGoodsId());
        return args;
    }
}
