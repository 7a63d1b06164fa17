/*
 * Shows the avatars of a group order's members in a row. setNewData(GroupInfo) reshapes the
 * group's own user list in place before it is handed to the adapter. For a groupNum above four, it
 * cuts the row down to captain, one member, a more icon and a last slot. For smaller groups, it
 * pads the row up to groupNum. Filler slots use rotating demo head icons when status is 1, and a
 * question-mark icon otherwise.
 */
package com.bratatro.citygroup.adapter

import android.text.TextUtils
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bratatro.citygroup.R
import com.bratatro.citygroup.data.model.GroupInfo
import com.bratatro.citygroup.data.model.GroupedUser
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.utilitie.glide.GlideApp
import com.github.carecluse.superutil.CacheDoubleUtils

class OrderGroupUserApt : BaseQuickAdapter<GroupedUser, BaseViewHolder>(R.layout.item_group_user_list) {
    companion object {
        /**
         * Shared by every instance; each padded setNewData call resets it to 0 so demo icons
         * restart at the first.
         */
        private var index = 0

        private val DEMO_HEAD_ICON = arrayListOf(
            R.drawable.head_icon1,
            R.drawable.head_icon2,
            R.drawable.head_icon3,
            R.drawable.head_icon4
        )

        private fun getDemoIcon(): Int {
            // Cycles through the four icons: calls with index 0 to 4 give icon1, icon2, icon3,
            // icon4, then icon1 again.
            return DEMO_HEAD_ICON[index++ % DEMO_HEAD_ICON.size]
        }
    }

    override fun convert(helper: BaseViewHolder, item: GroupedUser) {
        // The captain badge is shown only on the first position.
        helper.setGone(R.id.tv_group_main, helper.layoutPosition == 0)
        // Filler entries carry no avatar URL, only a drawable id in avatarRes, and take this
        // branch.
        if (TextUtils.isEmpty(item.avatar)) {
            GlideApp.with(mContext).load(item.avatarRes).simpleOptions().circleCrop()
                .into(helper.getView<ImageView>(R.id.iv_group_user_icon))
        } else {
            GlideApp.with(mContext).load(item.avatar).centerCrop()
                .placeholder(R.drawable.touxiang)
                .error(R.drawable.image).circleCrop()
                .into(helper.getView<ImageView>(R.id.iv_group_user_icon))
        }

    }

    fun setNewData(groupInfo: GroupInfo) {
        var userList = groupInfo.userGroupInfos
        // A null or empty list is passed through with no padding.
        if (userList == null || userList.isEmpty()) {
            super.setNewData(userList)
            return
        }
        index = 0
        val groupStatus = groupInfo.status == 1
        val groupNum = groupInfo.groupNum

        if (groupNum > 4) {
            //若大于4人 仅显示队长 头像与未知与更多
            when (userList!!.size) {
                // With one member the row becomes captain, filler, more icon, filler.
                1 -> {
                    //未参团
                    userList.add(if (groupStatus) getDemoUser() else GroupedUser(R.drawable.wenhao))
                    userList.add(
                        GroupedUser(
                            R.drawable.gengduo
                        )
                    )
                    userList.add(if (groupStatus) getDemoUser() else GroupedUser(R.drawable.wenhao))
                }
                2 -> {
                    //两人参团
                    userList.add(
                        GroupedUser(
                            R.drawable.gengduo
                        )
                    )
                    userList.add(if (groupStatus) getDemoUser() else GroupedUser(R.drawable.wenhao))
                }
                else -> {
                    // With three or more members the row becomes captain, a member, the more icon,
                    // and a last member.
                    val captain = userList[0]
                    var first = userList[1]
                    var last = userList.last()

                    val me = CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)
                    if (captain.userId != me?.userId) {//团长不是我
                        //检查下是否自己为第一参团人
                        if (me != null) {
                            // The captain is not the current user here, so any match is another
                            // member; with no match userList[1] is kept.
                            first = userList.find { it.userId == me.userId } ?: first
                        }
                        // This stops the same member filling two slots when the current user was
                        // also the last entry.
                        if (last.userId == first.userId) {
                            last = userList[userList.lastIndex - 1]
                        }
                    }
                    userList.clear()
                    userList.add(captain)//队长
                    userList.add(first)
                    userList.add(GroupedUser(R.drawable.gengduo))
                    // When status is not 1, this slot shows the question-mark icon even though a
                    // real member exists.
                    userList.add(if (groupStatus) last else GroupedUser(R.drawable.wenhao))
                }
            }
        } else if (userList!!.size < groupNum) {
            //补充未参与
            for (i in userList.size until groupNum) {
                // Pads the list up to groupNum; for example, 2 members with a groupNum of 4 get
                // two fillers.
                userList.add(if (groupStatus) getDemoUser() else GroupedUser(R.drawable.wenhao))
            }
        }

        // groupInfo.userGroupInfos itself has been changed by the adds and the clear above, since
        // no copy was made.
        super.setNewData(userList)
    }

    private fun getDemoUser() = GroupedUser(getDemoIcon())
}
