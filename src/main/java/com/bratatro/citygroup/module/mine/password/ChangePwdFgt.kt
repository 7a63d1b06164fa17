/*
 * Runs the change-password screen. It reads the cached user once, asks for a verify code sent to
 * that user's phone, and then submits the new password with the code. initView sets up the two
 * buttons and calls requestListeners, which observes the view model's LiveData. The countdown text
 * drives the send button, the status values show progress or errors, and a successful change shows
 * a toast and leaves the page.
 */
package com.bratatro.citygroup.module.mine.password

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.utils.EditTextUtil
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.ToastUtils
import kotlinx.android.synthetic.main.fgt_change_pwd.view.*

class ChangePwdFgt : BaseFragment() {

    // Scoped to this fragment, so a page opened again starts afresh and gets no earlier result.
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(ChangePwdViewModel::class.java)
    }
    // Read from the "user_info" cache entry on first access and kept after that; if nothing is
    // cached it stays null and neither button sends a request.
    private val user: User? by lazy {
        CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fgt_change_pwd, container, false)
    }

    override fun initView(view: View) {
        initToolbar("修改密码")
        requestListeners(view)
        view.findViewById<Button>(R.id.btn_send_sms).setOnClickListener {
            // Nothing happens when there is no user or the phone is blank, so the countdown never
            // starts in that case.
            if (user != null && !user?.phone.isNullOrBlank()) {
                user?.phone?.let {
                    viewModel.requestVerifyCode(it)
                }
            }
        }

        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // isValid runs before the user check, so an empty field shows its error even when no
            // user is cached.
            if (isValid(view) && user != null) {
                viewModel.changePwd(
                    user!!.userId!!,
                    view.et_pwd.text.toString(),
                    view.et_code.text.toString()
                )
            }
        }
    }

    private fun isValid(view: View): Boolean {
        // The code field is checked before the password, and the method returns at the first empty
        // field, so only one error is shown at a time.
        if (TextUtils.isEmpty(view.et_code.text.toString())) {
            EditTextUtil.setError(view.et_code, "请输入验证码")
            return false
        }
        if (TextUtils.isEmpty(view.et_pwd.text.toString())) {
            EditTextUtil.setError(view.et_pwd, "请输入新密码")
            return false
        }
        return true
    }

    /**
     * 监听观察数据变化
     */
    private fun requestListeners(view: View) {
        viewModel.countDownLiveData.observe(this, Observer {
            view.btn_send_sms?.text = it
            // The button is enabled only while its text equals send_verify_code; every countdown
            // tick shows a number instead, which keeps the button disabled until the countdown
            // ends.
            view.btn_send_sms?.isEnabled = it == getString(R.string.send_verify_code)
        })
        // Each verify-code result starts the countdown from 60, unless it is already running.
        viewModel.verifyCode.observe(this, Observer {
            viewModel.codeCountDown()
        })
        viewModel.verifyCodeStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        viewModel.changePwdStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })
        // Fires only when a change result arrives with data; failures come through changePwdStatus
        // instead.
        viewModel.changePwd.observe(this, Observer {
            ToastUtils.showShortToast("修改成功")
            _mActivity.onBackPressed()
        })
    }

    companion object {
        @JvmStatic
        fun newInstance() = ChangePwdFgt()
    }
}
