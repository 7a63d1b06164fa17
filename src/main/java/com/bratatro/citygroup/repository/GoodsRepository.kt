/*
 * A singleton front for goods, merchant, group and category requests, each returning a Listing or
 * Detailing from a freshly built request object. It also keeps a local search-keyword history in
 * ObjectBox. The keyword writes run through runOnIoThread and return at once, so callers get no
 * signal when they finish. They use the default BoxStore, which must already exist before they
 * run.
 */
package com.bratatro.citygroup.repository

import com.bratatro.citygroup.data.model.Banner
import com.bratatro.citygroup.data.model.Category
import com.bratatro.citygroup.data.model.Goods
import com.bratatro.citygroup.data.model.GroupInfo
import com.bratatro.citygroup.data.model.Merchant
import com.bratatro.citygroup.data.model.SearchKeyword
import com.bratatro.citygroup.data.model.SearchKeyword_
import com.bratatro.citygroup.data.model.ShopGoods
import com.bratatro.citygroup.data.remote.CategoryRequest
import com.bratatro.citygroup.data.remote.GetBannerRequest
import com.bratatro.citygroup.data.remote.GetGoodsDetailRequest
import com.bratatro.citygroup.data.remote.GetMerchantGoodsRequest
import com.bratatro.citygroup.data.remote.GetMerchantListRequest
import com.bratatro.citygroup.data.remote.GetRecommendRequest
import com.bratatro.citygroup.data.remote.GetShopInfoRequest
import com.bratatro.citygroup.data.remote.GroupInfoRequest
import com.bratatro.citygroup.data.remote.GroupListRequest
import com.bratatro.citygroup.data.remote.KeyWordsRequest
import com.bratatro.citygroup.utilitie.runOnIoThread

import io.objectbox.BoxStore

class GoodsRepository private constructor() {

    /**
     * 推荐列表
     */
    fun getRecommend(
        longitude: Double?,
        latitude: Double?,
        name: String?,
        userCity: String?
    ): Listing<Goods> {
        return GetRecommendRequest().requestRecommend(longitude, latitude, name, userCity)
    }

    /**
     * banner
     */
    fun getBanner(): Detailing<Banner> {
        return GetBannerRequest().requestBanner()
    }

    fun getShopInfo(merchantId: Int): Detailing<Merchant> {
        return GetShopInfoRequest().requestInfo(merchantId)
    }

    fun getGoodsDetail(goodsId: Int, userId: Int?): Detailing<Goods> {
        return GetGoodsDetailRequest().requestDetail(goodsId, userId)
    }

    fun getGroupList(
        merchantId: Int?,
        goodsId: Int?,
        groupId: Int?,
        groupStatus: Int?,
        userId: Int?
    ): Listing<GroupInfo> {
        return GroupListRequest().requestGroupList(
            merchantId, goodsId, groupId, groupStatus, userId
        )
    }

    fun getKeyWords(): Detailing<List<String>> = KeyWordsRequest().requestKeyWords()

    fun saveKeyword(keyword: SearchKeyword) {
        // The keyword text must be non-null; otherwise the !! throws on the IO thread.
        runOnIoThread {
            val box = BoxStore.getDefault().boxFor(SearchKeyword::class.java)
            val query = box.query().equal(SearchKeyword_.keyword, keyword.keyword!!).build()
            // The keyword is stored only when no row has the same text, so saving "pizza" twice
            // leaves one entry. The first stored object is kept and its other fields are not
            // updated.
            if (query.count() < 1) {
                box.put(keyword)
            }
        }

    }

    fun clearHistory() {
        runOnIoThread {
            // Removes every stored keyword in one call, leaving the box empty.
            BoxStore.getDefault().boxFor(SearchKeyword::class.java).removeAll()
        }

    }

    fun getGroupInfo(groupId: Int): Detailing<GroupInfo> = GroupInfoRequest().requestGroupInfo(groupId)

    fun getMerchantGoods(
        merchantId: Int?,
        status: Int?,
        orderType: Int?
    ): Listing<Goods> = GetMerchantGoodsRequest().requestGoods(merchantId, status, orderType)

    fun getMerchantList(userCity: String?,
                        labelId: Int?,
                        longitude: Double?, latitude: Double?): Listing<ShopGoods> {
        return GetMerchantListRequest().requestMerchant(
            userCity,
            if (labelId == -1) null else labelId, longitude, latitude
        )
    }

    fun getCategoryList(userCity: String?): Detailing<List<Category>> = CategoryRequest().requestCategory(userCity)
    companion object {
        @Volatile
        private var instance: GoodsRepository? = null
        // Uses the same double-checked locking as CommonRepository, creating one instance on first
        // call.
        fun getInstance() = instance ?: synchronized(this) {
            instance ?: GoodsRepository().also { instance = it }
        }
    }
}
