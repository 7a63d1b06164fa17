/*
 * Exercises the order screens inside MainActivity against the stub server: the payment result
 * page, the order list tabs with paging, the order detail in each state, the use-code page with
 * its polling, the refund detail, and Order's status tables and parceling. Orders are placed with
 * placeOrder and moved on with the stub server's markPaid and markUsed, so each test reaches its
 * state without paying. The private helpers read dialogs, popups, list rows and the server's copy
 * of an order; start, open, waitTop, view and text are inherited.
 */
package com.bratatro.citygroup.module.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.adapter.OrderGroupUserApt;
import com.bratatro.citygroup.data.model.Goods;
import com.bratatro.citygroup.data.model.Order;
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt;
import com.bratatro.citygroup.module.order.coupon.CouponFragment;
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment;
import com.bratatro.citygroup.module.order.list.OrderListFragment;
import com.bratatro.citygroup.module.order.pay.OnlinePayFgt;
import com.bratatro.citygroup.module.order.refunddetail.RefundDetailFragment;
import com.bratatro.citygroup.module.order.result.OrderResultFgt;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.OrderInfoRepository;
import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import citygroup.server.StubServer;

import static com.bratatro.citygroup.utilitie.utils.MoneyTextUtil.getMoneyText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderScreensTest extends OrderTestBase {

    private String paidOrder() {
        String no = placeOrder(2, 1, 1, 19.9, false);
        // The test fails right here if markPaid returns false for the new order.
        assertTrue(StubServer.markPaid(no));
        return no;
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("confirmed", () -> true);
    }

    /** The code the screen shows, once its picture reads back to the same text. */
    private String shownCode() {
        // Waits until the label has its three-character prefix and the rest matches what the code
        // image decodes to; substring(3) drops the prefix.
        waitFor("code", () -> text(R.id.tv_code_password).startsWith("券码:") && reads(text(R.id.tv_code_password).substring(3)));
        return text(R.id.tv_code_password).substring(3);
    }

    private boolean reads(String code) {
        try {
            return code.equals(decode((ImageView) view(R.id.iv_code)));
        } catch (Exception notYet) {
            return false;
        }
    }

    /** The order as the server now holds it, or null when it has none. */
    private Order serverOrder(String no) {
        Detailing<Order> detail = OrderInfoRepository.Companion.getInstance().getOrderDetail(no);
        // Waits for either data or an error. When the server has no such order only the error
        // arrives, so the method returns null.
        waitFor("server order", () -> detail.getData().getValue() != null
                || detail.getNetworkState().getValue() != null && detail.getNetworkState().getValue().getThrowable() != null);
        return detail.getData().getValue();
    }

    private RecyclerView rows(OrderFragment orders, int tab) {
        Fragment[] page = new Fragment[1];
        waitFor("tab " + tab, () -> {
            for (Fragment f : orders.getChildFragmentManager().getFragments())
                if (f instanceof OrderListFragment && f.getArguments().getInt("index") == tab && f.getView() != null) page[0] = f;
            return page[0] != null;
        });
        return page[0].getView().findViewById(R.id.rv_order_list);
    }

    private static PopupWindow redPackets() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest popup counts only while it is showing.
        return popup != null && popup.isShowing() ? popup : null;
    }

    private static BaseQuickAdapter<?, ?> adapter(RecyclerView list) {
        return (BaseQuickAdapter<?, ?>) list.getAdapter();
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // row is an index among the laid-out child views, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void resultShowsTheUseCodeAndTheMerchantsOtherGoods() {
        start("13200000011");
        String no = placeOrder(2, 1, 1, 19.9, false);
        open(OnlinePayFgt.newInstance(no));
        waitTop(OnlinePayFgt.class);
        // The order is marked paid on the server before the payment answer arrives, so the result
        // page finds it paid.
        assertTrue(StubServer.markPaid(no));
        weChatAnswers(0);
        waitTop(OrderResultFgt.class);
        shownCode();
        assertEquals("支付成功", text(R.id.tv_result));
        assertFalse(view(R.id.tv_success_tip).isShown());
        RecyclerView goods = (RecyclerView) view(R.id.recycler_view);
        waitFor("merchant's goods", () -> adapter(goods).getData().size() == 2);
        assertEquals("双人招牌套餐", ((Goods) adapter(goods).getItem(0)).getName());
        goods.scrollToPosition(goods.getAdapter().getItemCount() - 1);
        // Scrolling to the end brings up the footer that says there is nothing more to load.
        waitShown("没有更多了");
        view(R.id.btn_result).performClick(); // 查看订单详情
        waitTop(OrderDetailFragment.class);
        waitText(R.id.tv_order_state, "待使用");
    }

    @Test
    public void orderTabsListEachStateByPages() {
        start("13200000012");
        String paid = paidOrder();
        // One paid and eleven unpaid orders: the unpaid tab loads ten per page, so scrolling to
        // position 10 brings the count to 11.
        for (int i = 0; i < 11; i++) placeOrder(2, 1, 1, 19.9, false);
        ((RadioGroup) main.findViewById(R.id.rg_home_tab)).getChildAt(2).performClick();
        waitFor("mine", () -> main.findViewById(R.id.rl_wait_pay).isShown());
        main.findViewById(R.id.rl_wait_pay).performClick();
        OrderFragment orders = waitTop(OrderFragment.class);
        ViewPager pager = (ViewPager) view(R.id.viewpager);
        // Entering from the wait-pay row selects tab index 1.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView unpaid = rows(orders, 1);
        waitFor("first page", () -> adapter(unpaid).getData().size() == 10 && unpaid.getChildCount() > 0);
        assertEquals("待付款", rowText(unpaid, 0, R.id.tv_order_status));
        assertTrue(rowText(unpaid, 0, R.id.tv_pay_time_count_down).startsWith("剩余00:1"));
        unpaid.scrollToPosition(10);
        waitFor("second page", () -> adapter(unpaid).getData().size() == 11);
        unpaid.scrollToPosition(0);
        waitFor("rows", () -> unpaid.getChildCount() > 0 && unpaid.getChildAt(0).isShown());
        unpaid.getChildAt(0).findViewById(R.id.tv_order_control).performClick(); // 去付款
        waitTop(OnlinePayFgt.class);
        main.onBackPressed();

        waitTop(OrderFragment.class);
        pager.setCurrentItem(3);
        // Tab 3 holds only the paid order, and its row has an empty countdown.
        RecyclerView toUse = rows(orders, 3);
        waitFor("to use", () -> adapter(toUse).getData().size() == 1 && toUse.getChildCount() > 0);
        assertEquals(paid, ((Order) adapter(toUse).getItem(0)).getOrderNo());
        assertEquals("待使用", rowText(toUse, 0, R.id.tv_order_status));
        assertEquals("", rowText(toUse, 0, R.id.tv_pay_time_count_down));
        toUse.getChildAt(0).findViewById(R.id.tv_order_control).performClick(); // 去使用
        waitTop(CouponFragment.class);
        main.onBackPressed();
        waitTop(OrderFragment.class);
        // A tap on the row body, rather than its control button, opens the detail page.
        toUse.getChildAt(0).performClick();
        waitTop(OrderDetailFragment.class);
        waitText(R.id.tv_order_number, "订单编号：" + paid);
    }

    @Test
    public void detailShowsTheOrderAndWhereItsLinksGo() {
        start("13200000013");
        String no = placeOrder(2, 1, 2, 19.9, false);
        open(OrderDetailFragment.newInstance(no)); // as a Mine or message row opens it
        waitText(R.id.tv_order_state, "待付款");
        // A buy count of 2 at 19.9 gives 39.8, formatted through getMoneyText the same way the
        // screen formats it.
        assertEquals("单价：" + getMoneyText(19.9), text(R.id.tv_order_price));
        assertEquals(getMoneyText(39.8), text(R.id.tv_total_price));
        // The notice must show between ten and nineteen minutes left before automatic
        // cancellation.
        waitFor("countdown", () -> text(R.id.tv_order_notice).matches("00:1\\d:\\d\\d后将自动取消订单"));
        assertEquals("去付款" + getMoneyText(39.8), text(R.id.bt_order_control));
        view(R.id.bt_order_control).performClick();
        waitTop(OnlinePayFgt.class);
        main.onBackPressed();
        waitTop(OrderDetailFragment.class);

        view(R.id.tv_link_store).performClick();
        confirm();
        // After the confirmation, the app starts a dial intent with the merchant's number.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
        view(R.id.tv_navigation_store).performClick(); // no map app here
        waitToast("未找到可用的地图应用");
    }

    @Test
    public void cancelledOrderOffersBuyAgainAndDelete() {
        start("13200000014");
        String no = placeOrder(2, 1, 1, 19.9, false);
        open(OrderDetailFragment.newInstance(no));
        waitText(R.id.bt_goods_control, "取消订单");
        assertFalse(view(R.id.bt_delete_order).isShown());
        view(R.id.bt_goods_control).performClick();
        confirm();
        waitText(R.id.tv_order_state, "订单已取消");
        assertEquals(3, serverOrder(no).getStatus());
        assertEquals("您已成功取消该订单", text(R.id.tv_order_notice));
        assertEquals("再次购买", text(R.id.bt_order_control));
        assertEquals("商品详情", text(R.id.bt_goods_control));
        assertTrue(view(R.id.bt_delete_order).isShown());

        view(R.id.bt_order_control).performClick();
        waitTop(GoodsDetailFgt.class);
        main.onBackPressed();
        waitTop(OrderDetailFragment.class);
        view(R.id.bt_delete_order).performClick();
        confirm();
        // Deleting closes the detail page, and the server then returns no order at all.
        waitFor("detail closed", () -> !(top() instanceof OrderDetailFragment));
        assertNull(serverOrder(no));
    }

    @Test
    public void useCodeReadsBackAndReportsTheUse() {
        start("13200000015");
        String no = paidOrder();
        open(OrderDetailFragment.newInstance(no));
        waitText(R.id.bt_order_control, "去使用");
        view(R.id.bt_order_control).performClick();
        waitTop(CouponFragment.class);
        shownCode();
        assertTrue(StubServer.markUsed(no));
        // Advancing the looper by 6 seconds lets the page's poll run and see the use.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitToast("使用成功");
        waitFor("red packets", () -> redPackets() != null
                && "恭喜获得5个红包".equals(((TextView) redPackets().getContentView().findViewById(R.id.remind)).getText().toString()));
    }

    @Test
    public void usePollingKeepsItsDelayAfterAUse() {
        start("13200000016");
        String first = paidOrder(), second = paidOrder();
        open(CouponFragment.newInstance(first)); // as the list's 去使用 opens it
        waitTop(CouponFragment.class);
        shownCode();
        StubServer.markUsed(first);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitToast("使用成功");
        // After the first use, either the reward popup shows or the page has closed; both mean the
        // first page is done.
        waitFor("red packets or the page closed", () -> redPackets() != null || !(top() instanceof CouponFragment));

        open(CouponFragment.newInstance(second));
        shownCode();
        StubServer.markUsed(second);
        // For 1.5 seconds of real time without advancing the looper, no new toast may appear, so
        // the second page's first poll waits out its full delay.
        int toasts = ShadowToast.shownToastCount();
        long end = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > end);
        assertEquals(toasts, ShadowToast.shownToastCount()); // the first poll waits its 6 s
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitFor("second use", () -> ShadowToast.shownToastCount() > toasts);
        waitToast("使用成功");
    }

    @Test
    public void refundDetailFollowsTheRefundsSteps() {
        start("13200000017");
        String no = paidOrder();
        open(OrderDetailFragment.newInstance(no));
        waitText(R.id.bt_goods_control, "取消订单");
        view(R.id.bt_goods_control).performClick();
        confirm();
        // Cancelling a paid order starts a refund instead of a plain cancel.
        waitText(R.id.tv_order_state, "退款中");
        view(R.id.bt_goods_control).performClick(); // 退款详情
        waitTop(RefundDetailFragment.class);
        waitText(R.id.tv_refund_state, "退款中");
        assertEquals("用户取消", text(R.id.tv_refund_money_type));
        assertEquals(getMoneyText(19.9), text(R.id.tv_money_number));
        assertEquals(no, text(R.id.tv_order_number));
        assertEquals("单人工作餐", text(R.id.tv_goods_name));
        assertTrue(view(R.id.ll_start_time).isShown());
        assertFalse(view(R.id.ll_money_arrival).isShown());

        main.onBackPressed();
        long refunded = System.currentTimeMillis() + 3500; // the provider finishes a refund after 3 s
        waitFor("refund done", () -> System.currentTimeMillis() > refunded);
        // After the refund finishes, reopening the refund detail shows success and the
        // money-arrival row.
        waitTop(OrderDetailFragment.class);
        view(R.id.bt_goods_control).performClick();
        waitTop(RefundDetailFragment.class);
        waitText(R.id.tv_refund_state, "退款成功");
        assertTrue(view(R.id.ll_money_arrival).isShown());
    }

    @Test
    public void unknownOrderStatusReadsAsUnpaidWithNoTimeToPay() {
        Order order = JSON.parseObject("{\"orderNo\":\"1\",\"status\":9}", Order.class);
        // Status 9 has no row of its own, so getOrderStatus resolves to the unpaid row of both
        // tables, and the left time is zero or less.
        assertEquals("待付款", Order.CREATOR.getORDER_STATUS_DATA()[order.getOrderStatus()][0]);
        assertEquals("去付款", Order.CREATOR.getORDER_DETAIL_STATUS_DATA()[order.getOrderStatus()][1]);
        assertTrue(order.getLeftTime() <= 0);
    }

    @Test
    public void groupOrderKeepsItsGroupThroughAParcelAndAGroupWithoutMembersShowsNone() {
        // Only logs in, since this test works on Order objects and an adapter rather than on
        // screens.
        user = login("13200000018");
        String no = placeOrder(1, 1, 1, 88, true);
        assertTrue(StubServer.markPaid(no));
        Parcel parcel = Parcel.obtain();
        serverOrder(no).writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading; otherwise createFromParcel would
        // start reading at the end of what was written.
        parcel.setDataPosition(0);
        Order order = Order.CREATOR.createFromParcel(parcel);
        assertEquals("待分享", Order.CREATOR.getORDER_STATUS_DATA()[order.getOrderStatus()][0]);
        assertTrue(order.getLeftTime() > 0);
        assertEquals("双人招牌套餐", order.getGoodsInfo().getGoodsName());

        order.getGroupInfo().setUserGroupInfos(null); // as OrderDetailFragment hands it on
        OrderGroupUserApt members = new OrderGroupUserApt();
        members.setNewData(order.getGroupInfo());
        // With the member list set to null, the adapter ends up with no rows.
        assertEquals(0, members.getData().size());
    }
}
