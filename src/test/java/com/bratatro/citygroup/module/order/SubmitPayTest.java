/*
 * End-to-end tests of buying and paying. They go from the goods page through the submit page,
 * where the count and red packet set the price, to the payment page, then follow what the payment
 * page does with WeChat answers, an Alipay refusal, and its countdown deadline. Orders are placed
 * either through the screens or directly with placeOrder. StubServer is used to mark orders paid
 * or to move a deadline.
 */
package com.bratatro.citygroup.module.order;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.InsertUserRedPaper;
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt;
import com.bratatro.citygroup.module.main.MainFragment;
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment;
import com.bratatro.citygroup.module.order.pay.OnlinePayFgt;
import com.bratatro.citygroup.module.order.result.OrderResultFgt;
import com.bratatro.citygroup.module.order.submit.SubmitOrderFgt;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.MineRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import citygroup.server.StubServer;

import static com.bratatro.citygroup.utilitie.utils.MoneyTextUtil.getMoneyText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubmitPayTest extends OrderTestBase {

    @Test
    public void submitTakesTheCountAndAChosenPacketToPayment() {
        start("13200000001");
        InsertUserRedPaper claim = new InsertUserRedPaper();
        claim.setRedIds(new int[] {1}); // 5 off from 20, in the merchant's city
        // The packet is claimed before the goods page opens, so the submit page already has it to
        // offer.
        Detailing<String> claimed = MineRepository.Companion.getInstance().insertUserRedPaper(claim);
        waitFor("packet", () -> claimed.getData().getValue() != null);

        open(GoodsDetailFgt.newInstance(2)); // 19.9 alone, up to 5
        waitFor("merchant", () -> top() instanceof GoodsDetailFgt && text(R.id.tv_merchant_name).length() > 0);
        view(R.id.ll_alone_buy).performClick();
        // Buying alone opens a popup counter. One press of plus makes the count 2, so the total is
        // 2 × 19.9 = 39.8.
        View counter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        counter.findViewById(R.id.iv_plus).performClick();
        counter.findViewById(R.id.tv_confirm).performClick();

        waitTop(SubmitOrderFgt.class);
        // The claimed packet is applied on arrival: 39.8 − 5 = 34.8 to pay, while the order total
        // stays 39.8.
        waitText(R.id.tv_pay_price, getMoneyText(39.8 - 5));
        assertEquals(getMoneyText(39.8), text(R.id.tv_total_order_price));
        view(R.id.tv_red_packet).performClick();
        // The progress dialog shows first, while the packets load.
        waitFor("packets", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // With a single packet the list holds the packet row at child 0 and the footer at child 1.
        RecyclerView list = sheet.findViewById(R.id.recycler_view);
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick(); // the footer: 不使用红包
        waitText(R.id.tv_pay_price, getMoneyText(39.8));
        view(R.id.tv_red_packet).performClick();
        // The same sheet is shown again, so the earlier list reference still points at its rows.
        waitFor("packets again", () -> sheet.isShowing());
        list.getChildAt(0).performClick();
        waitText(R.id.tv_pay_price, getMoneyText(34.8));

        view(R.id.tv_submit).performClick();
        waitTop(OnlinePayFgt.class);
        // The discounted 34.8 carries through to the payment page.
        waitText(R.id.real_pay, getMoneyText(34.8));
    }

    @Test
    public void weChatPaidAnswerOpensTheGroupResult() {
        start("13200000002");
        String no = placeOrder(1, 1, 1, 88, true); // a group of 2
        open(OnlinePayFgt.newInstance(no));
        waitTop(OnlinePayFgt.class);
        waitText(R.id.real_pay, getMoneyText(88));
        // The two minute digits are joined, for example "1" + "4" gives 14; the deadline must be
        // between 10 and 14 minutes away.
        int minutesLeft = Integer.parseInt(text(R.id.time1) + text(R.id.time2));
        assertTrue(minutesLeft >= 10 && minutesLeft < 15);
        assertFalse(view(R.id.time_hd).isShown());
        view(R.id.weixin).performClick();
        view(R.id.pay).performClick();
        // Without WeChat installed, pressing pay only shows this toast, so the order is then
        // marked paid on the server and a success answer (0) is delivered directly.
        waitToast("您没有安装微信或当前安装的微信版本不支持");

        assertTrue(StubServer.markPaid(no));
        weChatAnswers(0);
        waitTop(OrderResultFgt.class);
        waitShown("恭喜您成为拼主，赶快邀请好友一起拼单吧");
        assertEquals(2, ((RecyclerView) view(R.id.rv_user_avatar)).getAdapter().getItemCount()); // the owner and a free place
        view(R.id.btn_result).performClick(); // 邀请好友拼单: the WeChat share sheet
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.wx) != null);
    }

    @Test
    public void unpaidAnswersLeaveThePayPageOnlyOnFailureOrCancel() {
        start("13200000003");
        String no = placeOrder(2, 1, 1, 19.9, false);
        open(OnlinePayFgt.newInstance(no));
        waitTop(OnlinePayFgt.class);
        waitText(R.id.real_pay, getMoneyText(19.9));
        // -1 shows a toast with its code but keeps the pay page open.
        weChatAnswers(-1);
        waitToast("支付失败>>-1");
        weChatAnswers(-3); // a code the page does not know: nothing happens
        waitFor("answers handled", () -> true);
        assertTrue(top() instanceof OnlinePayFgt);
        // -2 shows the failure toast and leaves for the order detail page.
        weChatAnswers(-2);
        waitToast("支付失败"); // 用户取消, then the failure path
        waitTop(OrderDetailFragment.class);

        open(OnlinePayFgt.newInstance(no));
        waitTop(OnlinePayFgt.class);
        waitText(R.id.real_pay, getMoneyText(19.9));
        // Pressing pay with no method chosen uses Alipay, whose answer here is unpaid, so the flow
        // goes to order detail.
        view(R.id.pay).performClick(); // Alipay, the default: its stand-in answers unpaid
        waitTop(OrderDetailFragment.class);
        waitToast("支付失败");
        // The order is still waiting for payment afterwards.
        waitText(R.id.tv_order_state, "待付款");
    }

    @Test
    public void payPageClosesWhenItsTimeRunsOut() {
        start("13200000004");
        String no = placeOrder(2, 1, 1, 19.9, false);
        open(OnlinePayFgt.newInstance(no));
        waitTop(OnlinePayFgt.class);
        waitText(R.id.real_pay, getMoneyText(19.9));
        // After 13 minutes the page is still open; another 3 minutes (16 in total) passes the
        // deadline, and the page returns to MainFragment.
        ShadowLooper.idleMainLooper(13, TimeUnit.MINUTES);
        assertTrue(top() instanceof OnlinePayFgt);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES); // its ticks may lag the clock a little
        waitFor("pay page closed", () -> top() instanceof MainFragment);
    }

    @Test
    public void payPageCountsDownWholeDaysToo() {
        start("13200000005");
        String no = placeOrder(2, 1, 1, 19.9, false);
        // 25 × 60 + 1 = 1501 minutes, that is 90,060,000 ms: one day, one hour and one minute.
        assertTrue(StubServer.setDeadline(no, System.currentTimeMillis() + (25 * 60 + 1) * 60_000L)); // 1 day 1 h 1 min
        open(OnlinePayFgt.newInstance(no));
        waitTop(OnlinePayFgt.class);
        waitText(R.id.real_pay, getMoneyText(19.9));
        assertEquals("1天", text(R.id.days));
        assertEquals("01", text(R.id.time_h1) + text(R.id.time_h2));
        // Two hours later 23 h 1 min remain, so the day field hides and the hours read 23.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        assertTrue(top() instanceof OnlinePayFgt);
        assertFalse(view(R.id.days).isShown());
        assertEquals("23", text(R.id.time_h1) + text(R.id.time_h2));
    }
}
