/*
 * A singleton front for shared remote requests: agreements, file upload, address lookup by
 * coordinates and service cities. Each method builds a fresh request object and returns its
 * Detailing unchanged.
 */
package com.bratatro.citygroup.repository

import com.bratatro.citygroup.data.model.Address
import com.bratatro.citygroup.data.model.Agreement
import com.bratatro.citygroup.data.remote.GetAddressRequest
import com.bratatro.citygroup.data.remote.GetAgreementRequest
import com.bratatro.citygroup.data.remote.GetServiceCitiesRequest
import com.bratatro.citygroup.data.remote.UploadRequest

import java.io.File

class CommonRepository private constructor() {
    fun requestAgreement(type: Int): Detailing<Agreement> = GetAgreementRequest().getAgreement(type)

    fun uploadFile(fileType: String, files: List<File>): Detailing<List<String>> =
        UploadRequest().requestUpload(fileType, files)

    fun getAddress(longitude: Double, latitude: Double): Detailing<Address> =
        GetAddressRequest().requestAddress(longitude, latitude)

    fun getServiceCity(): Detailing<List<Address.City>> = GetServiceCitiesRequest().requestCity()


    companion object {
        @Volatile
        private var instance: CommonRepository? = null
        // Double-checked locking: the volatile read lets the fast path skip the lock, and the
        // second null check inside the lock stops two threads from each creating an instance.
        fun getInstance() = instance ?: synchronized(this) {
            instance ?: CommonRepository().also { instance = it }
        }
    }

}
