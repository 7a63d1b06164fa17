/*
 * Drives the Mine tab's collections page as a user would. Goods are collected through the
 * repository, and the page is checked for its count, paging to the end, opening a goods detail and
 * deleting a row. After the delete, the repository's own list is checked too.
 */
package com.bratatro.citygroup.wallet;

import android.support.v7.widget.RecyclerView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.Goods;
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt;
import com.bratatro.citygroup.module.mine.collection.CollectListFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CollectionsTest extends WalletTestBase {

    @Test
    public void collectedGoodsPageOpenAndDelete() {
        login("13400000001");
        // Waits on each request, so all seven collections exist before the page first loads.
        for (int goodsId = 1; goodsId <= 7; goodsId++) await("collected", mine().addCollection(goodsId, 1).getData());
        fromMine(R.id.ll_collection);
        CollectListFragment page = page(CollectListFragment.class);
        RecyclerView list = page.getView().findViewById(R.id.rv_collect);
        waitFor("first page", () -> texts(page).contains("亲子畅玩门票"));
        assertTrue(texts(page).contains("共7个收藏"));
        // the next page starts after the last one's cursor: nothing is left, and nothing comes twice
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("end of the list", () -> texts(page).contains("没有更多了"));
        // At the end of the list the last goods is present and the count still reads 7.
        assertTrue(texts(page).containsAll(List.of("双人招牌套餐", "共7个收藏")));

        rowWith(list, "双人招牌套餐").findViewById(R.id.content).performClick();
        waitFor("goods detail", () -> texts(page(GoodsDetailFgt.class)).contains("双人招牌套餐"));
        // Back returns to the same collections page; page() waits until it is on top again.
        main.onBackPressed();
        page(CollectListFragment.class);

        rowWith(list, "双人招牌套餐").findViewById(R.id.tv_delete_collect).performClick();
        // The count drops to 6 once the delete request has gone through.
        waitFor("row removed", () -> texts(page).contains("共6个收藏"));
        assertFalse(texts(page).contains("双人招牌套餐"));
        assertEquals(6, collected().size());
        assertFalse(collected().contains("双人招牌套餐"));
    }

    @Test
    public void noCollectionsShowsACountOfNone() {
        login("13400000002");
        fromMine(R.id.ll_collection);
        CollectListFragment page = page(CollectListFragment.class);
        waitFor("count", () -> texts(page).contains("共0个收藏"));
        // No row views are laid out at all, not just hidden ones.
        assertEquals(0, ((RecyclerView) page.getView().findViewById(R.id.rv_collect)).getChildCount());
    }

    /**
     * Names on the first page of the user's collections, read from the repository rather than the
     * screen. This shows the delete reached the server.
     */
    private static List<String> collected() {
        List<String> names = new ArrayList<>();
        for (Goods g : await("collection", mine().collectionGroupList(null, null).getPagedList())) names.add(g.getName());
        return names;
    }
}
