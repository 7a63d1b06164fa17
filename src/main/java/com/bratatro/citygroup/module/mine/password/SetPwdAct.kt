/*
 * Lets a user set a login password or skip that step. Confirm sends the typed password and the
 * current user id through SetPwdViewModel. The activity watches two streams from it: one drives
 * the progress display through NetworkError, and the other, on a result, stores an MD5 hash of the
 * typed text in the cached user and closes the screen. Skip only shows a toast and closes.
 */
package com.bratatro.citygroup.module.mine.password

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.view.View
import android.widget.Button

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.utils.EditTextUtil
import com.github.carecluse.superutil.EncryptUtils
import com.github.carecluse.superutil.ToastUtils

import kotlinx.android.synthetic.main.act_set_pwd.*

class SetPwdAct : BaseActivity(), View.OnClickListener {

    // Created lazily on first use in initAction or onClick, and scoped to this activity so it
    // survives configuration changes.
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(SetPwdViewModel::class.java)
    }

    override fun initView() {
        setContentView(R.layout.act_set_pwd)
        initToolbar("设置密码")
    }

    override fun initAction() {
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
        findViewById<Button>(R.id.btn_set_next_time).setOnClickListener(this)

        // Both observers use this activity as lifecycle owner, so they stop receiving updates once
        // it is destroyed.
        viewModel.setPwdStatus.observe(this, Observer { networkState ->
            NetworkError.statusWithProgress(this@SetPwdAct, networkState)
        })
        viewModel.setPwd.observe(this, Observer {
            // The cached user now has a password, so the profile offers to change it.
            MineRepository.getInstance().getUser()?.let {
                // The hash is taken from the field's text at the moment the result arrives, while
                // the request carried the raw text.
                it.password = EncryptUtils.encryptMD5ToString(et_pwd.text.toString())
                MineRepository.getInstance().updateUser(it)
            }
            // The toast and finish run even when no cached user exists, because only the update
            // sits inside let.
            ToastUtils.showShortToast("设置并登录成功，下次打开App时将自动登录")
            finish()
        })
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_confirm -> {
                // Empty or whitespace-only input sets an error on the field and sends nothing.
                // Other input is sent untrimmed.
                if (et_pwd.text.toString().isNotBlank()) {
                    // A user id of 0 means no user is logged in
                    val userId = MineRepository.getUserId()
                    // With no logged-in user, confirm does nothing and shows no message.
                    if (userId != 0) {
                        viewModel.setPwd(userId, et_pwd.text.toString())
                    }
                } else {
                    EditTextUtil.setError(et_pwd, "密码不能为空！")
                }
            }
            // Closes without sending any request, so the user keeps no password.
            R.id.btn_set_next_time -> {
                ToastUtils.showShortToast("登录成功")
                finish()
            }
        }
    }

}
