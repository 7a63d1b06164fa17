/*
 * Its three entry points share one pipeline. resolve builds an absolute HttpUrl, and call enqueues
 * the request and routes any failure to onError. request or download then turns a good response
 * into the callback result. OkHttp runs its callback on its own threads, so results are posted
 * through the shared mainThread handler.
 */
package com.bratatro.citygroup.utilitie.update

import android.os.Handler
import android.os.Looper

import com.alibaba.fastjson.JSON
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import com.vector.update_app.HttpManager

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The update library's HTTP client. A relative url resolves against the app's Retrofit base and
 * goes through its OkHttp client (same headers). Answers pass the app's converter, so the
 * callback gets the envelope's payload as JSON text, or the server's message on a business error.
 * Every callback runs on the main thread.
 */
class UpdateAppHttpUtil : HttpManager {

    override fun asyncGet(url: String, params: Map<String, String>, callBack: HttpManager.Callback) {
        // A bad url has already posted onError inside resolve, so this just returns. Each param
        // becomes a query parameter.
        val httpUrl = resolve(url, callBack::onError)?.newBuilder() ?: return
        params.forEach { (key, value) -> httpUrl.addQueryParameter(key, value) }
        request(Request.Builder().url(httpUrl.build()).build(), callBack)
    }

    override fun asyncPost(url: String, params: Map<String, String>, callBack: HttpManager.Callback) {
        val httpUrl = resolve(url, callBack::onError) ?: return
        // Params go out as one JSON object body, not as form fields.
        val body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), JSON.toJSONBytes(params))
        request(Request.Builder().url(httpUrl).post(body).build(), callBack)
    }

    override fun download(url: String, path: String, fileName: String, callback: HttpManager.FileCallback) {
        val httpUrl = resolve(url, callback::onError) ?: return
        // onBefore runs on the calling thread, unlike the other callbacks.
        callback.onBefore()
        call(Request.Builder().url(httpUrl).build(), callback::onError) { response ->
            val body = response.body()!!
            // contentLength is -1 when the size is unknown, and progress then stays 0.
            val total = body.contentLength()
            val file = File(path, fileName)
            file.parentFile?.mkdirs()
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var read = input.read(buffer)
                    while (read != -1) {
                        output.write(buffer, 0, read)
                        done += read
                        val progress = if (total > 0) done.toFloat() / total else 0f
                        // Posts once per buffer read. For example, 16384 of 65536 bytes gives
                        // 0.25.
                        mainThread.post { callback.onProgress(progress, total) }
                        read = input.read(buffer)
                    }
                }
            }
            // Posted after both streams are closed, so the file is complete when onResponse sees
            // it.
            mainThread.post { callback.onResponse(file) }
        }
    }

    private fun resolve(url: String, onError: (String) -> Unit): HttpUrl? {
        // An absolute url is kept as it is and a relative one is resolved against the base. The
        // result is null when it is not a valid http or https url.
        val httpUrl = RetrofitManager.getRetrofit().baseUrl().resolve(url)
        if (httpUrl == null) {
            mainThread.post { onError("Bad url: $url") }
        }
        return httpUrl
    }

    private fun request(request: Request, callBack: HttpManager.Callback) {
        call(request, callBack::onError) { response ->
            val payload = RetrofitManager.getRetrofit()
                .responseBodyConverter<String>(String::class.java, arrayOf())
                .convert(response.body()!!)
            // A missing data field gives null, which is sent as an empty string.
            mainThread.post { callBack.onResponse(payload ?: "") }
        }
    }

    /**
     * Runs the call on OkHttp's threads; failures, HTTP errors included, go to onError.
     */
    private fun call(request: Request, onError: (String) -> Unit, onSuccess: (Response) -> Unit) {
        RetrofitManager.getRetrofit().callFactory().newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // e.message can be null, so the exception's text is used instead.
                mainThread.post { onError(e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when onSuccess throws.
                    response.use {
                        // A non-2xx status becomes an exception so that it takes the same onError
                        // path.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code()} ${it.message()}")
                        onSuccess(it)
                    }
                } catch (e: Exception) {
                    // Also a CodeErrorException (the server's message) or an unreadable answer.
                    mainThread.post { onError(e.message ?: e.toString()) }
                }
            }
        })
    }

    companion object {
        /**
         * One handler on the main looper is shared by every request.
         */
        private val mainThread = Handler(Looper.getMainLooper())
    }
}
