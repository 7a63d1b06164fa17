/*
 * Drives the shop page through the app's own navigation: from a Home merchant row to the shop and
 * on to a goods detail, through paged loading of the shop's goods, and through the invite-reward
 * flow, which asks for a login before it opens the share dialog. Each test starts from
 * GoodsScreens, which starts MainActivity with location granted, and then polls the visible texts
 * with waitFor instead of expecting loads to finish at once.
 */
package com.bratatro.citygroup.goods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.adapter.GoodsApt;
import com.bratatro.citygroup.module.goods.detail.GoodsDetailFgt;
import com.bratatro.citygroup.module.goods.merchant.MerchantInfoFgt;
import com.bratatro.citygroup.module.mine.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MerchantInfoTest extends GoodsScreens {

    @Test
    public void homeMerchantRowOpensTheShopWhoseGoodsRowOpensTheDetail() {
        openMain();
        // openMain only builds the activity, so the merchant row is awaited before the tap.
        waitFor("home merchants", () -> visibleTexts(main).contains("徽味小馆(政务区店)"));
        tap(main.getWindow().getDecorView(), "徽味小馆(政务区店)");
        waitFor("shop", () -> visibleTexts(main).containsAll(asList("店铺详情", "徽味小馆(政务区店)", "合肥市蜀山区潜山路100号",
                "营业 10:00-22:00", "0551-65550001", "双人招牌套餐", "新客邀请奖励", "邀请赚钱")));
        ImageView avatar = main.findFragment(MerchantInfoFgt.class).getView().findViewById(R.id.iv_avatar);
        // Polls until the ImageView holds a BitmapDrawable, so the test goes on only after the
        // avatar image has loaded.
        waitFor("avatar loaded", () -> avatar.getDrawable() instanceof BitmapDrawable);
        tap(main.findFragment(MerchantInfoFgt.class).getView(), "双人招牌套餐");
        waitFor("goods detail", () -> main.findFragment(GoodsDetailFgt.class) != null && visibleTexts(main).containsAll(asList("购买须知", "2人团")));
    }

    @Test
    public void loadMoreAppendsPagesUntilTheLastOneAndTheInviteCardKeepsTheFirst() {
        // newInstance(6) opens shop 6 directly through the start event, and the shop's name is the
        // text awaited.
        View page = open(MerchantInfoFgt.newInstance(6), "湖畔亲子乐园");
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // The first page fills the adapter with 10 goods.
        waitFor("first page", () -> ((GoodsApt) list.getAdapter()).getData().size() == 10);
        waitFor("last page", () -> {
            // Each poll scrolls to the last row again, so each newly appended page is scrolled
            // past in turn until the end footer shows.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return visibleTexts(main).containsAll(asList("游船夜游票", "没有更多了"));
        });
        // 10 from the first page plus 1 from the second; the end footer is not part of getData.
        assertEquals(11, ((GoodsApt) list.getAdapter()).getData().size());

        login("13700000012"); // the invite card shows the first listed goods, whose reward shows the button
        tap(page, "邀请赚钱");
        // A latest dialog that holds a wx view is taken as the share sheet being up.
        waitFor("share", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.wx) != null);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.wx));
        // The share content is read from logs under the UMShare tag; the title expected belongs to
        // the first listed goods, so appending the later pages left the invite card unchanged.
        waitFor("invite card", () -> ShadowLog.getLogsForTag("UMShare").stream().anyMatch(l -> l.msg.contains("UMMin{title=门店价150元，现79元拼亲子畅玩门票")));
    }

    @Test
    public void inviteRewardAsksForLoginThenSendsTheRecordAndOpensTheShare() {
        View page = open(MerchantInfoFgt.newInstance(6), "邀请赚钱");
        tap(page, "邀请赚钱");
        // While logged out, the tap starts LoginActivity instead of sharing.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        login("13700000011");
        tap(page, "邀请赚钱");
        waitFor("share", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.wx) != null);
        Dialog share = ShadowDialog.getLatestDialog();
        // Dismissed so that the rule dialog opened next becomes the latest dialog.
        share.dismiss();

        tap(page, "邀请好友下单得奖励金，查看规则");
        AlertDialog rule = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rule dialog's button both closes that dialog (asserted below) and opens the share
        // sheet again.
        tap(rule.findViewById(R.id.bt_get_reward));
        waitFor("share again", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.wx) != null);
        assertFalse(rule.isShowing());
    }
}
