/*
 * A screen that edits the user's nickname. Input is checked locally and then sent through
 * UserInfoViewModel. When a result arrives, the screen updates the locally stored user, returns
 * the nickname to the previous fragment and closes. Network progress and errors are shown from the
 * view model's networkState. A UserInfoChangeEvent refills the text field.
 */
package com.bratatro.citygroup.module.mine.userinfo

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.request.NetworkError
import com.github.carecluse.superutil.ToastUtils

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangeNicknameFragment : BaseFragment() {

    private val viewModel by lazy {
        // The factory ignores modelClass and always builds UserInfoViewModel, so the unchecked
        // cast matches only because get asks for that class. Being lazy, the model is first
        // created in initView.
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {

            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return UserInfoViewModel(
                    MineRepository.getInstance(),
                    BaseApplication.getInstance()
                ) as T
            }
        }).get(UserInfoViewModel::class.java)
    }

    companion object {

        @JvmStatic
        fun newInstance(): ChangeNicknameFragment {
            return ChangeNicknameFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fgt_change_nickname, container, false)
    }

    override fun initView(view: View) {
        registerEvent()
        initToolbar("修改昵称")
        view.findViewById<Button>(R.id.bt_save).setOnClickListener {
            // Under 4 characters once trimmed, no request is sent.
            if (view.findViewById<AppCompatEditText>(R.id.et_nickname).text.toString().trim().length < 4) {
                ToastUtils.showShortToast("昵称过短")
                return@setOnClickListener
            }
            // The same trimmed text that passed the length check is what gets sent.
            viewModel.changeNickname(view.findViewById<AppCompatEditText>(R.id.et_nickname).text.toString().trim())
        }
        // On success, store the new nickname locally and hand it back to the caller
        viewModel.resultData.observe(this, Observer { result ->
            val user = viewModel.mineRepository.getUser()
            // Without a stored user, the local update is skipped but the caller still receives the
            // nickname and the screen closes.
            if (user != null) {
                user.nickName = view.findViewById<AppCompatEditText>(R.id.et_nickname).text.toString().trim()
                viewModel.mineRepository.updateUser(user)
            }
            setFragmentResult(Activity.RESULT_OK, Bundle().apply {
                // The caller gets the trimmed text, as the stored user does.
                this.putString("nickname", view.findViewById<AppCompatEditText>(R.id.et_nickname).text.toString().trim())
            })
            // The result is set before pop so the previous fragment receives it.
            pop()
        })
        viewModel.networkState.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })
    }

    /**
     * This runs on the main thread because setText must touch the view from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoChange(userInfoChangeEvent: UserInfoChangeEvent) {
        // After the view is destroyed, view is null and the event is ignored.
        view?.findViewById<AppCompatEditText>(R.id.et_nickname)?.apply {
            setText(userInfoChangeEvent.user?.nickName ?: "")
        }
    }
}
