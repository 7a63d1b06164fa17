/*
 * Follows a user who logged in by SMS code as they set a first password from the profile, log in
 * with it, and change it with an SMS code. It then checks that only the new password is accepted
 * and that the change page opens fresh. passwordLogin calls LoginRepository with the parameters
 * the test sends for a password login. This lets the server's view of a password be checked
 * without the login UI.
 */
package com.bratatro.citygroup.mine;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.mine.password.ChangePwdFgt;
import com.bratatro.citygroup.module.mine.password.SetPwdAct;
import com.bratatro.citygroup.module.mine.userinfo.UserInfoFragment;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.LoginRepository;
import com.github.carecluse.superutil.EncryptUtils;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import citygroup.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends MineTestBase {

    @Test
    public void setTheFirstPasswordThenChangeIt() {
        String phone = "13300000031";
        login(phone);
        MainActivity main = openMineTab();
        click(main, R.id.sp_top_content);
        waitFor("profile", () -> top(main) instanceof UserInfoFragment);
        // Before any password exists the row offers to set one; once one exists, to change it.
        assertEquals("去设置", text(main, R.id.tv_set_password));
        click(main, R.id.ll_set_password);
        // A first password is set in a separate activity, while a change later opens ChangePwdFgt
        // inside the main activity.
        SetPwdAct set = opened(main, SetPwdAct.class);
        type(set, R.id.et_pwd, "first123");
        click(set, R.id.btn_confirm);
        waitFor("set", set::isFinishing);
        waitFor("profile knows the password", () -> text(main, R.id.tv_set_password).equals("去修改"));
        // Logging in again by password (a new session, cached as LoginActivity does).
        User again = passwordLogin(phone, "first123");
        // Caching the new session means later requests carry its token; the wait holds until the
        // cached token equals the new one.
        LoginRepository.Companion.getInstance().cacheUser(again);
        waitFor("new session cached", () -> again.getToken().equals(cachedUser().getToken()));

        click(main, R.id.ll_set_password);
        waitFor("change page", () -> top(main) instanceof ChangePwdFgt);
        click(main, R.id.btn_send_sms);
        waitFor("code sent", () -> StubServer.lastSmsCode(phone) != null);
        type(main, R.id.et_code, StubServer.lastSmsCode(phone));
        type(main, R.id.et_pwd, "second45");
        click(main, R.id.btn_confirm);
        waitForToast("修改成功");
        // After a successful change the app returns to the profile page.
        waitFor("back on the profile", () -> top(main) instanceof UserInfoFragment);
        assertEquals(phone, passwordLogin(phone, "second45").getPhone());
        // The old password is now refused, so passwordLogin returns null.
        assertNull(passwordLogin(phone, "first123"));

        click(main, R.id.ll_set_password); // opened again: a fresh page, not the last change's answer
        waitFor("change page again", () -> top(main) instanceof ChangePwdFgt);
        // The send button shows its initial label and is enabled, so no countdown or earlier
        // result was carried over.
        assertEquals("获取验证码", text(main, R.id.btn_send_sms));
        assertTrue(screen(main).findViewById(R.id.btn_send_sms).isEnabled());
    }

    /** Logs in by password through the app's repository, as LoginActivity does; null when refused. */
    static User passwordLogin(String phone, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        // The password goes to the server as the MD5 hex string of the plain text.
        params.put("password", EncryptUtils.encryptMD5ToString(password));
        params.put("type", "0");
        Detailing<User> login = LoginRepository.Companion.getInstance().login(true, params);
        // Returns on either data or a network state holding a throwable. On refusal only the
        // throwable arrives, so the method returns null.
        waitFor("answer", () -> login.getData().getValue() != null
                || login.getNetworkState().getValue() != null && login.getNetworkState().getValue().getThrowable() != null);
        return login.getData().getValue();
    }
}
