/*
 * Covers the profile pages reached from the Mine tab: changing the avatar through the system
 * picker, changing and checking the nickname, logging out, the about page with its update check,
 * and the redirect to login when the server rejects the token. openProfile logs in with a
 * different phone per test and waits for the Mine tab to show the default nickname built from the
 * number's last digits. It then opens the profile page. Results are checked on screen, in the
 * cached user and, where it matters, against the server over HTTP or through the repositories.
 */
package com.bratatro.citygroup.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.MinePageUserInfo;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.MineFragment;
import com.bratatro.citygroup.module.mine.about.SettingFragment;
import com.bratatro.citygroup.module.mine.login.LoginActivity;
import com.bratatro.citygroup.module.mine.userinfo.ChangeNicknameFragment;
import com.bratatro.citygroup.module.mine.userinfo.UserInfoFragment;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.LoginRepository;
import com.bratatro.citygroup.repository.MineRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends MineTestBase {

    static MainActivity openProfile(String phone) {
        login(phone);
        MainActivity main = openMineTab();
        // The default nickname is the prefix plus substring(7) of the phone; for an 11-digit
        // number like 13300000041 that is 0041.
        waitFor("user shown", () -> visibleTexts(main).contains("用户" + phone.substring(7)));
        click(main, R.id.sp_top_content);
        waitFor("profile", () -> top(main) instanceof UserInfoFragment);
        return main;
    }

    @Test
    public void changeAvatar() throws Exception {
        // Granting the permissions beforehand means the tap goes straight to the picker without
        // any permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openProfile("13300000041");
        click(main, R.id.iv_user_icon);
        // peek only waits for the picker request; get then removes it, and receiveResult answers
        // that same request.
        waitFor("picker", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File photo = File.createTempFile("photo", ".png");
        // A 3000 by 2000 PNG is written so the upload can be checked for resizing and re-encoding.
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Delivering RESULT_OK with the file's URI is what the picker returns when a photo is
        // chosen.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload has finished once the cached avatar points under the server's files path.
        waitFor("new avatar cached", () -> cachedUser().getAvatar().startsWith(BASE_URL + "files/"));
        String avatar = cachedUser().getAvatar();
        // The header's image view must have been asked to load exactly that URL.
        waitFor("profile header", () -> avatar.equals(model(screen(main).findViewById(R.id.iv_user_icon))));

        // Reading the uploaded file back from the server shows it was stored as JPEG and 750
        // pixels wide, not as the original 3000-pixel PNG.
        try (ImageInputStream in = ImageIO.createImageInputStream(new URL(avatar).openStream())) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            assertEquals("jpeg", reader.getFormatName().toLowerCase());
            assertEquals(750, reader.getWidth(0));
        }
        photo.delete();
    }

    @Test
    public void changeNickname() {
        MainActivity main = openProfile("13300000042");
        click(main, R.id.ll_nickname);
        waitFor("nickname page", () -> top(main) instanceof ChangeNicknameFragment);
        // Spaces are typed around the name, and both the cache and the server must end up holding
        // it trimmed.
        type(main, R.id.et_nickname, "  城市小明  ");
        click(main, R.id.bt_save);
        waitFor("back on the profile", () -> top(main) instanceof UserInfoFragment);
        waitFor("cached", () -> "城市小明".equals(cachedUser().getNickName()));
        // Asking the server directly shows the change was stored there, not only in the local
        // cache.
        Detailing<MinePageUserInfo> onServer = LoginRepository.Companion.getInstance().userInfo(cachedUser().getUserId());
        waitFor("server answer", () -> onServer.getData().getValue() != null);
        assertEquals("城市小明", onServer.getData().getValue().getNickName());
        main.onBackPressed();
        waitFor("mine tab", () -> top(main) instanceof MineFragment);
        waitFor("mine tab shows it", () -> visibleTexts(main).contains("城市小明"));
    }

    @Test
    public void logOut() throws Exception {
        MainActivity main = openProfile("13300000043");
        User user = cachedUser();
        click(main, R.id.ll_out_login);
        waitFor("mine tab", () -> top(main) instanceof MineFragment);
        waitFor("cache cleared", () -> cachedUser() == null);
        assertTrue(visibleTexts(main).contains("登录 / 注册"));
        assertFalse(visibleTexts(main).contains("用户0043"));
        assertFalse(visibleTexts(main).contains("0个"));
        // The token from before logout now gets resultCode 400 from the server.
        HttpURLConnection old = (HttpURLConnection) new URL(BASE_URL + "user/mine?userId=" + user.getUserId()).openConnection();
        old.setRequestProperty("Authorization", user.getToken());
        assertTrue(new String(old.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"resultCode\":400"));
    }

    @Test
    public void aboutShowsTheVersionAndChecksForUpdates() {
        MainActivity main = openProfile("13300000044");
        click(main, R.id.ll_about_us);
        waitFor("about", () -> top(main) instanceof SettingFragment);
        assertEquals("1.0.0", text(main, R.id.tv_version));
        click(main, R.id.ll_check_update);
        waitForToast("您已经是最新版本了");
    }

    @Test
    public void tooShortNicknameIsRefused() {
        MainActivity main = openProfile("13300000045");
        click(main, R.id.ll_nickname);
        waitFor("nickname page", () -> top(main) instanceof ChangeNicknameFragment);
        // A two-character name is refused with a toast; the page stays and the cache keeps the
        // default nickname.
        type(main, R.id.et_nickname, "小明");
        click(main, R.id.bt_save);
        waitForToast("昵称过短");
        assertTrue(top(main) instanceof ChangeNicknameFragment);
        assertEquals("用户0045", cachedUser().getNickName());
    }

    @Test
    public void rejectedTokenSendsToLogin() {
        login("13300000046");
        // exitLogin drops the token on the server while the cache still holds the user, so the
        // next Mine tab load meets a rejected token.
        Detailing<?> out = MineRepository.Companion.getInstance().exitLogin();
        waitFor("token dropped by the server", () -> out.getData().getValue() != null);
        MainActivity main = openMineTab();
        // The app starts the login activity on its own when the token is rejected.
        started(main, LoginActivity.class);
        waitForToast("登录已失效，请重新登录");
        waitFor("cache cleared", () -> cachedUser() == null);
        waitFor("login prompt", () -> visibleTexts(main).contains("登录 / 注册"));
        assertFalse(visibleTexts(main).contains("用户0046"));
    }

    /** What Glide was last asked to load into the view. */
    static Object model(ImageView view) {
        // The view's tag holds the last load request, and its private model field is read
        // reflectively. Returns null when there is no tag or no such field.
        Object request = view.getTag();
        try {
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(request);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }
}
