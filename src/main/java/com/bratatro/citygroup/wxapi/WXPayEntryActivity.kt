/*
 * Receives WeChat's payment callback. Each intent, whether it arrives at creation or comes to the
 * running activity as a new one, is handed to the WeChat API, which calls back onResp. onResp
 * posts the response's error code on the default EventBus as a WeiXinPayEvent and closes the
 * activity.
 */
package com.bratatro.citygroup.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.bratatro.citygroup.eventbus.WeiXinPayEvent
import com.bratatro.citygroup.utilitie.Constants
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import org.greenrobot.eventbus.EventBus

/**
 * WeChat calls back into this exact class name with the payment result, which OnlinePayFgt
 * receives as a WeiXinPayEvent.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, Constants.WX_APPID).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the latest delivery.
        setIntent(intent)
        WXAPIFactory.createWXAPI(this, Constants.WX_APPID).handleIntent(intent, this)
    }

    /**
     * Requests from WeChat are ignored; only responses are forwarded.
     */
    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        EventBus.getDefault().post(WeiXinPayEvent(resp.errCode))
        finish()
    }
}
