/*
 * Handles a tapped push notification. It parses the message from the intent's "body" extra, posts
 * the message's custom field as a sticky event, then opens the splash screen.
 */
package com.bratatro.citygroup

import android.content.Intent

import com.bratatro.citygroup.eventbus.NoticeActionEvent
import com.bratatro.citygroup.module.mine.about.SplashActivity
import com.umeng.message.UmengNotifyClickActivity
import com.umeng.message.entity.UMessage

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MPushActivity : UmengNotifyClickActivity() {
    override fun onMessage(intent: Intent?) {
        super.onMessage(intent)
        val body = intent?.getStringExtra("body")
        body?.takeIf { it.isNotBlank() }?.let {
            // Only a non-blank body is parsed, and org.json's JSONObject throws if the body is not
            // valid JSON.
            val uMessage = UMessage(JSONObject(it))

            // The event is posted sticky, so it is kept until a subscriber registers later.
            EventBus.getDefault().postSticky(NoticeActionEvent(uMessage.custom))
        }
        startActivity(Intent(this, SplashActivity::class.java))
    }
}
