/*
 * Checks the message tab's summary and the lists it opens. The first test starts from an empty
 * summary and places eleven paid orders. It shows the summary updates only after switching tabs
 * away and back, then pages the order messages and opens one's order. The second shows the
 * placeholders and an empty list for a user with no messages.
 */
package com.bratatro.citygroup.wallet;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.RecyclerView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.module.message.MessageFragment;
import com.bratatro.citygroup.module.message.list.MessageListFragment;
import com.bratatro.citygroup.module.message.list.MessageListViewModel;
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment;
import com.bratatro.citygroup.repository.Status;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends WalletTestBase {

    @Test
    public void summaryReloadsOnTabAndOrderMessagesPageToTheirOrder() {
        login("13400000041");
        openMain();
        tab(1);
        MessageFragment summary = page(MessageFragment.class);
        waitFor("empty summary", () -> texts(summary).contains("暂无消息"));
        // One paid group order, then ten single orders. The group order's message is the oldest of
        // eleven and is found only on the second page.
        String grouped = paidOrder(1, 1, 1, 88, true);
        for (int i = 0; i < 10; i++) paidOrder(2, 1, 1, 19.9, false);
        // Leaving and returning to the tab reloads the summary.
        tab(0);
        tab(1);
        waitFor("summary", () -> texts(summary).containsAll(List.of("有新成员加入拼单", "支付成功")));

        summary.getView().findViewById(R.id.cl_order_message).performClick();
        MessageListFragment orders = page(MessageListFragment.class);
        RecyclerView list = orders.getView().findViewById(R.id.rv_message);
        waitFor("first page", () -> texts(orders).contains("商品名称：单人工作餐"));
        assertTrue(texts(orders).contains("订单消息"));
        // Scrolling to the last loaded row makes the list request its next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("second page", () -> rowWith(list, "商品名称：双人招牌套餐") != null);
        rowWith(list, "商品名称：双人招牌套餐").performClick();
        OrderDetailFragment detail = page(OrderDetailFragment.class);
        // The detail shows the group order's number, so the row opened that order.
        waitFor("order detail", () -> texts(detail).contains("订单编号：" + grouped));
    }

    @Test
    public void noMessagesShowPlaceholdersAndAnEmptyList() {
        login("13400000042");
        openMain();
        tab(1);
        MessageFragment summary = page(MessageFragment.class);
        // Both summary sections show the empty placeholder.
        waitFor("summary", () -> texts(summary).stream().filter("暂无消息"::equals).count() == 2);
        summary.getView().findViewById(R.id.cl_group_message).performClick();
        MessageListFragment groups = page(MessageListFragment.class);
        MessageListViewModel model = ViewModelProviders.of(groups).get(MessageListViewModel.class);
        // Waits for the load to finish, so an empty list means no messages rather than a load
        // still under way.
        waitFor("loaded", () -> model.getRefresh().getValue() == Status.REFRESH_SUCCESS);
        // Only the page title is left, with no row texts.
        assertEquals(List.of("拼单消息"), texts(groups));
    }
}
