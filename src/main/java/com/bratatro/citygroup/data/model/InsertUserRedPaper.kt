/*
 * Pairs one user id with an array of red paper ids.
 */
package com.bratatro.citygroup.data.model

class InsertUserRedPaper {
    var userId: Int? = 0
    var redIds: IntArray? = null
}
