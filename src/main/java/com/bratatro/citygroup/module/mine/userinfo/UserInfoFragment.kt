/*
 * Shows the signed-in user's avatar, nickname, masked phone number and password state, and lets
 * the user edit them or log out. The screen is first drawn from the cached "user_info" parcel and
 * redrawn whenever a UserInfoChangeEvent arrives. Changing the avatar runs in steps: a permission
 * request, the Matisse picker, onActivityResult, Luban compression on an IO thread, then
 * viewModel.requestUpload. After that, the imgUrl observer calls changeAvatar with the first URL,
 * and the resultData observer writes that URL into the repository's user. Logging out goes from
 * viewModel.loginOut to the exitLogin observer and then to loginOut.
 */
package com.bratatro.citygroup.module.mine.userinfo

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.base.BaseFragment
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.bratatro.citygroup.module.mine.about.SettingFragment
import com.bratatro.citygroup.module.mine.password.ChangePwdFgt
import com.bratatro.citygroup.module.mine.password.SetPwdAct
import com.bratatro.citygroup.repository.MineRepository
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.bratatro.citygroup.utilitie.glide.GlideEngine
import com.github.carecluse.superutil.CacheDoubleUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import top.zibin.luban.Luban

class UserInfoFragment : BaseFragment() {

    companion object {
        /**
         * Request code passed to startForResult for the nickname page and matched in
         * onFragmentResult; only the companion can reassign it.
         */
        var CHANGE_NICKNAME = 10
            private set
        /**
         * Request code handed to Matisse.forResult and matched in onActivityResult to pick out
         * picker results.
         */
        var REQUEST_CODE_CHOOSE_PIC = 20
            private set

        @JvmStatic
        fun newInstance(): UserInfoFragment = UserInfoFragment()
    }

    /**
     * Built on first use. The factory creates a UserInfoViewModel from the repository singleton
     * and the application, and ViewModelProviders calls it only when this fragment's store holds
     * no instance yet.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return UserInfoViewModel(MineRepository.getInstance(), BaseApplication.getInstance()) as T
            }
        }).get(UserInfoViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fgt_user_info, container, false)

    @SuppressLint("CheckResult")
    override fun initView(view: View) {
        initToolbar("个人信息管理")
        registerEvent()
        view.findViewById<LinearLayout>(R.id.ll_nickname).setOnClickListener {
            startForResult(ChangeNicknameFragment.newInstance(), CHANGE_NICKNAME)
        }
        view.findViewById<LinearLayout>(R.id.ll_out_login).setOnClickListener { viewModel.loginOut() }
        view.findViewById<LinearLayout>(R.id.ll_about_us).setOnClickListener { startFragment(SettingFragment()) }

        // Runs once the avatar change is confirmed. It copies the first uploaded URL (or "" when
        // imgUrl is null) into the repository's user; nothing is stored if getUser returns null.
        viewModel.resultData.observe(this, Observer {
            viewModel.mineRepository.getUser() ?.let {
                it.avatar = viewModel.imgUrl.value ?.get(0) ?: ""
                viewModel.mineRepository.updateUser(it)
            }

        })
        // A new list of uploaded URLs sends its first entry to changeAvatar, and "" if the list is
        // null; resultData is expected to follow.
        viewModel.imgUrl.observe(this, Observer { viewModel.changeAvatar(it ?.get(0) ?: "") })
        // The networkState, imgUrlStatus and exitLoginStatus observers all pass their state to
        // statusWithProgress, which shows the progress or error UI for the upload, avatar and
        // logout calls.
        viewModel.networkState.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })
        viewModel.imgUrlStatus.observe(this, Observer {
            NetworkError.statusWithProgress(_mActivity, it)
        })

        viewModel.exitLogin.observe(this, Observer { loginOut() })
        viewModel.exitLoginStatus.observe(this, Observer { NetworkError.statusWithProgress(_mActivity, it) })
        view.findViewById<ImageView>(R.id.iv_user_icon).setOnClickListener {
            // Passing 1 lets the picker return at most one image, so only one path reaches
            // uploadImages.
            requestPermission(1)
        }
        // Initial render from the cached user. If nothing is cached, refreshUserUI pops this
        // fragment.
        refreshUserUI(CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR))
    }


    private fun loginOut() {
        // Clearing the stored login data posts a null user, and onUserInfoChange closes the page.
        NetworkError.cleanData(_mActivity.applicationContext)
    }


    /**
     * Fills every field from one User. A null user means the session ended, so the page closes
     * instead.
     */
    private fun refreshUserUI(user: User?) {
        if (user == null) {
            pop()
            return
        }
        // The view is null after onDestroyView, and an event arriving then updates nothing.
        view?.let {
            GlideApp.with(it)
                .load(user.avatar)
                .avatarOptions()
                .into(it.findViewById(R.id.iv_user_icon))
            it.findViewById<TextView>(R.id.tv_nickname).text = user.nickName ?: "去设置"
            if (TextUtils.isEmpty(user.phone)) {
                it.findViewById<TextView>(R.id.tv_link_phone).text = "去设置"
                it.findViewById<ImageView>(R.id.iv_phone_right).visibility = View.VISIBLE
            } else {
                // Masks the middle four of eleven digits, for example "13812345678" becomes
                // "138****5678". A number with no run of eleven digits is shown unchanged.
                it.findViewById<TextView>(R.id.tv_link_phone).text =
                    user.phone!!.replace("(\\d{3})\\d{4}(\\d{4})".toRegex(), "$1****$2")
                it.findViewById<ImageView>(R.id.iv_phone_right).visibility = View.INVISIBLE
            }
            it.findViewById<TextView>(R.id.tv_set_password).text =
                if (TextUtils.isEmpty(user.password)) "去设置" else "去修改"

            // The listener is set again on each refresh and captures that user. The choice between
            // SetPwdAct and ChangePwdFgt therefore follows the latest password state.
            it.findViewById<LinearLayout>(R.id.ll_set_password).setOnClickListener {
                if (TextUtils.isEmpty(user.password))
                    startActivity(Intent(_mActivity, SetPwdAct::class.java))
                else
                    startFragment(ChangePwdFgt.newInstance())
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only a confirmed result with extras is used. The "nickname" value updates just the
        // label; the repository is not touched here.
        if (requestCode == CHANGE_NICKNAME && resultCode == Activity.RESULT_OK && data != null) {
            val nickname = data.getString("nickname")
            view?.findViewById<TextView>(R.id.tv_nickname) ?.text = nickname ?: ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHOOSE_PIC && resultCode == Activity.RESULT_OK && data != null) {
            // Matisse returns file paths. An empty list means nothing was chosen, so no upload
            // starts.
            if (Matisse.obtainPathResult(data).isNotEmpty()) {
                uploadImages(Matisse.obtainPathResult(data))
            }
        }
    }

    /**
     * Asks for storage and camera permissions together. When a rationale is needed, the dialog
     * must call execute or cancel to continue. Granting opens the picker. A permanent denial
     * offers the system settings page, and onComeback is empty, so returning from it does not
     * retry. An ordinary denial does nothing.
     */
    private fun requestPermission(maxSelect: Int) {
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.STORAGE, Permission.Group.CAMERA)
            .rationale { context, permissions, executor ->
                // 这里使用一个Dialog询问用户是否继续授权。
                val permissionNames = Permission.transformText(context, permissions)
                val message = context.getString(R.string.message_permission_rationale, TextUtils.join("\n", permissionNames))
                AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.title_dialog)
                    .setMessage(message)
                    .setPositiveButton(R.string.resume) { dialog, which ->
                        // 如果用户继续：必须调用executor.execute()
                        executor.execute()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, which ->
                        // 如果用户中断：必须调用executor.cancel()
                        executor.cancel()
                    }
                    .show()
            }
            // 用户给权限了
            .onGranted { takePhoto(maxSelect) }
            // 用户拒绝权限，包括不再显示权限弹窗也在此列。
            .onDenied { permissions ->
                if (AndPermission.hasAlwaysDeniedPermission(_mActivity, permissions)) {
                    val permissionNames = Permission.transformText(_mActivity, permissions)
                    val message = getString(R.string.message_permission_rationale, TextUtils.join("\n", permissionNames))
                    AlertDialog.Builder(_mActivity)
                        .setCancelable(false)
                        .setTitle(R.string.title_dialog)
                        .setMessage(message)
                        .setPositiveButton(R.string.resume) { dialog, which ->
                            AndPermission.with(this).runtime().setting().onComeback { }.start()
                        }
                        .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                        .show()
                }
            }
            .start()
    }

    private fun takePhoto(maxSelect: Int) {
        // Images only, with in-picker camera capture. The CaptureStrategy's false flag keeps
        // captured photos out of public storage, and they are shared through the given
        // FileProvider authority. Selections return to onActivityResult under
        // REQUEST_CODE_CHOOSE_PIC.
        Matisse.from(this)
            .choose(MimeType.ofImage())
            .showSingleMediaType(true)
            .capture(true)
            .maxSelectable(maxSelect)
            .thumbnailScale(0.85f)
            .captureStrategy(CaptureStrategy(false, "com.bratatro.citygroup.business.fileProvider"))
            .theme(R.style.MatisseStyle)
            .imageEngine(GlideEngine())
            .forResult(REQUEST_CODE_CHOOSE_PIC)
    }

    @SuppressLint("CheckResult")
    private fun uploadImages(imgList: List<String>) {
        (_mActivity as BaseActivity).showProgress("正在处理图片...")

        // Paths are URI-decoded before compression, for example "%20" becomes a space, so Luban
        // opens the real file names.
        val list = ArrayList<String>().apply {
            imgList.forEach {
                this.add(Uri.decode(it))
            }
        }
        // Compression blocks, so it runs on the IO thread; the progress dialog is closed and the
        // upload started (or the failure shown) back on the main thread.
        Observable.just(list)
            .subscribeOn(Schedulers.io())
            .map { paths ->
                Luban.with(_mActivity).load(paths).get()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list: List<File> ->
                (_mActivity as BaseActivity).dismissProgress()
                // Hands the compressed files to the view model; the uploaded URLs later come back
                // through imgUrl.
                viewModel.requestUpload(list)
            }, {
                (_mActivity as BaseActivity).dismissProgress()
                // A compression failure is reported the same way as a network error, and no upload
                // is attempted.
                NetworkError.error(_mActivity, it)
            })
    }

    /**
     * Delivered on the main thread because refreshUserUI touches views. A null user in the event
     * closes the page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoChange(event: UserInfoChangeEvent) = refreshUserUI(event.user)

}
