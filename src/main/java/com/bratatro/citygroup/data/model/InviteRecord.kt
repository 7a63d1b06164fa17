/*
 * Nullable fields describing one invitation, all starting as null.
 */
package com.bratatro.citygroup.data.model

class InviteRecord {

    var inviteId: Int? = null

    var inviteUserId: Int? = null

    var merchantId: Int? = null

    var inviteOpenId: String? = null

    var createTime: Long? = null
}
