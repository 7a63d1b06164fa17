/*
 * Drives the wallet withdrawal screens end to end, with server calls and page helpers supplied by
 * WalletTestBase. Each test first builds up a known balance through direct API calls and then
 * opens the withdraw page from Mine. The tests check a successful Alipay withdrawal and the paged
 * record list, a refusal when the server balance changed behind an open page, and the blocked
 * button when there is no balance. The balance figures in each test depend on the reward and
 * withdrawal amounts set up in the same test.
 */
package com.bratatro.citygroup.wallet;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.BalanceInfo;
import com.bratatro.citygroup.module.mine.MineFragment;
import com.bratatro.citygroup.module.mine.withdraw.WithdrawFragment;
import com.bratatro.citygroup.module.mine.withdraw.WithdrawRecordFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WithdrawTest extends WalletTestBase {

    @Test
    public void withdrawToAlipayThenRecordsPage() {
        earnInviteReward("13400000011", "13400000012");
        // Ten API withdrawals of 1.0 to the old account come before the page opens. The page then
        // shows 5 yuan, so the invite reward is 15 (15 - 10 = 5), which matches the "+15" record
        // checked at the end.
        for (int i = 0; i < 10; i++) await("earlier withdrawal", mine().cashMoney("old@example.com", 1, 1.0).getData());
        fromMine(R.id.ll_cash);
        WithdrawFragment page = page(WithdrawFragment.class);
        waitFor("balance", () -> texts(page).containsAll(List.of("可提现金额：5元", "old@example.com")));
        TextView amount = page.getView().findViewById(R.id.tv_cash_money);
        // The field is cleared before the click, so the assert proves that tv_cash_all wrote the
        // whole balance, "5", and not a value left from loading.
        amount.setText("");
        page.getView().findViewById(R.id.tv_cash_all).performClick();
        assertEquals("5", amount.getText().toString());

        page.getView().findViewById(R.id.ll_cash_alipay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_alipay)).setText("wallet@example.com");
        // The positive button stores the typed account. The page must then show it before the
        // Alipay box is ticked and the withdrawal sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("account typed", () -> texts(page).contains("wallet@example.com"));
        page.getView().findViewById(R.id.cb_alipay).performClick();
        page.getView().findViewById(R.id.bt_cash).performClick();
        // Waits for Mine to be back on top, so the withdrawal has finished and its toast is the
        // latest one when it is read.
        page(MineFragment.class);
        assertEquals("成功提现至支付宝", ShadowToast.getTextOfLatestToast());
        BalanceInfo balance = await("balance", mine().cashBalanceInfo().getData());
        assertEquals(0.0, balance.getBalance(), 0);
        assertEquals("wallet@example.com", balance.getAlipayAccount());

        page(MineFragment.class).getView().findViewById(R.id.ll_cash).performClick();
        WithdrawFragment again = page(WithdrawFragment.class);
        waitFor("menu", () -> shown(again, "提现记录") != null);
        shown(again, "提现记录").performClick();
        WithdrawRecordFragment records = page(WithdrawRecordFragment.class);
        RecyclerView list = records.getView().findViewById(R.id.rv_cash_record);
        // The newest record is at the top: the list title, then this 5 yuan withdrawal with its
        // paid-out status.
        waitFor("records", () -> texts(records).contains("-5"));
        assertEquals(List.of("提现记录", "提现", "-5"), texts(records).subList(0, 3));
        assertTrue(texts(records).contains("已打款"));
        // Twelve records exist: eleven withdrawals and the older reward entry. The reward shows up
        // only after the list loads further items, so every poll scrolls to the current last item
        // again until it appears.
        waitFor("second page", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return texts(records).containsAll(List.of("赏金", "+15", "双人招牌套餐", "已到账"));
        });
    }

    @Test
    public void withdrawRefusedByTheServerKeepsThePage() {
        earnInviteReward("13400000013", "13400000014");
        await("earlier withdrawal", mine().cashMoney("old@example.com", 1, 1.0).getData());
        fromMine(R.id.ll_cash);
        WithdrawFragment page = page(WithdrawFragment.class);
        // One earlier 1.0 withdrawal leaves 14 of the 15 reward. The open page keeps showing 14
        // after the next line empties the balance on the server.
        waitFor("balance", () -> texts(page).contains("可提现金额：14元"));
        // meanwhile the balance is withdrawn from another device
        await("other withdrawal", mine().cashMoney("old@example.com", 1, 14.0).getData());
        page.getView().findViewById(R.id.cb_alipay).performClick();
        page.getView().findViewById(R.id.bt_cash).performClick();
        // The server rejects the now too-large amount. The toast reads "amount must be between 1
        // yuan and the balance", and the page stays open with its old figure.
        waitFor("refused", () -> "提现金额需在1元到余额之间".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(page(WithdrawFragment.class)).contains("可提现金额：14元"));
        assertEquals(0.0, await("balance", mine().cashBalanceInfo().getData()).getBalance(), 0);
        // Three records: the reward and the two API withdrawals. The refused attempt added none.
        assertEquals(3, await("records", mine().getCashRecordList().getPagedList()).size());
    }

    @Test
    public void noBalanceKeepsTheButtonOff() {
        login("13400000015");
        fromMine(R.id.ll_cash);
        WithdrawFragment page = page(WithdrawFragment.class);
        // A tag on the button is the signal that the page has finished handling the balance
        // answer, so the clicks below test the zero-balance state and not a page still loading.
        waitFor("balance", () -> page.getView().findViewById(R.id.bt_cash).getTag() != null);
        assertTrue(texts(page).contains("可提现金额：0元"));
        page.getView().findViewById(R.id.cb_alipay).performClick();
        page.getView().findViewById(R.id.bt_cash).performClick();
        assertFalse(page.getView().findViewById(R.id.bt_cash).isSelected());
        // With a zero balance the click only shows the "no reward yet, go earn some" toast. The
        // button is never selected and no record is created.
        assertEquals("您还没有赏金，赶快赚取赏金吧", ShadowToast.getTextOfLatestToast());
        assertEquals(0, await("records", mine().getCashRecordList().getPagedList()).size());
    }
}
