/*
 * Holds an order number with two group ids, defaulting to empty and 0.
 */
package com.bratatro.citygroup.data.model

class RealGroup {
    var orderNo: String = ""
    var beforeGroupId: Int = 0
    var afterGroupId: Int = 0
}
