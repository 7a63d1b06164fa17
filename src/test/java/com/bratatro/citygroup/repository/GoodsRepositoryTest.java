/*
 * Tests the goods repository against the stub server: banner, merchant, goods, category, merchant
 * and goods paging, group lists after a paid group order, and the local search history. Paged
 * results are read with page, and a second page through getLoadMore that comes back empty must set
 * LOAD_MORE_END. The group test changes server state, then restores it at the end.
 */
package com.bratatro.citygroup.repository;

import com.bratatro.citygroup.data.model.Banner;
import com.bratatro.citygroup.data.model.Category;
import com.bratatro.citygroup.data.model.Goods;
import com.bratatro.citygroup.data.model.GroupInfo;
import com.bratatro.citygroup.data.model.GroupedUser;
import com.bratatro.citygroup.data.model.Merchant;
import com.bratatro.citygroup.data.model.SearchKeyword;
import com.bratatro.citygroup.data.model.ShopGoods;

import org.junit.Test;

import java.util.List;

import citygroup.server.StubServer;
import io.objectbox.Box;
import io.objectbox.BoxStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GoodsRepositoryTest extends RepositoryTestBase {
    private final GoodsRepository repository = GoodsRepository.Companion.getInstance();

    @Test
    public void bannerGivesTheSearchHintAndImagesOfTheServer() {
        Banner banner = value(repository.getBanner());
        assertEquals("搜火锅、美甲、KTV", banner.getSearchHint());
        // Image URLs come back absolute, under the test server's base URL.
        assertTrue(banner.getBanner().get(0).getPhotoUrl().startsWith(BASE_URL));
    }

    @Test
    public void merchantInfoHasTheRegionPartsTheGoodsPageReads() {
        Merchant m = value(repository.getShopInfo(2));
        assertEquals("一品火锅(天鹅湖店)", m.getName());
        // The region is split on '|' or '#'; the third part is the district.
        assertEquals("包河区", m.getRegion().split("[|#]")[2]);
    }

    @Test
    public void goodsDetailAndKeywords() {
        // A second argument of 0 gives an uncollected result; with a real user id, as in the
        // collections test, a collected goods reports true.
        Goods g = value(repository.getGoodsDetail(3, 0));
        assertEquals("四人火锅套餐", g.getName());
        assertEquals("锅底", g.getDetails().get(0).getClassification());
        assertFalse(g.getImgs().isEmpty());
        assertFalse(g.getCollected());
        assertTrue(value(repository.getKeyWords()).contains("火锅"));
    }

    @Test
    public void categoriesAreThoseOfTheCity() {
        List<Category> nanjing = value(repository.getCategoryList("南京市"));
        assertEquals(1, nanjing.size());
        assertEquals("美食", nanjing.get(0).getName());
    }

    @Test
    public void merchantListFiltersByCategoryNearestFirstAndEndsPaging() {
        // Category 1 near the given point gives two merchants with merchant 2 first, and a second
        // page that is empty.
        Listing<ShopGoods> food = repository.getMerchantList("合肥市", 1, 117.229, 31.805);
        List<ShopGoods> first = page(food);
        assertEquals(2, first.size());
        assertEquals(Integer.valueOf(2), first.get(0).getMerchantId());
        assertEquals("四人火锅套餐", first.get(0).getGoodsInfos().get(0).getName());
        assertTrue(page(food, food.getLoadMore()::invoke).isEmpty());
        assertEquals(Status.LOAD_MORE_END, food.getRefreshState().getValue());
        // Category -1 with no location returns four merchants on the first page.
        assertEquals(4, page(repository.getMerchantList("合肥市", -1, null, null)).size());
    }

    @Test
    public void merchantGoodsArePagedByTheMerchant() {
        Listing<Goods> goods = repository.getMerchantGoods(1, 1, 2);
        List<Goods> first = page(goods);
        assertEquals(2, first.size());
        assertEquals(5.0, first.get(0).getInviteRewardAmount(), 0);
        assertTrue(page(goods, goods.getLoadMore()::invoke).isEmpty());
        assertEquals(Status.LOAD_MORE_END, goods.getRefreshState().getValue());
    }

    @Test
    public void groupListShowsTheGroupAPaidGroupOrderOpened() {
        login("13600000201");
        String orderNo = buy(2, 3, 1, 168, 168, true, null, null);
        StubServer.markPaid(orderNo);
        GroupInfo mine = null;
        for (GroupInfo g : page(repository.getGroupList(2, 3, null, null, null)))
            for (GroupedUser u : g.getGroupUser()) if (u.getUserId() == MineRepository.Companion.getUserId()) mine = g;
        // A group needs 3 members here, so what is lacking is 3 minus the current members.
        assertEquals(3 - mine.getGroupUser().size(), mine.getGroupLackNum());
        assertTrue(mine.getExpiredTime() > System.currentTimeMillis());
        value(OrderInfoRepository.Companion.getInstance().updateOrderStatus(orderNo, 1, 3, null)); // leaves the group as found
    }

    @Test
    public void searchHistoryKeepsEachKeywordOnceUntilCleared() {
        Box<SearchKeyword> box = BoxStore.getDefault().boxFor(SearchKeyword.class);
        repository.saveKeyword(new SearchKeyword("火锅"));
        // Saves complete asynchronously, so each step waits on the box count. The repeated keyword
        // adds no row, so three saves leave two rows.
        waitFor("saved", () -> box.count() == 1);
        repository.saveKeyword(new SearchKeyword("火锅"));
        repository.saveKeyword(new SearchKeyword("美甲"));
        waitFor("second saved", () -> box.count() == 2);
        repository.clearHistory();
        waitFor("cleared", () -> box.count() == 0);
    }
}
