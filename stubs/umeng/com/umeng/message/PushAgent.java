// Stands in for Umeng push's PushAgent (com.umeng.message): no push service runs here, so no device registers.
package com.umeng.message;

import android.content.Context;

/**
 * Settings are accepted and dropped; the click handler is kept for a tapped notice. register never
 * calls back, as no push service ever answers; alias changes report failure at once.
 */
public final class PushAgent {

    private static final String NOT_AVAILABLE = "Umeng push is not available";
    private static PushAgent instance;
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void onAppStart() {
    }

    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
    }

    public void setMuteDurationSeconds(int seconds) {
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void setNotificationPlaySound(int flag) {
    }

    public void setNotificationPlayLights(int flag) {
    }

    public void setNotificationPlayVibrate(int flag) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
    }

    public void register(IUmengRegisterCallback callback) {
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        callBack.onMessage(false, NOT_AVAILABLE);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        callBack.onMessage(false, NOT_AVAILABLE);
    }
}
