/*
 * Retrofit endpoints for shared data: service cities, the address at a coordinate, file upload,
 * agreement text by numeric type and the invite activity detail. Each returns an RxJava
 * Observable, which sends its request only once subscribed.
 */
package com.bratatro.citygroup.api

import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.data.model.Agreement
import com.bratatro.citygroup.data.model.EhuActivity

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface CommonService {
    @GET("common/serviceCities")
    fun getServiceCities(): Observable<List<Address.City>>

    @GET("common/getAddress")
    fun getAddress(@Query("longitude") longitude: Double, @Query("latitude") latitude: Double): Observable<Address>

    /**
     * All list entries go into one multipart request, one form part per entry.
     */
    @Multipart
    @POST("common/multiFileUpload")
    fun uploadFile(@Part files: List<MultipartBody.Part>): Observable<List<String>>

    @GET("common/agreement/{type}")
    fun getAgreement(@Path("type") type: Int): Observable<Agreement>

    @GET("invite-for-reword/detail")
    fun getActivityId(): Observable<EhuActivity>
}
