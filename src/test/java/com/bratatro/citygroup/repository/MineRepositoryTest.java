/*
 * Tests the mine repository for a signed-in user: avatar upload and nickname, collections, red
 * packets, messages and cash records after a payment, invite rewards and withdrawal, password
 * change, and logout. StubServer marks orders paid or used to produce the server-side effects. One
 * test exits the session in the middle of loading more pages and signs back in, to check that
 * retry asks for the page that failed. The last test shows how a stale token leads the app back to
 * the login screen.
 */
package com.bratatro.citygroup.repository;

import android.app.Activity;

import com.bratatro.citygroup.data.model.BalanceInfo;
import com.bratatro.citygroup.data.model.Goods;
import com.bratatro.citygroup.data.model.GroupMessage;
import com.bratatro.citygroup.data.model.InsertUserRedPaper;
import com.bratatro.citygroup.data.model.RedPacket;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.data.model.WithdrawRecord;
import com.bratatro.citygroup.data.remote.MessagePageResult;
import com.bratatro.citygroup.module.mine.login.LoginActivity;
import com.bratatro.citygroup.request.NetworkError;
import com.github.carecluse.superutil.CacheDoubleUtils;
import com.github.carecluse.superutil.EncryptUtils;
import com.github.carecluse.superutil.JsonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import citygroup.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineRepositoryTest extends RepositoryTestBase {
    private final MineRepository repository = MineRepository.Companion.getInstance();

    @Test
    public void uploadedAvatarAndNewNicknameReachTheMinePage() throws Exception {
        User user = login("13600000301");
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The first returned URL is fetched again and must hold exactly the three bytes written.
        String url = value(repository.uploadFile("image", Collections.singletonList(file))).get(0);
        try (java.io.InputStream in = new URL(url).openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        value(repository.changeAvatar(url));
        value(repository.changeNickname("小团"));
        User shown = value(LoginRepository.Companion.getInstance().userInfo(user.getUserId()));
        assertEquals("小团", shown.getNickName());
        assertEquals(url, shown.getAvatar());
    }

    @Test
    public void collectionsComeNewestFirstByCursorAndCanBeRemoved() {
        login("13600000302");
        // Goods 1, 3 and 5 are added in that order, so newest first puts 5 at the head of a
        // three-item page.
        for (int goodsId : new int[] {1, 3, 5}) value(repository.addCollection(goodsId, 1));
        assertTrue(value(GoodsRepository.Companion.getInstance().getGoodsDetail(3, MineRepository.Companion.getUserId())).getCollected());
        Listing<Goods> folder = repository.collectionGroupList(117.2272, 31.8206);
        List<Goods> first = page(folder);
        assertEquals(Integer.valueOf(5), first.get(0).getGoodsId());
        assertEquals(3, first.size());
        assertTrue(page(folder, folder.getLoadMore()::invoke).isEmpty());
        assertEquals(Status.LOAD_MORE_END, folder.getRefreshState().getValue());
        value(repository.addCollection(3, 0));
        // Removing goods 3 leaves two, and the list still loads without coordinates.
        assertEquals(2, page(repository.collectionGroupList(null, null)).size());
    }

    @Test
    public void claimedRedPacketsMoveIntoTheValidList() {
        login("13600000303");
        List<RedPacket> here = value(repository.getAvailableRedPaper(117.2272, 31.8206));
        assertEquals(2, here.size());
        InsertUserRedPaper claim = new InsertUserRedPaper();
        claim.setRedIds(new int[] {here.get(0).getRedId(), here.get(1).getRedId()});
        // The answer is JSON mapping each claimed red id to its expiry time in milliseconds.
        String expiry = value(repository.insertUserRedPaper(claim));
        assertTrue(JsonUtils.parseObject(expiry).getLong(String.valueOf(here.get(0).getRedId())) > System.currentTimeMillis());
        // Once both are claimed, nothing is left to claim at that point.
        assertTrue(value(repository.getAvailableRedPaper(117.2272, 31.8206)).isEmpty());
        List<RedPacket> valid = page(repository.getRedPaperList(false));
        assertEquals(2, valid.size());
        assertEquals("周末红包", valid.get(0).getName());
        assertEquals(Integer.valueOf(3), valid.get(0).getLeaveExpireDay());
        // true asks for the expired list, which is still empty.
        assertTrue(page(repository.getRedPaperList(true)).isEmpty());
    }

    @Test
    public void paymentIsToldInTheMessagesAndRecords() {
        login("13600000304");
        StubServer.markPaid(buy(1, 2, 2, 39.8, 39.8, false, null, null));
        MessagePageResult home = value(repository.messagePageInfo());
        assertEquals("支付成功", home.getOrderMessage().getTitle());
        assertNull(home.getGroupMessage());
        GroupMessage paid = page(repository.messageList(2)).get(0);
        // The first order message has type 22 and carries the paid amount.
        assertEquals(22, paid.getMessageType());
        assertEquals(39.8, paid.getOrderAmount(), 0);
        WithdrawRecord spent = page(repository.getCashRecordList()).get(0);
        // The spending shows up as a type 3 cash record with the goods name.
        assertEquals(3, spent.getType());
        assertEquals("单人工作餐", spent.getGoodsName());
    }

    @Test
    public void retryAfterAFailedLoadMoreAsksForTheFailedPage() {
        login("13600000309");
        StubServer.markPaid(buy(1, 2, 2, 39.8, 39.8, false, null, null));
        InsertUserRedPaper claim = new InsertUserRedPaper();
        claim.setRedIds(new int[] {value(repository.getAvailableRedPaper(117.2272, 31.8206)).get(0).getRedId()});
        value(repository.insertUserRedPaper(claim));
        // The paid order fills the cash record, message and order lists, and the claimed packet
        // fills the red packet list, so each has a non-empty first page.
        List<Listing<?>> lists = Arrays.asList(repository.getRedPaperList(false), repository.getCashRecordList(),
                repository.messageList(2), OrderInfoRepository.Companion.getInstance().requestOrderList(1));
        waitFor("first pages", () -> lists.stream().noneMatch(l -> l.getPagedList().getValue() == null || l.getPagedList().getValue().isEmpty()));
        // The token ends, so each page 2 fails; signed in again, retry asks for page 2 (empty), not page 1.
        value(repository.exitLogin());
        for (Listing<?> l : lists) {
            l.getLoadMore().invoke();
            waitFor("failed page", () -> failed(l.getNetworkState()));
        }
        login("13600000309");
        for (Listing<?> l : lists) {
            // Retry after signing in again loads page 2, which is empty and ends paging.
            assertTrue(page(l, l.getRetry()::invoke).isEmpty());
            assertEquals(Status.LOAD_MORE_END, l.getRefreshState().getValue());
        }
    }

    @Test
    public void inviteRewardCanBeWithdrawnOnceAndIsRecorded() {
        User inviter = login("13600000305");
        // Records the invitation for goods 6 before the second user buys it.
        assertTrue(value(repository.inviteRecord(inviter.getUserId(), 6, null, inviter.getPhone())) != null);
        login("13600000306");
        String orderNo = buy(6, 7, 1, 99, 99, false, null, null);
        StubServer.markPaid(orderNo);
        // The invited order is paid and then used, and that gives the inviter a balance of 8.0.
        StubServer.markUsed(orderNo);
        login("13600000305");
        BalanceInfo balance = value(repository.cashBalanceInfo());
        assertEquals(8.0, balance.getBalance(), 0);
        // 9.0 is above the 8.0 balance, so it fails with the 1-to-balance range message.
        assertEquals("提现金额需在1元到余额之间", error(repository.cashMoney("a@example.com", 1, 9.0)).getMessage());
        value(repository.cashMoney("a@example.com", 1, 8.0));
        assertEquals(0.0, value(repository.cashBalanceInfo()).getBalance(), 0);
        List<WithdrawRecord> records = page(repository.getCashRecordList());
        // Newest first: the withdrawal (type 2, status 1) comes before the reward (type 1, 8.0).
        assertEquals(2, records.get(0).getType());
        assertEquals(1, records.get(0).getStatus());
        assertEquals(1, records.get(1).getType());
        assertEquals(8.0, records.get(1).getAmount(), 0);
    }

    @Test
    public void passwordIsChangedWithTheSmsCode() {
        User user = login("13600000307");
        value(LoginRepository.Companion.getInstance().sendSms(map("phone", "13600000307", "type", "4")));
        // The SMS code is read from the stub server and sent along with the new password.
        value(repository.changePwd(user.getUserId(), "newpass", StubServer.lastSmsCode("13600000307")));
        assertEquals(user.getUserId(), value(LoginRepository.Companion.getInstance().login(true, map("phone", "13600000307",
                "password", EncryptUtils.encryptMD5ToString("newpass"), "type", "0"))).getUserId());
    }

    @Test
    public void afterExitTheOldTokenSendsTheUserToLogin() {
        login("13600000308");
        value(repository.exitLogin());
        Detailing<BalanceInfo> stale = repository.cashBalanceInfo();
        // The exited token is refused with code 400.
        assertEquals(400, error(stale).code);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing that failed state to NetworkError shows the expired-login toast, starts
        // LoginActivity, and leaves no cached user under "user_info".
        NetworkError.INSTANCE.statusWithProgress(activity, stale.getNetworkState().getValue());
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR));
    }
}
