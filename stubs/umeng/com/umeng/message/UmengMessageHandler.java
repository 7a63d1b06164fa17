// Stands in for Umeng push's UmengMessageHandler (com.umeng.message): what to do when a push arrives.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    /** No push arrives here, so there is no notification to show. */
    public void dealWithNotificationMessage(Context context, UMessage msg) {
    }
}
