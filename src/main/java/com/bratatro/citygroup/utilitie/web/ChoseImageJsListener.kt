/*
 * Lets a web page ask the app to pick and upload images, then returns the uploaded URLs to a page
 * callback. A "selectImage" event is stored, storage and camera permissions are requested, and the
 * Matisse picker opens with request code 100. The host activity must forward its result to
 * onActivityResult. Picked paths are compressed with Luban off the main thread and sent as one
 * multipart request. The returned URLs reach the stored event's callback through the shared
 * instance. Only the latest event is kept, so one selection is served at a time.
 */
package com.bratatro.citygroup.utilitie.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.SparseArray

import com.bratatro.citygroup.R
import com.bratatro.citygroup.api.CommonService
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.utilitie.glide.GlideEngine
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import com.bratatro.citygroup.utilitie.utils.ClassUtil
import com.github.carecluse.superutil.JsonUtils
import com.github.carecluse.superutil.ToastUtils
import com.just.agentweb.AgentWeb
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import top.zibin.luban.Luban

class ChoseImageJsListener : LeJavaScriptListener {

    companion object {
        val SELF_LISTENER_TYPE = "selectImage"
        val REQUEST_CODE_CHOOSE_PIC = 100

        val instance: ChoseImageJsListener by lazy { ChoseImageJsListener() }
    }

    /**
     * Listeners keyed by the AgentWeb's hashCode. A second registration for the same key replaces
     * the first, and a null listener is not stored.
     */
    private val mTypeListenerMap: SparseArray<LeJavaScriptListener> = SparseArray<LeJavaScriptListener>()
    /**
     * Latest selectImage event with its web view, read later by uploadImageSuccess to find the
     * callback. A newer event replaces it.
     */
    private var selectWebPageEvent: WebPageEvent? = null

     fun setJsListener(webView: AgentWeb, listener: LeJavaScriptListener?) {
        if (listener != null) {
            mTypeListenerMap.put(webView.hashCode(), listener)
        }
    }

     fun unRegisterListener(webView: AgentWeb) {
        mTypeListenerMap.remove(webView.hashCode())
    }

    override fun onWebPageEvent(
        webView: AgentWeb,
        type: String,
        data: WebPageEvent
    ): String {
        // Any other type is ignored and still gets an empty string back.
        if (SELF_LISTENER_TYPE == type) {
            data.webView = webView
            selectWebPageEvent = data
            if (!TextUtils.isEmpty(data.params)) {
                val jsonObject = JsonUtils.parseObject(data.params)
                // Reads the private mActivity field of the AgentWeb by reflection. It must hold a
                // Context, and choosePhoto later casts that context to Activity.
                val context: Context = ClassUtil.getPrivateParameter(webView, "mActivity") as Context
                // A null result here falls back to a limit of one image.
                val count = jsonObject?.getInteger("count")
                requestPermission(context, count ?: 1)
            } else {
                val context: Context = ClassUtil.getPrivateParameter(webView, "mActivity") as Context
                requestPermission(context, 1)
            }
        }

        return ""
    }

    fun onActivityResult(
        activity: BaseActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Cancelled picks and other request codes are ignored, and an empty selection starts no
        // upload.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_PIC) {
            val photoList = Matisse.obtainPathResult(data)
            if (photoList.isNotEmpty()) {
                UploadImageTools(activity, photoList).submitIdle()
            }
        }
    }

    /**
     * Created once per picker result, so each upload keeps its own compressed files and returned
     * URLs.
     */
    private class UploadImageTools constructor(val activity: BaseActivity, var photoList: MutableList<String>) {
        var uploadIndex = 0
        val urlList = mutableListOf<String>()
        val fileList = mutableListOf<File>()

        @SuppressLint("CheckResult")
        fun submitIdle() {
            activity.showProgress("正在处理图片...")
            // The whole path list is emitted once and compressed synchronously on an io thread.
            // The files are appended to fileList on the main thread and then uploaded together. A
            // compression error hides the progress and is reported.
            Observable.just(photoList)
                .subscribeOn(Schedulers.io())
                .map {
                    return@map Luban.with(activity).load(it).get()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { files: MutableList<File> -> fileList.addAll(files) }
                .subscribe({ uploadImage(fileList) }, {
                    activity.dismissProgress()
                    NetworkError.error(activity, it)
                })
        }

        @SuppressLint("CheckResult")
        private fun uploadImage(files: List<File>) {
            val partList = mutableListOf<MultipartBody.Part>()
            // Each file becomes one part under the form name image, so all pictures travel in a
            // single request.
            files.forEachIndexed { index, _ ->
                partList.add(
                    MultipartBody.Part.createFormData(
                        "image",
                        files[index].name,
                        RequestBody.create(MediaType.parse("multipart/form-data"), files[index])
                    )
                )
            }
            RetrofitManager.retrofit.create(CommonService::class.java)
                .uploadFile(partList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A null body leaves urlList empty, and uploadImageSuccess then skips the
                        // page callback.
                        it?.let {
                            urlList.addAll(it)
                        }
                        activity.showProgress("上传图片完成")
                        // Goes through the shared instance because only it holds the event that
                        // started this selection.
                        instance.uploadImageSuccess(urlList)
                        activity.dismissProgress()

                    }, {
                        activity.dismissProgress()
                        NetworkError.error(activity, it)
                    }
                )
        }
    }

    /**
     * Granting both groups opens the picker. A denial shows a toast and, if the denial is
     * permanent, a dialog leading to the app's permission settings. The rationale dialog lets the
     * user resume or cancel the request.
     */
    private fun requestPermission(context: Context, maxCount: Int) {
        AndPermission.with(context)
            .permission(Permission.Group.STORAGE, Permission.Group.CAMERA)
            .onGranted {
                choosePhoto(context, maxCount)
            }
            .onDenied { permissions ->
                ToastUtils.showShortToast("授权失败！")
                // 这些权限被用户总是拒绝。
                if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                    // 这里使用一个Dialog展示哪些权限被拒绝了，
                    // 这些权限对应的功能将无法使用。
                    val permissionNames = Permission.transformText(context, permissions)
                    val message = context.resources
                        .getString(
                            R.string.message_permission_always_failed,
                            TextUtils.join("\n", permissionNames)
                        )

                    val setting = AndPermission.permissionSetting(context)
                    AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.title_dialog)
                        .setMessage(message)
                        .setPositiveButton(R.string.setting) { _, _ -> setting.execute() }
                        .setNegativeButton(R.string.cancel) { _, _ -> setting.cancel() }
                        .create()
                        .show()
                }
            }
            .rationale { rationaleContext, permissions, executor ->
                // 这里使用一个Dialog询问用户是否继续授权。
                val permissionNames = Permission.transformText(rationaleContext, permissions)
                val message = rationaleContext.getString(
                    R.string.message_permission_rationale,
                    TextUtils.join("\n", permissionNames)
                )
                AlertDialog.Builder(rationaleContext)
                    .setCancelable(false)
                    .setTitle(R.string.title_dialog)
                    .setMessage(message)
                    .setPositiveButton(R.string.resume) { _, _ -> executor.execute() }
                    .setNegativeButton(R.string.cancel) { _, _ -> executor.cancel() }
                    .create()
                    .show()
            }
            .start()
    }

    private fun choosePhoto(context: Context, maxCount: Int) {
        // The context must be an Activity, since the result is delivered to its onActivityResult.
        // Camera capture is enabled, and its files are shared through the given FileProvider
        // authority.
        Matisse.from(context as Activity)
            .choose(MimeType.ofImage())
            .countable(true)
            .maxSelectable(maxCount)
            .thumbnailScale(0.75f)
            .capture(true)
            .captureStrategy(
                CaptureStrategy(
                    false,
                    "com.helpapp.ehu.fileProvider"
                )
            )
            .theme(R.style.MatisseStyle)
            .imageEngine(GlideEngine())
            .forResult(REQUEST_CODE_CHOOSE_PIC)
    }

    /**
     * Sends a JSON object such as {"list":["url1","url2"]} to the JavaScript function named by the
     * stored event's callback.
     */
    private fun uploadImageSuccess(urlList: MutableList<String>) {
        selectWebPageEvent?.let { event ->
            if (urlList.isNotEmpty() && event.webView != null) {
                val data = JSONObject()
                data.put("list", JSONArray(urlList))
                event.webView.jsAccessEntrace
                    .quickCallJs(event.callback, data.toString())
            }
        }
    }

}
