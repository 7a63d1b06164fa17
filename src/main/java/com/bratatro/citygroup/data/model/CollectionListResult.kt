/*
 * Wraps a user's list of collected goods; the list stays null until set.
 */
package com.bratatro.citygroup.data.model

class CollectionListResult {

    var userCollectionList: ArrayList<Goods>? = null

}
