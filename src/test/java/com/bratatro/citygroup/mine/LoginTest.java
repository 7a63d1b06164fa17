/*
 * Drives the login screen end to end against a stub server: SMS-code login opened from the Mine
 * tab, password login, a social sign-in followed by phone binding, and field checks with a wrong
 * code. Each test reaches screens through the MineTestBase helpers and types the SMS codes the
 * stub server recorded. It checks the outcome both on screen and in the cached user record. Tests
 * that need an existing account make it through login and the repositories first, then drop the
 * cached user so the screen flow starts logged out.
 */
package com.bratatro.citygroup.mine;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.base.SimpleTitleWebActivity;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.bindphone.BindPhoneAct;
import com.bratatro.citygroup.module.mine.login.LoginActivity;
import com.bratatro.citygroup.module.mine.password.SetPwdAct;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.LoginRepository;
import com.github.carecluse.superutil.CacheDoubleUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import citygroup.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends MineTestBase {

    @Test
    public void smsCodeLoginFromTheMineTab() {
        MainActivity main = openMineTab();
        click(main, R.id.fl_login_register);
        LoginActivity login = opened(main, LoginActivity.class);
        type(login, R.id.et_phone, "13300000011");
        click(login, R.id.btn_send_sms);
        // Right after a successful send, the button label shows the 59-second countdown and the
        // button stays disabled until the countdown ends.
        waitFor("countdown", () -> text(login, R.id.btn_send_sms).equals("59秒后重新获取"));
        assertFalse(login.findViewById(R.id.btn_send_sms).isEnabled());
        // Advancing the main looper by 3 seconds ticks the countdown three times, from 59 to 56,
        // so the countdown follows the looper clock.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("56秒后重新获取", text(login, R.id.btn_send_sms));

        // The typed code is whatever the stub server recorded for this phone, so the test does not
        // depend on how codes are generated.
        type(login, R.id.et_code, StubServer.lastSmsCode("13300000011"));
        click(login, R.id.btn_login);
        // After a first login by code the app also starts the set-password screen, and opened
        // takes that intent from the login activity's queue.
        waitFor("login closes", login::isFinishing);
        opened(login, SetPwdAct.class);
        // The Mine tab shows the phone masked to its first three and last four digits.
        waitFor("mine tab shows the user", () -> visibleTexts(main).contains("133****0011"));
        assertTrue(visibleTexts(main).contains("用户0011"));
        assertEquals("13300000011", cachedUser().getPhone());

        // The agreement link is still on the finished login activity; started skips any other
        // intents left in its queue.
        click(login, R.id.tv_agreement);
        Intent agreement = started(login, SimpleTitleWebActivity.class);
        assertEquals("用户协议", agreement.getStringExtra("title"));
        assertTrue(agreement.getStringExtra("content").contains("欢迎使用"));
    }

    @Test
    public void passwordLogin() {
        User user = login("13300000012");
        // The Detailing's data becomes non-null once the server answers, so waiting on it makes
        // sure the password exists before the UI login.
        Detailing<?> set = LoginRepository.Companion.getInstance().setPwd(user.getUserId(), "secret12");
        waitFor("password set", () -> set.getData().getValue() != null);
        // Removing the cached user leaves the app logged out, so the Mine tab shows its login
        // entry again.
        CacheDoubleUtils.getInstance().remove("user_info");

        MainActivity main = openMineTab();
        click(main, R.id.fl_login_register);
        LoginActivity login = opened(main, LoginActivity.class);
        // Switching modes reuses et_code as the password field, relabels it and hides the send-SMS
        // button.
        click(login, R.id.tv_switch_login);
        assertEquals("密码登录", text(login, R.id.tv_title));
        assertEquals("密码", text(login, R.id.tv_code));
        assertEquals("验证码登录", text(login, R.id.tv_switch_login));
        assertEquals("请输入密码", ((EditText) login.findViewById(R.id.et_code)).getHint().toString());
        assertEquals(View.GONE, login.findViewById(R.id.btn_send_sms).getVisibility());

        type(login, R.id.et_phone, "13300000012");
        type(login, R.id.et_code, "wrong123");
        click(login, R.id.btn_login);
        waitForToast("手机号或密码错误");
        // A refused password must leave the cache empty.
        assertNull(cachedUser());

        type(login, R.id.et_code, "secret12");
        click(login, R.id.btn_login);
        waitFor("login closes", login::isFinishing);
        waitFor("mine tab shows the user", () -> visibleTexts(main).contains("133****0012"));
        assertEquals(user.getUserId(), cachedUser().getUserId());
        // Drains every activity the login started and checks that none is the set-password screen,
        // because this account already has a password.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(SetPwdAct.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void weChatLoginThenBindPhone() throws Exception {
        // Built directly rather than from the Mine tab; no social app is installed under
        // Robolectric, so the first tap only yields the not-installed toast.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_wechat_login);
        waitForToast("您没有安装微信");

        // What the sign-in service hands the app's own listener once WeChat authorises.
        Constructor<?> made = Class.forName(LoginActivity.class.getName() + "$wechatLogin$2").getDeclaredConstructor(LoginActivity.class);
        made.setAccessible(true);
        // The listener is constructed with the login activity as its only argument. Calling
        // onComplete with the platform, action 2 and a map of openid, name and iconurl hands it
        // the same data a completed sign-in would.
        UMAuthListener listener = (UMAuthListener) made.newInstance(login);
        Map<String, String> info = new HashMap<>();
        info.put("openid", "wx-13300000013");
        info.put("name", "微信小明");
        info.put("iconurl", BASE_URL + "img/wx.png");
        listener.onComplete(SHARE_MEDIA.WEIXIN, 2, info);
        waitFor("login closes", login::isFinishing);
        waitFor("user cached", () -> cachedUser() != null);
        // The social account has no phone yet, which is why the app goes on to start the
        // bind-phone screen.
        assertNull(cachedUser().getPhone());

        ActivityController<BindPhoneAct> shown = Robolectric.buildActivity(BindPhoneAct.class, started(login, BindPhoneAct.class)).setup();
        type(shown.get(), R.id.et_phone, "13300000013");
        click(shown.get(), R.id.btn_send_sms);
        waitFor("countdown", () -> text(shown.get(), R.id.btn_send_sms).equals("59秒后重新获取"));
        // recreate rebuilds the activity mid-countdown. The label then reads 56 after three more
        // seconds, so the countdown carries across recreation.
        BindPhoneAct bind = shown.recreate().get(); // turned during the countdown, which runs on
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("56秒后重新获取", text(bind, R.id.btn_send_sms));
        type(bind, R.id.et_code, StubServer.lastSmsCode("13300000013"));
        click(bind, R.id.btn_confirm);
        waitFor("bound", bind::isFinishing);
        waitFor("cache updated", () -> "13300000013".equals(cachedUser().getPhone()));
        // Binding the phone keeps the nickname that came from the social sign-in.
        assertEquals("微信小明", cachedUser().getNickName());
    }

    @Test
    public void fieldErrorsAndAWrongCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.et_phone);
        // With an empty phone, the send button puts an error on the field instead of requesting a
        // code.
        click(login, R.id.btn_send_sms);
        assertEquals("请输入手机号！", String.valueOf(phone.getError()));
        type(login, R.id.et_phone, "1330000");
        // A 7-digit number fails the format check, and the stub server holds no code for it, so no
        // code request reached the server.
        click(login, R.id.btn_login);
        assertEquals("手机号格式错误！", String.valueOf(phone.getError()));
        assertNull(StubServer.lastSmsCode("1330000"));

        type(login, R.id.et_phone, "13300000014");
        click(login, R.id.btn_send_sms);
        waitFor("code sent", () -> StubServer.lastSmsCode("13300000014") != null);
        String code = StubServer.lastSmsCode("13300000014");
        // Picks a code that surely differs from the real one: 1111 when the real code is 0000,
        // otherwise 0000.
        type(login, R.id.et_code, code.equals("0000") ? "1111" : "0000");
        click(login, R.id.btn_login);
        waitForToast("验证码错误或已过期");
        // A rejected code keeps the login screen open and caches no user.
        assertFalse(login.isFinishing());
        assertNull(cachedUser());
    }
}
