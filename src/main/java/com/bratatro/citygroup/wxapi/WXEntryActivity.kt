/*
 * Hosts the WeChat callback screen, taking all of its behavior from WXCallbackActivity.
 */
package com.bratatro.citygroup.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity() {

}
