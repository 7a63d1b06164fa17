/*
 * Tests the order repository's whole order life against the stub server: pricing with red packets,
 * payment, group joining, code use, cancelling and refund. Each test signs in with its own phone
 * number, so its orders and packets stay apart from the other tests'. Orders are placed with buy()
 * and then moved on by StubServer.markPaid and markUsed. Every answer is read through value(),
 * error() or page(), which wait on the LiveData the request posts into. The tests then check what
 * the detail, the status listings and the Mine page counts show after each step.
 */
package com.bratatro.citygroup.repository;

import com.bratatro.citygroup.data.model.InsertUserRedPaper;
import com.bratatro.citygroup.data.model.MineOrder;
import com.bratatro.citygroup.data.model.Order;
import com.bratatro.citygroup.data.model.RealGroup;
import com.bratatro.citygroup.data.model.RecommendRedpaper;
import com.bratatro.citygroup.data.model.RedPacket;
import com.bratatro.citygroup.data.model.RedShareInfo;
import com.bratatro.citygroup.data.model.RefundDetail;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.github.carecluse.superutil.CacheDoubleUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import citygroup.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OrderInfoRepositoryTest extends RepositoryTestBase {
    private final OrderInfoRepository repository = OrderInfoRepository.Companion.getInstance();

    /**
     * Claims packets 1 and 2 for whoever is signed in, so call it after login. value() fails the
     * test if the claim request fails.
     */
    static void claimHefeiPackets() {
        InsertUserRedPaper claim = new InsertUserRedPaper();
        claim.setRedIds(new int[] {1, 2});
        value(MineRepository.Companion.getInstance().insertUserRedPaper(claim));
    }

    /**
     * Order numbers on the first page only of the listing for a status filter. In these tests, 2
     * holds unpaid orders, 3 paid group orders waiting for a partner, 4 orders waiting for use and
     * 5 cancelled paid orders.
     */
    List<String> listed(int orderStatus) {
        List<String> numbers = new ArrayList<>();
        for (Order o : page(repository.requestOrderList(orderStatus))) numbers.add(o.getOrderNo());
        return numbers;
    }

    /**
     * Row of the status table picked by the status code, column 0 being the label the app shows. A
     * code outside the table's rows throws ArrayIndexOutOfBoundsException.
     */
    static String shownStatus(Order order) {
        return Order.CREATOR.getORDER_STATUS_DATA()[order.getOrderStatus()][0];
    }

    @Test
    public void orderIsPricedWithTheBestRedPacketWhichItUsesUp() {
        login("13600000401");
        claimHefeiPackets();
        // Out of the two packets just claimed, the recommendation for merchant 1, goods 1 at 196
        // is the 10 one.
        RecommendRedpaper best = value(repository.getRecommendRedPaper(1, 1, 196.0));
        assertEquals(10.0, best.getRedPaper().getUrpPrice(), 0);
        // Only checks packets that come back; an empty list passes.
        for (RedPacket p : value(repository.getAvailableRedpacket(2, 1, 19.9))) assertTrue(p.getStatus() != 0);
        // Pays 176 = 196 − 20, twice the packet's 10 off, so the server rejects the amount. The
        // accepted price is 196 − 10 = 186.
        CreateOrderRequest.RequestParams tooCheap = new CreateOrderRequest.RequestParams(null, 1, 1, 2, 196.0, 176.0, best.getRedPaper().getPaperId());
        assertEquals("订单金额有误，请刷新后重试", error(repository.createOrder(MineRepository.Companion.getUserId(), tooCheap)).getMessage());
        // Merchant 1, goods 1, count 2, total 196, pay 186, not a group order, with the
        // recommended packet.
        String orderNo = buy(1, 1, 2, 196.0, 186.0, false, null, best.getRedPaper().getPaperId());
        Order order = value(repository.getOrderDetail(orderNo));
        assertEquals("待付款", shownStatus(order));
        assertEquals(10.0, order.getRedPacketAmount(), 0);
        assertEquals("双人招牌套餐", order.getGoodsInfo().getGoodsName());
        assertEquals(Integer.valueOf(1), order.getMerchantInfo().getMerchantId());
        // Fetching the detail must have cached the server time as a Long under "system_time".
        assertTrue(CacheDoubleUtils.getInstance().getSerializable("system_time", null) instanceof Long);
        // The unpaid order has about 15 minutes left. The upper bound allows one second of slack,
        // and the lower bound expects the check within a minute of placing the order.
        assertTrue(order.getLeftTime() > 14 * 60_000 && order.getLeftTime() <= 15 * 60_000 + 1000);
        // The remaining-time answer carries the discounted amount, not the 196 total.
        assertEquals(186.0, value(repository.getRemainTime(MineRepository.Companion.getUserId(), orderNo)).getPaymentAmount(), 0);
        // The 10 packet is now held by the order, so the next best, 5, is recommended.
        assertEquals(5.0, value(repository.getRecommendRedPaper(1, 1, 196.0)).getRedPaper().getUrpPrice(), 0);
    }

    @Test
    public void paymentCountsOnlyOnceTheProviderReportsIt() {
        login("13600000402");
        String orderNo = buy(1, 2, 1, 19.9, 19.9, false, null, null);
        // Payment type 1 returns an Alipay string that embeds the order number. Type 2 returns a
        // WeChat prepay id of "wx" plus the number.
        assertTrue(value(repository.getPayInfo(1, orderNo)).getAlipayStr().contains(orderNo));
        assertEquals("wx" + orderNo, value(repository.getPayInfo(2, orderNo)).getWechatResponseVO().prepayId);
        // Before the provider reports payment, the status query fails with the "not paid" message.
        assertEquals("订单未支付", error(repository.getPayStatus(1, orderNo)).getMessage());
        assertTrue(listed(2).contains(orderNo));
        assertEquals(1, value(repository.requestMinePageOrderInfo()).getWaitForPayCount());
        assertTrue(StubServer.markPaid(orderNo));
        // Succeeds only now that the order is marked paid; value() would throw otherwise.
        value(repository.getPayStatus(1, orderNo));
        assertFalse(listed(2).contains(orderNo));
        assertTrue(listed(4).contains(orderNo));
        MineOrder mine = value(repository.requestMinePageOrderInfo());
        assertEquals(0, mine.getWaitForPayCount());
        assertEquals(1, mine.getWaitForUseCount());
        // The newly paid order is first in the Mine page's order list.
        assertEquals(orderNo, mine.getOrderOfMineList().get(0).getOrderNo());
    }

    @Test
    public void groupOrderWaitsForTheFriendWhoJoinsItsGroup() {
        login("13600000403");
        // A group order with a null groupId opens a new group for goods 7 at merchant 6.
        String first = buy(6, 7, 1, 79.0, 79.0, true, null, null);
        StubServer.markPaid(first);
        Order leader = value(repository.getOrderDetail(first));
        // Paid but alone, the leader's order waits to be shared.
        assertEquals("待分享", shownStatus(leader));
        assertTrue(listed(3).contains(first));
        int groupId = leader.getGroupInfo().getGroupId();
        // The friend joins by passing the leader's group id to the same goods.
        login("13600000404");
        String second = buy(6, 7, 1, 79.0, 79.0, true, groupId, null);
        StubServer.markPaid(second);
        RealGroup real = value(repository.getRealGroup(second));
        // Before and after ids both equal the leader's group, so the friend joined it rather than
        // starting another.
        assertEquals(groupId, real.getBeforeGroupId());
        assertEquals(groupId, real.getAfterGroupId());
        // Signs back in as the leader, since order detail is fetched for the signed-in user.
        login("13600000403");
        assertEquals("待使用", shownStatus(value(repository.getOrderDetail(first))));
        assertTrue(listed(4).contains(first));
    }

    @Test
    public void codeIsPolledUntilUsedThenARedPacketShareIsOffered() {
        login("13600000405");
        String orderNo = buy(1, 2, 1, 19.9, 19.9, false, null, null);
        StubServer.markPaid(orderNo);
        // A paid order gets a 12-character code.
        assertEquals(12, value(repository.getOrderQrCodeInfo(orderNo)).getQrCode().length());
        // The code result is 0 until the merchant marks it used, then 1. No share is offered
        // before use.
        assertEquals(Integer.valueOf(0), value(repository.getOrderQrCodeResult(orderNo)));
        assertEquals(0, value(repository.checkOrderRedPacket(orderNo)).getValidFlag());
        assertTrue(StubServer.markUsed(orderNo));
        assertEquals(Integer.valueOf(1), value(repository.getOrderQrCodeResult(orderNo)));
        RedShareInfo share = value(repository.checkOrderRedPacket(orderNo));
        assertEquals(1, share.getValidFlag());
        // The share link ends with the order number.
        assertTrue(share.getShareUrl().endsWith(orderNo));
    }

    @Test
    public void cancelReleasesThePacketRefundIsShownAndClosedOrdersGo() {
        login("13600000406");
        claimHefeiPackets();
        RecommendRedpaper best = value(repository.getRecommendRedPaper(1, 1, 196.0));
        String unpaid = buy(1, 1, 2, 196.0, 186.0, false, null, best.getRedPaper().getPaperId());
        // Cancels the unpaid order, giving a reason.
        value(repository.updateOrderStatus(unpaid, 0, 3, "不想要了"));
        Order cancelled = value(repository.getOrderDetail(unpaid));
        assertEquals("订单已取消", shownStatus(cancelled));
        assertEquals(1, cancelled.getCancelStatus());
        // The 10 packet is recommended again, so cancelling released it from the order.
        assertEquals(10.0, value(repository.getRecommendRedPaper(1, 1, 196.0)).getRedPaper().getUrpPrice(), 0);
        value(repository.deleteOrder(unpaid));
        // Once deleted, the detail request fails with "order does not exist".
        assertEquals("订单不存在", error(repository.getOrderDetail(unpaid)).getMessage());

        String paid = buy(1, 2, 1, 19.9, 19.9, false, null, null);
        StubServer.markPaid(paid);
        // Cancelling a paid order, with no reason, moves it to listing 5. It shows a refund of the
        // full 19.9 with refund status 1.
        value(repository.updateOrderStatus(paid, 1, 3, null));
        assertTrue(listed(5).contains(paid));
        RefundDetail refund = value(repository.getRefundDetail(paid));
        assertEquals(1, refund.getRefundStatus());
        assertEquals(19.9, refund.getRefundAmount(), 0);
    }
}
