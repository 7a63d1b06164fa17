/*
 * Holds shared server addresses, preference and disk-cache keys, and a few fixed values read by
 * the networking, caching and location code.
 */
package com.bratatro.citygroup.utilitie

import com.github.carecluse.superutil.SPUtils

object Constants {

    const val TEST_BASE_URL = "http://test.api-server.example/"
    const val RELEASE_BASE_URL = "https://www.api-server.example/"
    const val GROUP_SERVER = "ehu-group/"
    const val RED_PAPER_TEST_ULR = "http://test.api-server.example/redpaper/"
    const val RED_PAPER_RELEASE_ULR = "https://rp.api-server.example:443/ehu-redPaper/redPaper/"
    const val WEB_BASE_URL = "https://web.api-server.example/"
    /**
     * Preference key also read by RetrofitManager; a missing value counts as the release server.
     */
    const val SP_RELEASE_SERVER = "is_release_server"
    //开店页面地址，按正式/测试服务器区分
    val OPEN_STORE_URL =
        if (SPUtils.getBoolean(SP_RELEASE_SERVER, true))
            /**
             * The flag is read once, when Constants is first initialised, so a later change to the
             * stored preference does not alter this URL within the same process.
             */
            WEB_BASE_URL + "static/matrix/static/shop/index.html?web=1"
        else
            TEST_BASE_URL + "static/shop/index.html?web=1"

    const val UMENG_ALIAS = "GROUP_UID"

    const val CACHE_USER_INFO = "user_info"
    const val CACHE_WX_INFO = "wx_info"

    const val SP_DOMAIN_SERVER = "is_domain_server"
    const val SP_BASE_URL = "base_url"
    const val SP_VERSION_CODE = "version_code"
    const val SP_TIME_DIFFERENCE = "system_time"

    const val WX_APPID = "YOUR_WX_APPID"

    const val CACHE_CURRENT_CITY = "current_city"
    const val CACHE_LOCATION = "location"
    const val DEFAULT_CITY = "合肥市"

}
