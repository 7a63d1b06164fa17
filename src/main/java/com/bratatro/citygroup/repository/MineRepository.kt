/*
 * Handles the current user's account operations behind one singleton: logout, red packets, profile
 * edits, favourites, messages, invites, withdrawals, password change and file upload. Each method
 * builds a fresh request object per call. Most methods take the user id from getUserId, which
 * reads the user cached under "user_info" on every call, so they act for whoever updateUser or
 * LoginRepository.cacheUser last stored. Two methods define their Retrofit call inline by
 * overriding createRequest against MineService and then calling request().
 */
package com.bratatro.citygroup.repository

import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.data.model.BalanceInfo
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.GroupMessage
import com.bratatro.citygroup.data.model.InsertUserRedPaper
import com.bratatro.citygroup.data.model.InviteRecord
import com.bratatro.citygroup.data.model.RedPacket
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.data.model.WithdrawRecord
import com.bratatro.citygroup.data.remote.AddCollectionRequest
import com.bratatro.citygroup.data.remote.CashBalanceInfoRequest
import com.bratatro.citygroup.data.remote.CashMoneyRequest
import com.bratatro.citygroup.data.remote.CashRecordListRequest
import com.bratatro.citygroup.data.remote.ChangePwdRequest
import com.bratatro.citygroup.data.remote.ChangeUserInfoRequest
import com.bratatro.citygroup.data.remote.CollectionListRequest
import com.bratatro.citygroup.data.remote.ExitLoginRequest
import com.bratatro.citygroup.data.remote.InviteRecordRequest
import com.bratatro.citygroup.data.remote.MessageListRequest
import com.bratatro.citygroup.data.remote.MessagePageInfoRequest
import com.bratatro.citygroup.data.remote.MessagePageResult
import com.bratatro.citygroup.data.remote.RedPaperListRequest
import com.bratatro.citygroup.data.remote.UploadRequest
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.request.base.InfoRequestP2
import com.bratatro.citygroup.request.base.InfoRequestP4
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import com.bratatro.citygroup.utilitie.runOnIoThread
import com.bratatro.citygroup.eventbus.UserInfoChangeEvent
import com.github.carecluse.superutil.CacheDoubleUtils
import com.github.carecluse.superutil.EncryptUtils
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus
import java.io.File

class MineRepository private constructor() {
    fun exitLogin(): Detailing<Result> {
        // With no cached user the token falls back to an empty string, and the request is still
        // made.
        return ExitLoginRequest().exitLogin(getUser()?.token ?: "")
    }

    fun getRedPaperList(redPaperExpire: Boolean): Listing<RedPacket> {
        return RedPaperListRequest().requestRedPaperList(getUserId(), redPaperExpire)
    }

    fun changeNickname(nickname: String): Detailing<Result> {
        return ChangeUserInfoRequest().changeNickname(getUserId(), nickname)
    }

    fun changeAvatar(url: String): Detailing<Result> {
        return ChangeUserInfoRequest().changeAvatar(getUserId(), url)
    }

    fun collectionGroupList(longitude: Double?, latitude: Double?): Listing<Goods> {
        return CollectionListRequest().requestCollectionList(getUserId(), longitude, latitude)
    }

    fun messagePageInfo(): Detailing<MessagePageResult> {
        return MessagePageInfoRequest().messagePageInfo(getUserId())
    }

    fun messageList(type: Int): Listing<GroupMessage> {
        return MessageListRequest().requestMessageList(getUserId(), type)
    }

    fun addCollection(goodsId: Int, operationType: Int): Detailing<Result> {
        return AddCollectionRequest().requestCollect(getUserId(), goodsId, operationType)
    }

    /**
     * Unlike most methods here, the user id comes from the caller rather than from the cache.
     */
    fun inviteRecord(userId: Int, merchantId: Int, openId: String?, phone: String): Detailing<InviteRecord> {
        return InviteRecordRequest().requestInvite(userId, merchantId, openId, phone)
    }

    fun cashBalanceInfo(): Detailing<BalanceInfo> {
        return CashBalanceInfoRequest().requestInfo(getUserId())
    }

    fun cashMoney(account: String, accountType: Int, amount: Double): Detailing<Result> {
        return CashMoneyRequest().requestCashMoney(account, accountType, amount, getUserId())
    }

    fun getCashRecordList(): Listing<WithdrawRecord> {
        return CashRecordListRequest().requestList(getUserId())
    }

    fun changePwd(userId: Int, password: String, code: String): Detailing<Result> {
        // The user id is passed in rather than read from the cache, and the password is sent only
        // as its MD5 hex string.
        return ChangePwdRequest().requestChange(userId, EncryptUtils.encryptMD5ToString(password), code)
    }

    /**
     * The four constructor values are read back in createRequest as p1..p4, in order: user id,
     * longitude, latitude and the constant 1. All of them are non-null here, so the !! assertions
     * hold.
     */
    fun getAvailableRedPaper(longitude: Double, latitude: Double): Detailing<List<RedPacket>> = object : InfoRequestP4<List<RedPacket>, Int, Double, Double, Int>(getUserId(), longitude, latitude, 1) {
        override fun createRequest(): Observable<List<RedPacket>> {
            return RetrofitManager.getRetrofit().create(MineService::class.java)
                .getAvailableRedPaper(p1!!, p2!!, p3!!, p4!!)
        }
    }.request()

    /**
     * getUserId() is evaluated once, when the request object is built, and becomes p1.
     */
    fun insertUserRedPaper(redIds: InsertUserRedPaper): Detailing<String> = object : InfoRequestP2<String, Int, InsertUserRedPaper>(getUserId(), redIds) {
        override fun createRequest(): Observable<String> {
            // 提交前补上当前用户的 id
            return RetrofitManager.getRetrofit().create(MineService::class.java)
                .insertUserRedPaper(p2!!.apply { userId = p1 })
        }
    }.request()

    fun uploadFile(fileType: String, files: List<File>): Detailing<List<String>> {
        return UploadRequest().requestUpload(fileType, files)
    }

    fun updateUser(user: User) {
        // Writes the same "user_info" entry that getUser and getUserId read, then posts
        // UserInfoChangeEvent. Because the post follows the put inside one block, subscribers that
        // read the cache get the new user.
        runOnIoThread {
            CacheDoubleUtils.getInstance().put("user_info", user)
            EventBus.getDefault().post(UserInfoChangeEvent(user))
        }
    }

    fun getUser(): User? {
        // The cached entry is rebuilt from its Parcelable form through User.CREATOR, and the
        // nullable result covers the case where no user is stored.
        return CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)
    }

    companion object {
        /**
         * This lives in the companion so it can be called without an instance. With no cached user
         * it returns 0, and methods such as changeNickname then send 0 as the user id.
         */
        fun getUserId(): Int {
            return CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR)?.userId ?: 0
        }

        @Volatile
        private var instance: MineRepository? = null

        fun getInstance(): MineRepository {
            // Uses the same double-checked locking as LoginRepository, so concurrent first calls
            // still create only one instance.
            return instance ?: synchronized(this) {
                instance ?: MineRepository().also { instance = it }
            }
        }
    }
}
