/*
 * Checks the Mine tab for a logged-in user: the header counts, pull-to-refresh, the recent-order
 * row with its payment countdown, and each entry row that opens a page. The order is made before
 * the tab loads, but the collection is added only after the tab has shown zero collections. That
 * way only a refresh can bring the new count onto the screen. opens clicks a row, waits for its
 * page, goes back and waits for the tab again, so its calls can follow one another.
 */
package com.bratatro.citygroup.mine;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.MineFragment;
import com.bratatro.citygroup.module.mine.UserOrderAdapter;
import com.bratatro.citygroup.module.mine.collection.CollectListFragment;
import com.bratatro.citygroup.module.mine.redpacket.RedPacketFragment;
import com.bratatro.citygroup.module.mine.userinfo.UserInfoFragment;
import com.bratatro.citygroup.module.mine.withdraw.WithdrawFragment;
import com.bratatro.citygroup.module.order.OrderFragment;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.MineRepository;
import com.bratatro.citygroup.repository.OrderInfoRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MineTabTest extends MineTestBase {

    @Test
    public void showsTheUserTheirOrdersAndOpensTheirPages() throws Exception {
        User user = login("13300000001");
        CreateOrderRequest.RequestParams order = new CreateOrderRequest.RequestParams();
        order.setMerchantId(1);
        order.setGoodsId(2);
        order.setBuyCount(1);
        order.setTotalAmount(19.9);
        order.setPaymentAmount(19.9);
        Detailing<?> made = OrderInfoRepository.Companion.getInstance().createOrder(user.getUserId(), order);
        // Waiting for the answer means the server holds the unpaid order before the tab first
        // loads.
        waitFor("order made", () -> made.getData().getValue() != null);

        MainActivity main = openMineTab();
        waitFor("user shown", () -> visibleTexts(main).containsAll(Arrays.asList("用户0001", "133****0001", "0个", "0元")));

        // The collection is added after the tab has shown a count of zero, so the count of one can
        // only appear through a refresh.
        Detailing<?> collected = MineRepository.Companion.getInstance().addCollection(1, 1);
        waitFor("collected", () -> collected.getData().getValue() != null);
        SwipeRefreshLayout refresh = screen(main).findViewById(R.id.sl_refresh_order);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and onRefresh is called on it, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor("one collection after the pull", () -> visibleTexts(main).contains("1个"));

        RecyclerView orders = screen(main).findViewById(R.id.rv_order);
        // Waits until refreshing has stopped and the adapter holds exactly the one order.
        waitFor("orders loaded", () -> !refresh.isRefreshing() && ((UserOrderAdapter) orders.getAdapter()).getData().size() == 1);
        // Scrolling to the last row lays it out, so its texts count as visible.
        orders.scrollToPosition(orders.getAdapter().getItemCount() - 1);
        waitFor("recent order", () -> visibleTexts(main).containsAll(Arrays.asList("付款仅剩", "去付款")));
        String left = text(main, R.id.tv_time);
        // The countdown begins with 00：1 (full-width colon), so between ten and nineteen minutes
        // are left. The value is passed as the failure message.
        assertTrue(left, left.startsWith("00：1"));
        // Two seconds of looper time must change the countdown text.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotEquals(left, text(main, R.id.tv_time));

        opens(main, R.id.sp_top_content, UserInfoFragment.class);
        opens(main, R.id.ll_red_packet, RedPacketFragment.class);
        opens(main, R.id.ll_collection, CollectListFragment.class);
        opens(main, R.id.ll_cash, WithdrawFragment.class);
        opens(main, R.id.rl_wait_pay, OrderFragment.class);
    }

    static void opens(MainActivity main, int row, Class<? extends Fragment> page) {
        click(main, row);
        // Pages that host child fragments are reached through the parent of the top fragment, so
        // either match is accepted.
        waitFor(page.getSimpleName(), () -> page.isInstance(top(main)) || page.isInstance(top(main).getParentFragment()));
        main.onBackPressed();
        waitFor("back on the tab", () -> top(main) instanceof MineFragment);
    }
}
