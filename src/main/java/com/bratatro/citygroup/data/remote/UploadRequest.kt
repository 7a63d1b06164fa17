/*
 * Uploads a list of files as multipart parts through CommonService and publishes the returned list
 * of URL strings, with a separate LiveData for the loading state. The last file list and type are
 * kept so that the shared detailing block can send them again. Every call returns that same
 * object.
 */
package com.bratatro.citygroup.data.remote

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.bratatro.citygroup.api.CommonService
import com.bratatro.citygroup.repository.Detailing
import com.bratatro.citygroup.repository.NetworkState
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * 上传文件
 */
class UploadRequest {

    private var files: List<File>? = null

    private val fileUrl = MutableLiveData<List<String>>()

    /**
     * Replaced on each upload, so the retry block sends with whichever type was used last.
     */
    private var fileType = FILE_TYPE_IMAGE

    private val networkState = MutableLiveData<NetworkState>()

    var detailing = Detailing(fileUrl, networkState) {
        files?.apply { requestUpload(fileType, this) }
    }

    companion object {
        const val FILE_TYPE_IMAGE = "image"
        const val FILE_TYPE_VIDEO = "video"
    }

    @SuppressLint("CheckResult")
    fun requestUpload(fileType: String, files: List<File>): Detailing<List<String>> {
        this.files = files
        this.fileType = fileType
        val parts = ArrayList<MultipartBody.Part>()
        // Each file becomes one part under the field name fileType. For example, two images give
        // two parts, both named "image", each carrying its own file name. An empty list gives no
        // parts, yet the request is still sent.
        for (i in files.indices) {
            parts.add(
                    MultipartBody.Part.createFormData(fileType, files[i].name,
                            RequestBody.create(MediaType.parse("multipart/form-data"), files[i]))
            )
        }
        networkState.postValue(NetworkState.LOADING)
        val service = RetrofitManager.getRetrofit().create(CommonService::class.java)
        service.uploadFile(parts).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe( Consumer {
                    networkState.postValue(NetworkState.LOADED)
                    fileUrl.postValue(it)
                }, Consumer {
                    networkState.postValue(NetworkState.error(it))
                })

        return detailing
    }
}
