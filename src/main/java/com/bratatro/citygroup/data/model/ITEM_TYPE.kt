/*
 * Integer constants that tell apart three item kinds, each with its own value.
 */
package com.bratatro.citygroup.data.model

interface ITEM_TYPE {
    companion object {

        val ITEM_TYPE_MERCHANT = 0x01

        val ITEM_TYPE_GOODS = 0x02

        val ITEM_TYPE_SUMMARY = 0x03
    }
}
