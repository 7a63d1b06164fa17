/*
 * Checks the in-app web page, SimpleTitleWebActivity. The page's window.prompt messages go to the
 * app's WebChromeClient as JSON commands, and the app answers through evaluated JavaScript
 * callbacks. The helpers open the shop page from the home tab, find the WebView by walking the
 * view tree, send a prompt and read back the last evaluated script. The tests cover user info,
 * image picking and upload, sharing, prompts that are not handled, back navigation through web
 * history, and the agreement page loaded from inline data.
 */
package com.bratatro.citygroup.web;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.base.SimpleTitleWebActivity;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.login.LoginActivity;
import com.bratatro.citygroup.data.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends AppTestBase {

    /** Opens the "open a shop" page from the home tab, as a user does. */
    static SimpleTitleWebActivity openShopPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("home tab", () -> main.findViewById(R.id.tv_open_shop) != null);
        main.findViewById(R.id.tv_open_shop).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SimpleTitleWebActivity.class, intent).setup().get();
    }

    static WebView webView(View view) {
        // Depth-first search from the given view; the first WebView in child order is returned,
        // and null means the tree holds none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What a page's window.prompt(text) hands to the app. */
    static boolean prompt(Activity page, String text) {
        WebView web = webView(page.getWindow().getDecorView());
        // Calls the WebView's chrome client directly with an empty URL and default value and a
        // result that ignores its outcome. The returned flag tells whether the app took the
        // message (true) or left it to the default prompt (false).
        return shadowOf(web).getWebChromeClient().onJsPrompt(web, "", text, "", new JsPromptResult(r -> { }));
    }

    static String lastJs(Activity page) {
        // Reads the shadow's record of the last script passed to evaluateJavascript; it is null
        // when none was evaluated.
        return shadowOf(webView(page.getWindow().getDecorView())).getLastEvaluatedJavascript();
    }

    @Test
    public void pageGetsUserAndUploadsPickedImage() throws Exception {
        User user = login("13500000001");
        SimpleTitleWebActivity page = openShopPage();
        ShadowWebView web = shadowOf(webView(page.getWindow().getDecorView()));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("shop/index.html"));

        assertTrue(prompt(page, "{\"type\":\"getUserInfo\",\"callback\":\"onUser\"}"));
        // The getUserInfo command is answered by calling the named onUser callback with data that
        // includes the logged-in user's token.
        assertTrue(lastJs(page), lastJs(page).startsWith("onUser(") && lastJs(page).contains(user.getToken()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The params value is itself a JSON string nested inside the message, here {"count":1}.
        // The looper is idled so the picker activity is started before it is read.
        prompt(page, "{\"type\":\"selectImage\",\"callback\":\"onImages\",\"params\":\"{\\\"count\\\":1}\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        File photo = new File(page.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked image is a 40 by 30 PNG written to the cache directory. It is handed back as
        // the picker's result, just as a gallery would return it.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor("upload", () -> lastJs(page).startsWith("onImages("));
        // The callback argument has its slashes escaped twice, so \\/ is turned back into / before
        // the first quoted http URL after [" is taken.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("\\[\"(http[^\"]+)").matcher(lastJs(page).replace("\\\\/", "/"));
        assertTrue(lastJs(page), url.find() && url.group(1).startsWith(BASE_URL + "files/"));
        byte[] uploaded = new java.net.URL(url.group(1)).openStream().readAllBytes();
        assertTrue((uploaded[0] & 0xff) == 0xFF && (uploaded[1] & 0xff) == 0xD8); // compressed to JPEG

        prompt(page, "{\"type\":\"appShare\",\"callback\":\"onShare\",\"params\":\"{\\\"title\\\":\\\"开店\\\",\\\"url\\\":\\\"" + BASE_URL + "shop\\\"}\"}");
        // The share command answers its callback right away with an empty string, before any share
        // sheet target is tapped.
        assertEquals("onShare('')", lastJs(page));
        ShareTest.tap(R.id.wx);
        // The web share has an empty description, uses the launcher icon as its thumbnail, and
        // gets source=2 appended to the page URL.
        assertTrue(ShareTest.shared(), ShareTest.shared().endsWith("title=开店, description=, thumb=UMImage{title=null, description=null, thumb=null, resource="
                + R.mipmap.ic_launcher + "}, url=" + BASE_URL + "shop?source=2}"));
    }

    @Test
    public void unknownBridgeMessageIsLeftToThePage() {
        SimpleTitleWebActivity page = openShopPage();
        assertTrue(prompt(page, "{\"type\":\"getActivityId\",\"callback\":\"onId\"}"));
        // A command type the app does not know is still taken (the prompt returns true), but no
        // callback script is evaluated and the page stays open.
        assertEquals(null, lastJs(page));
        assertTrue(!page.isFinishing());
        // An empty prompt and a prompt that is not JSON both return false, so the WebView's own
        // prompt handling applies.
        assertFalse(prompt(page, ""));
        assertFalse(prompt(page, "Your name?"));
    }

    @Test
    public void backGoesThroughWebHistoryFirst() {
        SimpleTitleWebActivity page = openShopPage();
        ShadowWebView web = shadowOf(webView(page.getWindow().getDecorView()));
        // Two history entries make goBack possible once. In the shadow, that one goBack leaves
        // nothing to go back to.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.pushEntryToHistory(BASE_URL + "web/invite");   // the user follows a link
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // With no history left, the second back press finishes the activity instead of navigating.
        assertTrue(page.isFinishing());
    }

    @Test
    public void agreementPageShowsItsTitleAndText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("main screen", () -> main.findViewById(R.id.rg_home_tab) != null);
        ((RadioGroup) main.findViewById(R.id.rg_home_tab)).getChildAt(2).performClick();
        waitFor("mine tab", () -> main.findViewById(R.id.fl_login_register) != null && main.findViewById(R.id.fl_login_register).isShown());
        main.findViewById(R.id.fl_login_register).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.tv_agreement).performClick();
        // Peeks without taking the intent, so it is still there to be taken on the next line.
        waitFor("agreement", () -> shadowOf(login).peekNextStartedActivity() != null);
        SimpleTitleWebActivity page = Robolectric.buildActivity(SimpleTitleWebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertTrue(visibleTexts(page).contains("用户协议"));
        // The agreement text is loaded as inline data, not from a URL, so it is read from the last
        // loadData call.
        assertTrue(shadowOf(webView(page.getWindow().getDecorView())).getLastLoadData().data.contains("欢迎使用本应用"));
    }
}
