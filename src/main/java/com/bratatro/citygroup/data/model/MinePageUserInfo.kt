/*
 * Extends User with collection and red paper counts and an amount.
 */
package com.bratatro.citygroup.data.model

class MinePageUserInfo : User() {

    var collectionNum: Int = 0

    var redPaperNum: Int = 0

    var amount: Double = 0.0
}
