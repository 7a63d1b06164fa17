/*
 * Sends login, user-info, SMS, phone-binding and password-setting calls each through a freshly
 * built request object and returns what that request produces. The repository holds no state
 * except its singleton. cacheUser writes the user under the same "user_info" key that
 * MineRepository reads, then posts UserInfoChangeEvent on the default EventBus.
 */
package com.bratatro.citygroup.repository

import com.bratatro.citygroup.data.model.MinePageUserInfo
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.data.remote.BindPhoneRequest
import com.bratatro.citygroup.data.remote.LoginByCodeRequest
import com.bratatro.citygroup.data.remote.LoginByPwdRequest
import com.bratatro.citygroup.data.remote.LoginByWXRequest
import com.bratatro.citygroup.data.remote.SendSmsRequest
import com.bratatro.citygroup.data.remote.SetPwdRequest
import com.bratatro.citygroup.data.remote.UserInfoRequest
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.utilitie.runOnIoThread
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.EncryptUtils
import org.greenrobot.eventbus.EventBus

class LoginRepository private constructor() {
    /**
     * isPwd picks the request: true sends params through LoginByPwdRequest, false through
     * LoginByCodeRequest, with the map passed on unchanged.
     */
    fun login(isPwd: Boolean, params: Map<String, String>): Detailing<User> {
        return if (isPwd) {
            LoginByPwdRequest().requestLogin(params)
        } else {
            LoginByCodeRequest().requestLogin(params)
        }
    }

    fun userInfo(userId: Int): Detailing<MinePageUserInfo> {
        return UserInfoRequest().requestUserInfo(userId)
    }

    fun wxLogin(paramsMap: Map<String, String>): Detailing<User> {
        return LoginByWXRequest().requestLogin(paramsMap)
    }

    fun sendSms(paramsMap: Map<String, String>): Detailing<Result> {
        return SendSmsRequest().requestSendSms(paramsMap)
    }

    fun bindPhone(paramsMap: Map<String, Any?>): Detailing<User> {
        // Null entries are dropped before the cast, so {"phone" to "p", "openId" to null} reaches
        // the request as {"phone" to "p"}.
        return BindPhoneRequest().requestBind(paramsMap.filterValues { it != null } as Map<String, Any>)
    }

    fun setPwd(userId: Int, password: String): Detailing<Result> {
        // Only the MD5 hex string of the password goes into the request map, never the plain text.
        return SetPwdRequest().requestSetPwd(mapOf("userId" to userId, "password" to EncryptUtils.encryptMD5ToString(password)))
    }

    fun cacheUser(user: User) {
        // The cache write comes before the event, so a subscriber that reads "user_info" when the
        // event arrives sees the new user.
        runOnIoThread {
            CacheDoubleUtils.getInstance().put("user_info", user)
            EventBus.getDefault().post(UserInfoChangeEvent(user))
        }
    }

    companion object {
        @Volatile
        private var instance: LoginRepository? = null

        fun getInstance(): LoginRepository {
            // With double-checked locking, the second null check inside the lock stops two racing
            // first callers from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: LoginRepository().also { instance = it }
            }
        }
    }
}
