/*
 * Tests the login repository: SMS-code login and repeat login, password login by MD5, WeChat login
 * followed by phone binding, and the mine-page counts. The login helper signs in by SMS code, and
 * StubServer.lastSmsCode supplies codes where the test enters one itself.
 */
package com.bratatro.citygroup.repository;

import com.bratatro.citygroup.data.model.MinePageUserInfo;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.request.RetrofitException;
import com.github.carecluse.superutil.EncryptUtils;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import citygroup.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LoginRepositoryTest extends RepositoryTestBase {
    private final LoginRepository repository = LoginRepository.Companion.getInstance();

    @Test
    public void codeLoginMakesTheUserOnceWithoutAPassword() {
        User first = login("13600000101");
        assertTrue(first.getPassword() == null || first.getPassword().isEmpty());
        User again = login("13600000101");
        assertEquals(first.getUserId(), again.getUserId());
        // Each login issues a new token for the same user id.
        assertNotEquals(first.getToken(), again.getToken());
        value(repository.sendSms(map("phone", "13600000101", "type", "5")));
        // A fresh code was sent just before, so "x" is rejected with the wrong-or-expired code
        // message.
        RetrofitException.ResponseThrowable wrong = error(repository.login(false, map("phone", "13600000101", "code", "x", "type", "0")));
        assertEquals("验证码错误或已过期", wrong.getMessage());
    }

    @Test
    public void passwordSetOnceLogsInByItsMd5Only() {
        User user = login("13600000102");
        value(repository.setPwd(user.getUserId(), "secret1"));
        // The password travels as the MD5 hex of the plain text; the server returns that same hash
        // as the user's password.
        User byPwd = value(repository.login(true, map("phone", "13600000102", "password", EncryptUtils.encryptMD5ToString("secret1"), "type", "0")));
        assertEquals(user.getUserId(), byPwd.getUserId());
        assertEquals(EncryptUtils.encryptMD5ToString("secret1"), byPwd.getPassword());
        RetrofitException.ResponseThrowable wrong = error(repository.login(true, map("phone", "13600000102", "password", EncryptUtils.encryptMD5ToString("secret2"), "type", "0")));
        assertEquals("手机号或密码错误", wrong.getMessage());
    }

    @Test
    public void weChatUserBindsAPhone() {
        User wx = value(repository.wxLogin(map("openid", "wx-13600000103", "type", "0")));
        assertTrue(wx.getPhone() == null || wx.getPhone().isEmpty());
        // The WeChat user is cached as the signed-in user before the SMS and bind calls.
        repository.cacheUser(wx);
        value(repository.sendSms(map("phone", "13600000103", "type", "1")));
        Map<String, Object> bind = new HashMap<>();
        bind.put("userId", wx.getUserId());
        bind.put("code", StubServer.lastSmsCode("13600000103"));
        bind.put("phone", "13600000103");
        bind.put("appType", 2);
        bind.put("openid", wx.getOpenid());
        bind.put("avatarUrl", null);
        User bound = value(repository.bindPhone(bind));
        assertEquals(wx.getUserId(), bound.getUserId());
        assertEquals("13600000103", bound.getPhone());
        // After binding, the same openid logs into the same account.
        assertEquals(wx.getUserId(), value(repository.wxLogin(map("openid", "wx-13600000103", "type", "0"))).getUserId());
    }

    @Test
    public void minePageCountsTheUsersCollections() {
        User user = login("13600000104");
        // A last argument of 1 adds the collection (0 removes it, as in the collections test), so
        // the count becomes 1.
        value(MineRepository.Companion.getInstance().addCollection(5, 1));
        MinePageUserInfo info = value(repository.userInfo(user.getUserId()));
        assertEquals(1, info.getCollectionNum());
        assertEquals(0.0, info.getAmount(), 0);
    }
}
