/*
 * Runs the login screen, which offers SMS verify-code login, password login and WeChat login
 * through Umeng. Clicks check the inputs and pass requests to LoginViewModel. Observers on its
 * LiveData then show request progress, cache the user and register a push alias. They may also
 * open the set-password or bind-phone screen, and always finish this activity. One input, et_code,
 * holds either the code or the password; switchLogin reconfigures it and swaps the other mode's
 * text through its tag. initView must set the layout before initAction binds listeners to its
 * views.
 */
package com.bratatro.citygroup.module.mine.login

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.SimpleTitleWebActivity
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.module.mine.bindphone.BindPhoneAct
import com.bratatro.citygroup.module.mine.password.SetPwdAct
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.utils.EditTextUtil
import com.elvishew.xlog.XLog
import com.github.carecluse.superutil.CacheMemoryUtils
import com.github.carecluse.superutil.RegexUtils
import com.github.carecluse.superutil.ToastUtils
import com.umeng.message.PushAgent
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.act_login.*

class LoginActivity : BaseActivity(), View.OnClickListener {
    // Starts false, so the screen opens in verify-code mode, matching the title set in initView.
    // Only the tv_switch_login click flips it, and switchLogin must run after each flip to keep
    // the views in step.
    private var isPwdLogin = false
    // Created on first access, which happens in requestListeners, and scoped to this activity so
    // its LiveData survives configuration changes.
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(LoginViewModel::class.java)
    }


    override fun initView() {
        setContentView(R.layout.act_login)
        initToolbar(getString(R.string.login_with_verify_code))
    }

    override fun initAction() {
        btn_send_sms.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        tv_switch_login.setOnClickListener(this)
        tv_agreement.setOnClickListener(this)
        tv_wechat_login.setOnClickListener(this)
        // Returning true consumes the long press on the title, so no other long-click handling
        // runs.
        toolbar?.findViewById<TextView>(R.id.tv_title)?.setOnLongClickListener {
            true
        }
        // Observers are registered once here; each callback below runs only while the activity is
        // at least started.
        requestListeners()
    }

    private fun requestListeners() {
        viewModel.countDownLiveData.observe(this, Observer {
            btn_send_sms.text = it
            // The button is enabled only when the emitted text equals the send-code label. Any
            // other text, such as a countdown value, keeps it disabled so the code cannot be
            // re-sent mid-countdown.
            btn_send_sms.isEnabled = it == getString(R.string.send_verify_code)
        })
        // Each delivered verify-code result starts the countdown, unless it is already running.
        viewModel.verifyCode.observe(this, Observer {
            viewModel.codeCountDown()
        })
        viewModel.verifyCodeStatus.observe(this, Observer {
            NetworkError.statusWithProgress(this, it)
        })
        viewModel.loginStatus.observe(this, Observer {
            NetworkError.statusWithProgress(this, it)
        })
        viewModel.login.observe(this, Observer {
            saveCache(it)
            // Only verify-code logins can lead to SetPwdAct, and only when the user is null or has
            // a blank password; password logins never do. NO_HISTORY keeps that screen out of the
            // back stack once the user leaves it.
            if (!isPwdLogin && (it == null || it.password.isNullOrBlank())) {
                Intent(this, SetPwdAct::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                }.run {
                    startActivity(this)
                }
            }
            // Runs for every delivered login result, including null, so this screen always closes
            // after a login response.
            finish()

        })
        viewModel.wxLoginStatus.observe(this, Observer {
            NetworkError.statusWithProgress(this, it)
        })
        viewModel.wxLogin.observe(this, Observer {
            saveCache(it)
            // A WeChat login with a null user or a blank phone is sent to BindPhoneAct before this
            // screen closes.
            if (it == null || it.phone.isNullOrBlank()) {
                Intent(this, BindPhoneAct::class.java).run {
                    startActivity(this)
                }
            }
            finish()
        })
        viewModel.agreementStatus.observe(this, Observer {
            NetworkError.statusWithProgress(this, it)
        })
        viewModel.agreement.observe(this, Observer {
            // A null agreement is ignored. The title extra is added only when non-null, while
            // content is always put, even if null.
            it?.run {
                Intent(this@LoginActivity, SimpleTitleWebActivity::class.java).let { intent ->
                    title?.let { title -> intent.putExtra("title", title) }
                    intent.putExtra("content", content)
                    startActivity(intent)
                }
            }
        })
    }

    // Does nothing for a null user. Otherwise it caches the user through the view model and
    // registers the push token as an Umeng alias of type GROUP_UID, but only when the token is
    // non-null and not blank; the callback just logs the outcome.
    private fun saveCache(loginUser: User?) {
        loginUser?.let { user ->
            viewModel.cacheUser(user)
            user.pushToken?.run {
                if (!isBlank()) {
                    PushAgent.getInstance(BaseApplication.getInstance())
                        .addAlias(
                            user.pushToken,
                            "GROUP_UID"
                        ) { isSuccess, message ->
                            if (isSuccess)
                                XLog.d("umeng push register alias success,pushToken->${user.pushToken}")
                            else
                                XLog.e("umeng push register alias fail,error->$message")
                        }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_send_sms -> {
                if (!isPhoneValid()) {
                    return
                }
                val phone = et_phone.text.toString()
                viewModel.requestVerifyCode(phone)
            }
            R.id.btn_login -> {
                if (!isValid()) {
                    return
                }
                val phone = et_phone.text.toString()
                // Exactly one of pwd and code is non-null, and both come from et_code. For
                // example, in password mode with "abc123" typed, the call becomes
                // requestLogin(phone, "abc123", null).
                val pwd = if (isPwdLogin) et_code.text.toString() else null
                val code = if (!isPwdLogin) et_code.text.toString() else null
                viewModel.requestLogin(phone, pwd, code)
            }
            R.id.tv_switch_login -> {
                isPwdLogin = !isPwdLogin
                switchLogin()
            }

            R.id.tv_agreement -> {
                // The agreement content arrives later through the agreement observer, which opens
                // it in SimpleTitleWebActivity.
                viewModel.requestAgreement(7)
            }
            R.id.tv_wechat_login -> {
                wechatLogin()
            }
        }
    }

    private fun wechatLogin() {
        val actUmAuth = UMShareAPI.get(this)
        // Clears any earlier WeChat authorization before fetching user info; its callbacks do
        // nothing beyond a debug log.
        actUmAuth.deleteOauth(this, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {
                XLog.d("删除授权失败")
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {

            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, throwable: Throwable?) {

            }

            override fun onStart(platform: SHARE_MEDIA?) {

            }


        })
        val config = UMShareConfig()
        // Makes getPlatformInfo go through authorization when it fetches the user info.
        config.isNeedAuthOnGetUserInfo(true)
        actUmAuth.setShareConfig(config)
        actUmAuth.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            /**
             *授权开始的回调
             */
            override fun onStart(platform: SHARE_MEDIA?) {

            }

            /**
             *授权回调
             */
            override fun onComplete(
                platform: SHARE_MEDIA?,
                action: Int,
                userInfo: MutableMap<String, String>?
            ) {
                // No WeChat login request is sent when the returned map or its openid is missing.
                userInfo?.get("openid")?.let { openId ->
                    viewModel.requestWxLogin(openId)
                }
                // Runs whether or not an openid was found, so the "wx_info" entry may be stored as
                // null.
                CacheMemoryUtils.getInstance().put("wx_info", userInfo)
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                ToastUtils.showShortToast("取消授权")
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, throwable: Throwable?) {
                // Messages containing "2008" get the not-installed toast. Any other error shows
                // its own message, and a null message shows nothing.
                if (throwable?.message?.contains("2008") == true) {
                    ToastUtils.showShortToast("您没有安装微信")
                } else {
                    throwable?.message?.run {
                        ToastUtils.showShortToast(this)
                    }
                }
            }

        })
    }

    private fun switchLogin() {
        toolbar?.findViewById<TextView>(R.id.tv_title)?.text = getString(
            if (isPwdLogin) R.string.login_with_pwd else R.string.login_with_verify_code
        )
        tv_switch_login.text =
            getString(if (!isPwdLogin) R.string.login_with_pwd else R.string.login_with_verify_code)
        tv_code.text = getString(if (isPwdLogin) R.string.login_pwd else R.string.verify_code)
        btn_send_sms.visibility = if (isPwdLogin) View.GONE else View.VISIBLE
        tv_login_tip.visibility = if (!isPwdLogin) View.VISIBLE else View.GONE
        // Keep the current mode's text so it can be stashed in the tag after the field is reset.
        val text = et_code.text
        et_code.transformationMethod =
            if (isPwdLogin) PasswordTransformationMethod() else HideReturnsTransformationMethod()
        et_code.inputType =
            if (isPwdLogin) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_NUMBER
        // Replaces all filters: at most 16 characters for a password, 4 for a code.
        et_code.filters = arrayOf(InputFilter.LengthFilter(if (isPwdLogin) 16 else 4))
        et_code.hint = getString(if (isPwdLogin) R.string.hint_pwd else R.string.hint_verify_code)
        // The tag holds the text last typed in the other mode; on the first switch it is null, so
        // the field starts empty. For example, typing "1234" and switching shows an empty password
        // field with "1234" stashed. Typing "pw" and switching back restores "1234" and stashes
        // "pw".
        val stashedText = if (et_code.tag == null) {
            Editable.Factory.getInstance().newEditable("")
        } else {
            et_code.tag as Editable
        }
        et_code.setText(stashedText)
        et_code.tag = text
    }

    private fun isPhoneValid(): Boolean {
        // A blank phone fails first; otherwise it must pass RegexUtils' simple mobile-number
        // check. Each failure marks et_phone with an error.
        if (et_phone.text.isNullOrBlank()) {
            EditTextUtil.setError(et_phone, "请输入手机号！")
            return false
        }
        if (!RegexUtils.isMobileSimple(et_phone.text)) {
            EditTextUtil.setError(et_phone, "手机号格式错误！")
            return false
        }
        return true
    }

    // Requires a valid phone, then a non-blank et_code; the error text names a password or a code
    // according to the current mode.
    private fun isValid(): Boolean {
        if (!isPhoneValid()) {
            return false
        }
        if (et_code.text.isNullOrBlank()) {
            EditTextUtil.setError(et_code, "请输入${if (isPwdLogin) "密码！" else "验证码！"}")
            return false
        }
        return true
    }

    override fun onDestroy() {
        // Releases the Umeng share API before the base class tears down the activity.
        UMShareAPI.get(this).release()
        super.onDestroy()
    }


}
