/*
 * Holds a location read from JSON or from a Parcel: province, city, area, full address, a service
 * flag and a list of service cities. fastjson builds it through the no-argument constructor and
 * then sets the properties. Android rebuilds it through CREATOR, which calls the Parcel
 * constructor. The nested City type follows the same pattern for a single city name.
 */
package com.bratatro.citygroup.data.model

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.annotation.JSONCreator

class Address @JSONCreator constructor() : Parcelable {

    var province: String? = null
    var city: String? = null
    var area: String? = null
    var inService: Boolean = false
    var address: String? = null

    var serviceCities: List<City>? = null

    /**
     * Reads the fields in the same order that writeToParcel writes them. Changing one order
     * without the other would shift every later value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        province = parcel.readString()
        city = parcel.readString()
        area = parcel.readString()
        // inService travels as a byte, 1 or 0, and any nonzero byte reads back as true.
        inService = parcel.readByte() != 0.toByte()
        address = parcel.readString()
    }

    constructor(city: String) : this() {
        this.city = city
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(province)
        dest?.writeString(city)
        dest?.writeString(area)
        dest?.writeByte(if (inService) 1 else 0)
        dest?.writeString(address)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            return Address(parcel)
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }
    }

    class City : Parcelable {
        var city: String? = null

        @JSONCreator
        constructor() : super()

        constructor(parcel: Parcel) : this() {
            city = parcel.readString()
        }

        constructor(city: String) : this() {
            this.city = city
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(city)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<City> {
            override fun createFromParcel(parcel: Parcel): City {
                return City(parcel)
            }

            override fun newArray(size: Int): Array<City?> {
                return arrayOfNulls(size)
            }
        }
    }

}
