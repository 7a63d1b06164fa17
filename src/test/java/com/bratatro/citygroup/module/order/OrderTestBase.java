/*
 * Test base for the order screens: it signs a user in, runs MainActivity under Robolectric, and
 * reads whichever page is currently shown. start fills the user and main fields, and every other
 * helper here reads them, so start must run first in each test. Pages are opened through the event
 * bus. Lookups always go through top(), so each call sees the page shown at that moment.
 * placeOrder and weChatAnswers reach the repository and the payment entry activity directly,
 * without going through the screens. decode reads a code back from an ImageView with ZXing.
 */
package com.bratatro.citygroup.module.order;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.base.BaseFragment;
import com.bratatro.citygroup.data.model.Order;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.bratatro.citygroup.eventbus.StartFragmentEvent;
import com.bratatro.citygroup.module.home.HomeFgt;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.OrderInfoRepository;
import com.bratatro.citygroup.wxapi.WXPayEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The orders area's way in: a logged-in user on MainActivity, screens opened as the app opens them. */
public abstract class OrderTestBase extends AppTestBase {
    /**
     * Set by start and kept for the rest of the test; placeOrder uses this user's id.
     */
    protected User user;
    protected MainActivity main;

    /** Logs in, then starts MainActivity and waits for the home tab. */
    protected MainActivity start(String phone) {
        user = login(phone);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for two things: some page is shown on top, and a HomeFgt exists somewhere in the
        // fragment tree, including nested child fragments found by find.
        waitFor("home", () -> top() != null && find(main.getSupportFragmentManager().getFragments(), HomeFgt.class) != null);
        return main;
    }

    /** Opens a screen the way BaseFragment.startFragment does. */
    protected void open(BaseFragment page) {
        // The page is posted as a StartFragmentEvent with 0 as its second argument, so it only
        // opens if something on the bus handles that event, which is why start must have run
        // first.
        EventBus.getDefault().post(new StartFragmentEvent(page, 0));
    }

    /** The shown page on top of the activity's stack. */
    protected Fragment top() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Walks backwards from the most recently added top-level fragment and returns the first
        // one that is not hidden, not being removed, and already has a view. For example, with
        // [MainFragment hidden, SubmitOrderFgt shown] the result is SubmitOrderFgt. Child
        // fragments are not searched here, and the result is null before any page has a view.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (!f.isHidden() && !f.isRemoving() && f.getView() != null) return f;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitTop(Class<T> page) {
        waitFor(page.getSimpleName(), () -> page.isInstance(top()));
        // top() is read again after the wait, so the cast relies on the same page still being on
        // top.
        return (T) top();
    }

    protected static Fragment find(List<Fragment> fragments, Class<?> page) {
        for (Fragment f : fragments) {
            if (page.isInstance(f)) return f;
            // Depth-first search that checks a parent before its children. A fragment that is not
            // added has no usable child manager, so it is skipped.
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), page) : null;
            if (child != null) return child;
        }
        return null;
    }

    protected View view(int id) {
        // Looks the id up only inside the current top page, and fails if no page is shown yet.
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void waitText(int id, String expected) {
        // The null check lets the wait keep going while another page without this id is still on
        // top.
        waitFor("text " + expected, () -> view(id) != null && expected.equals(text(id)));
    }

    protected void waitShown(String expected) {
        waitFor("shown " + expected, () -> visibleTexts(main).contains(expected));
    }

    protected void waitToast(String expected) {
        // Only the most recent toast is compared, so a matching toast followed by a newer one does
        // not count.
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An order the user places through the app's repository, as SubmitOrderFgt sends it. */
    protected String placeOrder(int goodsId, int merchantId, int count, double price, boolean group) {
        CreateOrderRequest.RequestParams params = new CreateOrderRequest.RequestParams();
        params.setGroup(group);
        params.setMerchantId(merchantId);
        params.setGoodsId(goodsId);
        params.setBuyCount(count);
        // Total and payment are both count × price with no discount. For example, 2 × 19.9 gives
        // 39.8 for both.
        params.setTotalAmount(count * price);
        params.setPaymentAmount(count * price);
        Detailing<Order> made = OrderInfoRepository.Companion.getInstance().createOrder(user.getUserId(), params);
        // Waits only for the created order to arrive; a failed creation never fills the value.
        waitFor("order made", () -> made.getData().getValue() != null);
        return made.getData().getValue().getOrderNo();
    }

    /** WeChat's answer to a payment, handed to the app's WXPayEntryActivity as the SDK would. */
    protected void weChatAnswers(int errCode) {
        // A fresh entry activity handles each answer, and the assertion checks that it finishes
        // itself after onResp.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    /** Reads the code back from the picture the screen shows. */
    protected static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // PURE_BARCODE tells ZXing the bitmap holds just the code, with no surrounding picture.
        // The cast assumes the ImageView holds a BitmapDrawable.
        return new MultiFormatReader().decode(binary, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
