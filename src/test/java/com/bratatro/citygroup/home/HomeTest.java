/*
 * Tests the Home tab and its search under Robolectric. Each test fakes a last known GPS fix with
 * openAt, starts MainActivity, waits until Home holds merchants, and then reads state through
 * helpers that find the fragment the user currently sees and look up views inside it. Lists are
 * checked through adapter data (merchants, results) rather than child views, because a
 * RecyclerView lays out only the rows on screen. Asynchronous loads are awaited with waitFor
 * polls, and the tests drive the UI with performClick, editor actions and direct listener calls.
 */
package com.bratatro.citygroup.home;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.base.SimpleTitleWebActivity;
import com.bratatro.citygroup.data.model.Goods;
import com.bratatro.citygroup.data.model.SearchKeyword;
import com.bratatro.citygroup.data.model.SearchKeyword_;
import com.bratatro.citygroup.data.model.SearchType;
import com.bratatro.citygroup.data.model.ShopGoods;
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt;
import com.bratatro.citygroup.module.goods.merchant.MerchantInfoFgt;
import com.bratatro.citygroup.module.home.BannerWebActivity;
import com.bratatro.citygroup.module.home.search.SearchFgt;
import com.bratatro.citygroup.module.home.HomeFgt;
import com.bratatro.citygroup.module.home.choosecity.ChooseCityFgt;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.login.LoginActivity;
import com.bratatro.citygroup.module.mine.redpacket.RedPacketFragment;
import com.bratatro.citygroup.utilitie.Constants;
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager;
import com.chad.library.adapter.base.BaseQuickAdapter;

import io.objectbox.BoxStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

import java.util.ArrayList;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Home tab: location and city, merchants, choosing a city and claiming red packets. */
public class HomeTest extends AppTestBase {
    /**
     * Each place is {longitude, latitude}, the order openAt reads: index 0 becomes the longitude.
     * BEIJING serves as a place outside the service area.
     */
    static final double[] HEFEI = {117.2272, 31.8206}, HANGZHOU = {120.1551, 30.2741}, BEIJING = {116.4074, 39.9042};
    /**
     * The four merchants expected in Hefei; the out-of-service test reuses them because Home falls
     * back to Hefei there.
     */
    static final List<String> HEFEI_SHOPS = Arrays.asList("徽味小馆(政务区店)", "一品火锅(天鹅湖店)", "悦容美甲", "星光欢唱KTV");

    /**
     * Footer text of a list that has no more pages; scrollToTheEnd stops once it is visible.
     */
    static final String END = "没有更多了";

    /**
     * Set by openAt and read by every helper, so each test calls openAt before using them.
     */
    MainActivity main;

    /** Opens the app with a location fix at the place, location permission granted, and waits for Home's merchants. */
    MainActivity openAt(double[] place) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(place[0]);
        fix.setLatitude(place[1]);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // shown(HomeFgt) is checked first because merchants() goes through onHome, which
        // dereferences the Home fragment and would throw while it is not yet shown.
        waitFor("merchants", () -> shown(HomeFgt.class) != null && !merchants().isEmpty());
        return main;
    }

    <T extends Fragment> T shown(Class<T> page) {
        // Null when no fragment of that type is visible anywhere in the tree.
        return find(main.getSupportFragmentManager().getFragments(), page);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(List<Fragment> fragments, Class<T> page) {
        for (Fragment f : fragments) {
            // A hidden or detached fragment is skipped together with all its children.
            if (f.isHidden() || !f.isAdded()) continue;
            // A matching type whose view is not shown is not returned, but its children are still
            // searched.
            if (page.isInstance(f) && f.getView() != null && f.getView().isShown()) return (T) f;
            // Depth first: the first match in fragment-list order wins.
            T child = find(f.getChildFragmentManager().getFragments(), page);
            if (child != null) return child;
        }
        return null;
    }

    <T extends View> T onHome(int id) {
        // Throws if Home is not shown; callers wait for it first.
        return shown(HomeFgt.class).getView().findViewById(id);
    }

    /** The merchant names the Home list holds, in order. */
    List<String> merchants() {
        List<String> names = new ArrayList<>();
        // Only ShopGoods rows count; any other row type in the adapter is left out.
        for (Object row : ((BaseQuickAdapter<?, ?>) this.<RecyclerView>onHome(R.id.recycler_view).getAdapter()).getData())
            if (row instanceof ShopGoods) names.add(((ShopGoods) row).getName());
        return names;
    }

    /**
     * Reads direct children only. An index in the result equals a child index only when every
     * child is a TextView, which the tab lookups by indexOf rely on.
     */
    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof TextView) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    static void click(View view) {
        // performClick returns false when no click listener is set, so this asserts the view
        // handles taps.
        assertTrue(view.performClick());
        waitFor("the tap", () -> true);
    }

    /** Scrolls on until the list says it holds no more. */
    void scrollToTheEnd(RecyclerView list) {
        waitFor("the end", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return visibleTexts(main).contains(END);
        });
    }

    @Test
    public void homeShowsTheCityItsTabsBannerAndMerchants() {
        openAt(HEFEI);
        assertEquals("合肥市", this.<TextView>onHome(R.id.tv_location).getText().toString());
        waitFor("tabs", () -> visibleTexts(main).containsAll(Arrays.asList("全部", "美食", "休闲娱乐", "丽人")));
        assertFalse(visibleTexts(main).contains("亲子"));
        assertTrue(merchants().containsAll(HEFEI_SHOPS) && merchants().size() == 4);
        RecyclerView tabs = onHome(R.id.rv_label);
        click(tabs.getChildAt(texts(tabs).indexOf("丽人")));
        waitFor("one category", () -> merchants().equals(Arrays.asList("悦容美甲")));
        waitFor("search hint", () -> this.<TextView>onHome(R.id.tv_search_hint).getText().toString().equals("搜火锅、美甲、KTV"));
        ViewPager banner = (ViewPager) this.<ViewGroup>onHome(R.id.banner).getChildAt(0);
        assertEquals(2, banner.getAdapter().getCount());

        assertTrue(this.<View>onHome(R.id.rl_new_user_login).isShown());
        click(onHome(R.id.iv_new_user_login));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(onHome(R.id.tv_open_shop));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleTitleWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Constants.INSTANCE.getOPEN_STORE_URL(), web.getStringExtra("url"));
    }

    @Test
    public void outOfServiceShowsHefeiAndItsMerchantsOnly() {
        openAt(BEIJING);
        waitFor("tabs", () -> visibleTexts(main).contains("全部"));
        assertEquals("合肥市", this.<TextView>onHome(R.id.tv_location).getText().toString());
        assertTrue(this.<View>onHome(R.id.tv_not_in_service).getVisibility() == View.VISIBLE);
        assertEquals(4, merchants().size());
        assertTrue(merchants().containsAll(HEFEI_SHOPS));
    }

    @Test
    public void theListLoadsEveryPageAndPullToRefreshStartsAgain() {
        openAt(HANGZHOU);
        assertEquals("杭州市", this.<TextView>onHome(R.id.tv_location).getText().toString());
        // Hangzhou's first page holds 10 merchants; scrolling to the end brings 12, and the set
        // size of 12 proves the second page added no duplicates.
        assertEquals(10, merchants().size());
        RecyclerView list = onHome(R.id.recycler_view);
        scrollToTheEnd(list);
        assertEquals(12, merchants().size());
        assertEquals(12, new HashSet<>(merchants()).size());

        SwipeRefreshLayout refresh = onHome(R.id.refresh_layout);
        // The refresh listener is read by reflection from the field mListener and called directly,
        // which stands in for a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Dropping back to 10 shows that a refresh replaces the list instead of appending to it.
        waitFor("first page again", () -> merchants().size() == 10 && !refresh.isRefreshing());
    }

    @Test
    public void choosingACityReloadsHome() {
        openAt(HEFEI);
        RecyclerView tabs = onHome(R.id.rv_label);
        waitFor("tabs", () -> texts(tabs).contains("丽人"));
        // 丽人 is picked before switching, so the test can check what happens when the picked tab
        // does not exist in the new city.
        click(tabs.getChildAt(texts(tabs).indexOf("丽人")));
        click(onHome(R.id.tv_location));
        waitFor("cities", () -> shown(ChooseCityFgt.class) != null);
        RecyclerView cities = shown(ChooseCityFgt.class).getView().findViewById(R.id.rv_serve_city);
        waitFor("three cities", () -> cities.getChildCount() == 3);
        assertEquals(Arrays.asList("合肥市", "南京市", "杭州市"), texts(cities));
        // The current city, first in the list, is the selected row.
        assertTrue(cities.getChildAt(0).isSelected() && !cities.getChildAt(1).isSelected());

        // Tapping Nanjing closes the picker and reloads Home with Nanjing's single merchant.
        click(cities.getChildAt(1));
        waitFor("home in Nanjing", () -> shown(HomeFgt.class) != null && merchants().equals(Arrays.asList("金陵面馆")));
        assertEquals("南京市", this.<TextView>onHome(R.id.tv_location).getText().toString());
        waitFor("tabs", () -> visibleTexts(main).contains("美食") && !visibleTexts(main).contains("丽人"));
        // 丽人 is gone, so 全部 is picked; tapping 美食 then leaves 美食 alone picked.
        click(tabs.getChildAt(texts(tabs).indexOf("美食")));
        waitFor("one tab picked", () -> !tabs.getChildAt(0).isSelected() && tabs.getChildAt(1).isSelected());
        // Logged out: nobody can claim, so the red packet stays hidden.
        assertFalse(this.<View>onHome(R.id.iv_new_red_packet).isShown());
    }

    @Test
    public void redPacketsAreClaimedFromHome() {
        // Logged in before openAt so that Home starts in the logged-in state, which hides the
        // new-user login banner.
        login("13100000001");
        openAt(HEFEI);
        assertFalse(this.<View>onHome(R.id.rl_new_user_login).isShown());
        waitFor("red packet", () -> this.<View>onHome(R.id.iv_new_red_packet).isShown());
        click(onHome(R.id.iv_new_red_packet));
        waitFor("red packet list", () -> shown(RedPacketFragment.class) != null
                && visibleTexts(main).containsAll(Arrays.asList("新人红包", "周末红包")));
        // The list holds only the two packets expected here; 金陵红包 is absent.
        assertFalse(visibleTexts(main).contains("金陵红包"));
        main.onBackPressed();
        waitFor("home", () -> shown(HomeFgt.class) != null);
        // After the claim and the return to Home, the red packet icon stays hidden.
        assertFalse(this.<View>onHome(R.id.iv_new_red_packet).isShown());
    }

    <T extends View> T onSearch(int id) {
        return shown(SearchFgt.class).getView().findViewById(id);
    }

    SearchFgt openSearch() {
        click(onHome(R.id.fl_search));
        waitFor("search", () -> shown(SearchFgt.class) != null);
        return shown(SearchFgt.class);
    }

    void search(String keyword) {
        // Types the keyword and taps the search button, the same path a user takes.
        this.<EditText>onSearch(R.id.et_search).setText(keyword);
        click(onSearch(R.id.btn_search));
    }

    /** The rows the search list holds, as the user reads them: headers as "header: keyword type", shops and goods by name. */
    List<String> results() {
        List<String> rows = new ArrayList<>();
        for (Object row : ((BaseQuickAdapter<?, ?>) this.<RecyclerView>onSearch(R.id.recycler_view).getAdapter()).getData())
            rows.add(row instanceof ShopGoods ? ((ShopGoods) row).getName() : row instanceof Goods ? "goods: " + ((Goods) row).getName()
                    : "header: " + ((SearchType) row).getKeyword() + ((SearchType) row).getType());
        return rows;
    }

    /** Taps the first row's child with that id. */
    void tapRow(int id) {
        RecyclerView list = onSearch(R.id.recycler_view);
        // Only rows that are laid out are scanned, first in child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i).findViewById(id);
            if (child != null) {
                click(child);
                return;
            }
        }
        throw new AssertionError("no row to tap");
    }

    static long stored(String keyword) {
        // Counts ObjectBox SearchKeyword entries whose keyword equals the given one exactly.
        return BoxStore.getDefault().boxFor(SearchKeyword.class).query().equal(SearchKeyword_.keyword, keyword).build().count();
    }

    @Test
    public void searchShowsShopsThenGoodsAndKeepsItsHistory() {
        openAt(HEFEI);
        openSearch();
        List<String> hot = Arrays.asList("火锅", "套餐", "美甲", "KTV", "牛肉面", "亲子");
        waitFor("hot keywords", () -> texts(onSearch(R.id.flow_hot)).size() == 6);
        assertTrue(texts(onSearch(R.id.flow_hot)).containsAll(hot));
        click(onSearch(R.id.tv_change));
        // The change button may reorder the hot keywords, but the set of six stays the same.
        assertEquals(new HashSet<>(hot), new HashSet<>(texts(onSearch(R.id.flow_hot))));

        search("火锅");
        List<String> found = Arrays.asList("header: 火锅1", "一品火锅(天鹅湖店)", "goods: 四人火锅套餐", "header: 火锅0", "goods: 四人火锅套餐");
        waitFor("results", () -> results().equals(found));
        // Searching the same keyword twice must leave a single stored entry, not two.
        search("火锅");
        waitFor("stored", () -> stored("火锅") == 1);
        tapRow(R.id.cl_goods);
        waitFor("goods detail", () -> shown(GoodsDetailFgt.class) != null);
        main.onBackPressed();
        waitFor("back", () -> shown(SearchFgt.class) != null);
        tapRow(R.id.ll_go_merchant);
        waitFor("merchant", () -> shown(MerchantInfoFgt.class) != null);
        main.onBackPressed();
        waitFor("back", () -> shown(SearchFgt.class) != null);

        click(onSearch(R.id.iv_back));
        waitFor("home", () -> shown(HomeFgt.class) != null);
        openSearch();
        assertEquals(Arrays.asList("火锅"), texts(onSearch(R.id.flow_history)));
        click(onSearch(R.id.tv_clear));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming clears both the history flow and the stored keywords.
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(texts(onSearch(R.id.flow_history)).isEmpty());
        waitFor("history cleared", () -> stored("火锅") == 0);
    }

    @Test
    public void anEmptyKeywordIsIgnoredAndNoMatchShowsTheEmptyNote() {
        openAt(HEFEI);
        openSearch();
        // A keyword of spaces is ignored both by the button and by the IME search action: the
        // result list stays hidden and nothing is stored.
        search("  ");
        EditText box = onSearch(R.id.et_search);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the action", () -> true);
        assertFalse(this.<View>onSearch(R.id.recycler_view).isShown());
        assertEquals(0, BoxStore.getDefault().boxFor(SearchKeyword.class).count());

        search("没有这种东西");
        waitFor("empty note", () -> visibleTexts(main).contains("未找到您要找的商品或店铺，换个关键词试试"));
    }

    @Test
    public void moreShowsEveryShopPageAndANewSearchIsMixedAgain() {
        openAt(HANGZHOU);
        openSearch();
        search("茶馆");
        // The mixed first page holds 11 rows, headed by the shop header.
        waitFor("first page", () -> results().size() == 11);
        assertEquals("header: 茶馆1", results().get(0));
        // Tapping the header switches to a shops-only list, again 11 rows on its first page.
        tapRow(R.id.ll_search_header);
        waitFor("shops", () -> results().size() == 11);
        // The next page fails once (no server), and its retry footer asks for that same page.
        RecyclerView list = onSearch(R.id.recycler_view);
        Retrofit live = RetrofitManager.INSTANCE.getRetrofit();
        // Swaps the static Retrofit instance by reflection for one aimed at port 1 on localhost,
        // so the next page request fails; the live instance is put back before the retry.
        ReflectionHelpers.setStaticField(RetrofitManager.class, "retrofitInstance", live.newBuilder().baseUrl("http://127.0.0.1:1/").build());
        waitFor("failed page", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return visibleTexts(main).contains("加载失败，点击重试");
        });
        ReflectionHelpers.setStaticField(RetrofitManager.class, "retrofitInstance", live);
        // The last child is the retry footer; tapping it requests the failed page again, which
        // then brings the total to 12.
        click(list.getChildAt(list.getChildCount() - 1));
        scrollToTheEnd(list);
        assertEquals(12, results().size());
        assertEquals("西湖茶馆11号店", results().get(11));

        search("茶馆");
        // A new search returns to the mixed view with no end footer yet; scrolling to the end
        // still leaves 11 rows, so that view loads no further pages.
        waitFor("mixed again", () -> results().size() == 11 && !visibleTexts(main).contains(END));
        scrollToTheEnd(onSearch(R.id.recycler_view));
        assertEquals(11, results().size());
    }

    @Test
    public void theBannerPageAnswersTheActivityId() throws Exception {
        openAt(HEFEI);
        ViewPager banner = (ViewPager) this.<ViewGroup>onHome(R.id.banner).getChildAt(0);
        waitFor("banner pages", () -> banner.getChildCount() > 0);
        click(banner.getChildAt(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BannerWebActivity.class.getName(), open.getComponent().getClassName());
        String url = BASE_URL + "web/invite";
        assertEquals(url, open.getStringExtra("url"));

        BannerWebActivity page = Robolectric.buildActivity(BannerWebActivity.class, open).setup().get();
        WebView web = findWebView(page.getWindow().getDecorView());
        waitFor("page loaded", () -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // JsPromptResult has no public constructor, so one is built by reflection around a dynamic
        // proxy of its hidden ResultReceiver interface whose methods all return null.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object answer = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (proxy, method, args) -> null);
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class, ReflectionHelpers.ClassParameter.from(receiver, answer));
        // The prompt carries a JSON message naming getActivityId and the callback onActivityId;
        // the chrome client must report it handled and then evaluate the callback with activityId
        // 1.
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, url, "{\"type\":\"getActivityId\",\"callback\":\"onActivityId\"}", "", result));
        assertEquals("onActivityId('{\"activityId\":1}')", shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * Depth-first search that returns the first WebView found under the view.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
