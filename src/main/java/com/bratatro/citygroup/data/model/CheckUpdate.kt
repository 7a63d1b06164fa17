/*
 * Holds an app update's download link, version, level and description text.
 */
package com.bratatro.citygroup.data.model

class CheckUpdate {

    var appUrl: String? = null
    var appVersion: String? = null
    var appLevel: Int = 0
    var updateDescription: String? = null

}
