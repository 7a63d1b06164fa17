/*
 * Validates an entered phone number and SMS code on the screen and passes them to
 * BindPhoneViewModel. After that, the screen reacts only through LiveData observers. A delivered
 * code result starts the view model's countdown, whose text drives the send button. A bind result
 * is written to the cache before the screen closes.
 */
package com.bratatro.citygroup.module.mine.bindphone

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.utils.EditTextUtil
import com.github.carecluse.superutil.RegexUtils
import com.github.carecluse.superutil.ToastUtils
import kotlinx.android.synthetic.main.act_bind_phone.*

class BindPhoneAct : BaseActivity() {
    // Scoped to this activity, so the same instance and its running countdown survive a
    // configuration change.
    private val viewModel: BindPhoneViewModel by lazy {
        ViewModelProviders.of(this).get(BindPhoneViewModel::class.java)
    }

    override fun initView() {
        setContentView(R.layout.act_bind_phone)
        initToolbar("绑定手机号")
    }

    override fun initAction() {
        btn_confirm.setOnClickListener {
            if (isValid()) {
                viewModel.requestBind(et_phone.text.toString(), et_code.text.toString())
            }
        }

        btn_send_sms.setOnClickListener {
            if (isPhoneValid()) {
                viewModel.requestVerifyCode(et_phone.text.toString())
            }
        }

        requestListeners()
    }

    private fun requestListeners() {
        viewModel.countDownLiveData.observe(this, Observer {
            btn_send_sms.text = it
            // Only the idle send_verify_code label enables the button, so every countdown tick
            // keeps it disabled.
            btn_send_sms.isEnabled = it == getString(R.string.send_verify_code)
        })

        // Any delivered verification result starts the countdown; its content is not inspected
        // here.
        viewModel.verifyCode.observe(this, Observer {
            viewModel.codeCountDown()
        })

        viewModel.verifyCodeStatus.observe(this, Observer {
            NetworkError.statusWithProgress(this, it)
        })

        viewModel.bindStatus.observe(this, Observer {
            NetworkError.statusWithProgress(this, it)
        })

        // The toast and finish happen even when the emitted user is null; only a non-null user
        // updates the cache first.
        viewModel.bind.observe(this, Observer {
            it?.run {
                viewModel.updateCache(this)
            }
            ToastUtils.showShortToast("设置并登录成功，下次打开App时将自动登录")
            finish()
        })
    }

    private fun isPhoneValid(): Boolean {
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

    // Phone checks run first, so the code field's error appears only once the phone passes.
    private fun isValid(): Boolean {
        if (!isPhoneValid()) {
            return false
        }

        if (et_code.text.isNullOrBlank()) {
            EditTextUtil.setError(et_code, "请输入验证码！")
            return false
        }

        return true
    }
}
