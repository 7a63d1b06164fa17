/*
 * Builds and caches two Retrofit clients, one for the main API and one for the red-paper service,
 * each created on its first request while holding the object's lock. Each picks its base URL from
 * stored preferences at creation time. Both share one header interceptor that stamps app, platform
 * and login-token headers onto every request. Responses are parsed with FastJson, and calls are
 * exposed as RxJava 2 types. Because each instance is kept after it is built, changing the stored
 * server preferences only affects a client not yet built.
 */
package com.bratatro.citygroup.utilitie.retrofit

import com.bratatro.citygroup.base.BaseApplication
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.request.converter.FastJsonConverterFactory
import com.bratatro.citygroup.utilitie.Constants.CACHE_USER_INFO
import com.bratatro.citygroup.utilitie.Constants.GROUP_SERVER
import com.bratatro.citygroup.utilitie.Constants.RED_PAPER_RELEASE_ULR
import com.bratatro.citygroup.utilitie.Constants.RED_PAPER_TEST_ULR
import com.bratatro.citygroup.utilitie.Constants.RELEASE_BASE_URL
import com.bratatro.citygroup.utilitie.Constants.SP_BASE_URL
import com.bratatro.citygroup.utilitie.Constants.SP_DOMAIN_SERVER
import com.bratatro.citygroup.utilitie.Constants.SP_RELEASE_SERVER
import com.github.carecluse.superutil.AppUtils
import com.github.carecluse.superutil.CacheDiskUtils
import com.github.carecluse.superutil.SPUtils

import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 *Describe: 通用的Retrofit管理类
 */
object RetrofitManager {
    /**
     * 设置超时时间
     */
    private const val DEFAULT_TIMEOUT = 15L
    /**
     * Stays null until getRetrofit first runs and is only assigned there.
     */
    private var retrofitInstance: Retrofit? = null
    private var retrofitRedPaper: Retrofit? = null

    val retrofit: Retrofit
        /**
         * Without the JvmName, this getter would compile to getRetrofit() and clash with the
         * function below; Java callers use retrofit() instead.
         */
        @JvmName("retrofit") get() = getRetrofit()


    /**
     * Synchronized so two threads racing on the first call cannot both build a client; later calls
     * just return the cached one.
     */
    @Synchronized
    fun getRetrofit(): Retrofit {
        if (retrofitInstance == null) {
            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.addInterceptor(headerInterceptor)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//连接超时
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//写入
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//读取
            var url = SPUtils.getString(SP_BASE_URL, RELEASE_BASE_URL)
            if (SPUtils.getBoolean(SP_DOMAIN_SERVER, true)) {
                url += GROUP_SERVER
            }
            // buildSSLContext configures the same builder in place, so the client from the last
            // client() call, which is the one Retrofit keeps, also carries the system-trust socket
            // factory.
            retrofitInstance = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(FastJsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(buildSSLContext(okHttpClientBuilder).build())
                .client(okHttpClientBuilder.build())
                .build()
        }
        return retrofitInstance!!
    }


    @Synchronized
    fun getRedPaperRetrofit(): Retrofit {
        if (retrofitRedPaper == null) {
            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.addInterceptor(headerInterceptor)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//连接超时
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//写入
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//读取
            // Unlike the main client, this one ignores the stored base URL and picks only between
            // the fixed release and test addresses, using release when the flag is absent.
            val url = if (SPUtils.getBoolean(SP_RELEASE_SERVER, true)) {
                RED_PAPER_RELEASE_ULR
            } else
                RED_PAPER_TEST_ULR
            retrofitRedPaper = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(FastJsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(buildSSLContext(okHttpClientBuilder).build())
                .client(okHttpClientBuilder.build())
                .build()
        }
        return retrofitRedPaper!!
    }


    /**
     * The user record is read from the disk cache on every request, so a login or logout applies
     * to the next call without rebuilding either client.
     */
    private val headerInterceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.newBuilder()
        builder.addHeader("appVersion", AppUtils.getAppVersionName(BaseApplication.getInstance()))
            .addHeader("os", "1")
            .addHeader("source", "1")
            .addHeader("appType", "4")

        // Authorization is added only when a cached user has a non-blank token; otherwise the
        // request is sent without it.
        CacheDiskUtils.getInstance().getParcelable(CACHE_USER_INFO, User.CREATOR)?.let {
            it.token?.let { token ->
                if (token.isNotBlank()) {
                    builder.addHeader("Authorization", it.token)
                }
            }

        }

        // Rebuilt with the original method and body, so only the headers differ from the incoming
        // request.
        val newRequest = builder.method(request.method(), request.body()).build()
        chain.proceed(newRequest)
    }

    /**
     * 使用系统默认的信任证书创建SSLSocketFactory并设置给客户端
     */
    fun buildSSLContext(okHttpClient: OkHttpClient.Builder): OkHttpClient.Builder {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory offers no X509 trust manager.
        val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)
        okHttpClient.sslSocketFactory(sslContext.socketFactory, trustManager)
        return okHttpClient
    }
}
