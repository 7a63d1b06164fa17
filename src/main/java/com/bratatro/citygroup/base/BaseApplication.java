/*
 * Sets up the app's shared services when a process starts and exposes itself through a static
 * instance. onCreate looks up the current process name. Push setup runs in every process whose
 * name is found, and the rest of the setup (utilities, logging, event bus, object database, crash
 * reporting, fragment stack, analytics and sharing, patch query) runs only in the process named
 * after the package. Both run when the name cannot be found. Tapping a push notification
 * relaunches the app and posts a sticky event with the message's custom payload.
 */
package com.bratatro.citygroup.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bratatro.citygroup.MyEventIndex;
import com.bratatro.citygroup.data.model.MyObjectBox;
import com.bratatro.citygroup.eventbus.NoticeActionEvent;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.Flattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.github.carecluse.superutil.NetworkUtils;
import com.github.carecluse.superutil.SuperUtils;
import com.github.carecluse.superutil.TimeUtils;
import com.taobao.sophix.SophixManager;
import com.tencent.bugly.Bugly;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.MLog;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.yokeyword.fragmentation.Fragmentation;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.greenrobot.eventbus.EventBus;

public class BaseApplication extends Application {

    public long backTime;
    /**
     * Set first in onCreate; getInstance returns null before that, and getCurrentProcessName and
     * the notification click handler both rely on it.
     */
    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String currentProcessName = null;
        // A failure while reading the running processes leaves the name null, which falls through
        // to the full setup below.
        try {
            currentProcessName = getCurrentProcessName();
        } catch (Exception ignore) {
        }
        if (!TextUtils.isEmpty(currentProcessName)) {
            initFull();
            // Only the main process gets the one-time setup; other processes of the app get push
            // setup only.
            if ("com.bratatro.citygroup".equals(currentProcessName)) {
                singleInit();
            }
        } else {
            initApis();
        }
    }

    private void initApis() {
        initFull();
        singleInit();
    }

    private void initFull() {
        initPush();
    }

    private void singleInit() {
        SuperUtils.init(this);
        initLog();
        // Must run before any EventBus.getDefault() call, because installDefaultEventBus fails
        // once a default bus exists; subscriber exceptions are not rethrown.
        EventBus.builder()
                .addIndex(new MyEventIndex())
                .throwSubscriberException(false)
                .installDefaultEventBus();
        initObjectBox();
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
        initFragmentation();
        initUmeng();
        // Asks for a newer patch; the patch manager was already configured by the stub
        // application's attachBaseContext.
        SophixManager.getInstance().queryAndLoadNewPatch();
    }

    // 初始化引擎
    private void initObjectBox() {
        MyObjectBox.builder().androidContext(this).buildDefault();
    }

    private void initUmeng() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        try {
            // With no connection, the sharing setup is skipped for this process start.
            if (!NetworkUtils.isConnected()) return;
            UMShareAPI.get(this);
            // 微信分享
            PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        } catch (Exception e) {
            XLog.e("Share initShare: ", e);
        }
    }

    private void initFragmentation() {
        Fragmentation.builder()
                .stackViewMode(Fragmentation.BUBBLE)
                .debug(false)
                .install();
    }

    private void initPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        mPushAgent.setNoDisturbMode(0, 0, 0, 0);
        mPushAgent.setMuteDurationSeconds(0);
        mPushAgent.setDisplayNotificationNumber(0);
        mPushAgent.setNotificationPlaySound(0);
        mPushAgent.setNotificationPlayLights(0);
        mPushAgent.setNotificationPlayVibrate(0);
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                // Taps whose custom payload is empty are ignored. The event is posted sticky so a
                // subscriber that registers after the app launches still receives it.
                if (!TextUtils.isEmpty(uMessage.custom)) {
                    try {
                        launchApp(BaseApplication.instance, uMessage);
                        EventBus.getDefault().postSticky(new NoticeActionEvent(uMessage.custom));
                        XLog.i("Push UmengNotificationClickHandler");
                    } catch (Exception e) {
                        XLog.e("Push 处理消息通知失败：" + e.getMessage());
                    }
                }
            }
        });
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                // The base method keeps the library's default handling of the arriving
                // notification.
                super.dealWithNotificationMessage(context, msg);
                if (TextUtils.isEmpty(msg.custom)) return;
                if (TextUtils.isEmpty(msg.custom)) {
                    return;
                }
            }

        };
        mPushAgent.setMessageHandler(messageHandler);
        // Registration completes asynchronously; the device token is only logged.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                MLog.i("Push Umeng device token: " + deviceToken);
            }

            @Override
            public void onFailure(String code, String message) {
                XLog.i("Push Umeng register failed: " + code + "\n" + message);
            }
        });
        // Registers the vendor-specific push channels, each with its own app id and key.
        HuaWeiRegister.register(this);
        MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        MeizuRegister.register(this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
    }

    private void initLog() {
        // t() adds thread info, st(2) adds a two-level stack trace and b() adds a border to each
        // log.
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(LogLevel.ALL)
                .tag("CityGroup")
                .t()
                .st(2)
                .b()
                .build();

        Printer androidPrinter = new AndroidPrinter();
        // Log files go in the app-specific external directory named CityGroup.
        Printer filePrinter = new FilePrinter.Builder(getExternalFilesDir("CityGroup").getAbsolutePath())
                .fileNameGenerator(new DateFileNameGenerator() {
                    @Override
                    public String generateFileName(int logLevel, long timestamp) {
                        // Names each file yyyy-MM-dd.log in the default time zone, giving one file
                        // per local day.
                        SimpleDateFormat sdf = new ThreadLocal<SimpleDateFormat>() {
                            @Override
                            protected SimpleDateFormat initialValue() {
                                return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            }
                        }.get();
                        sdf.setTimeZone(TimeZone.getDefault());
                        return sdf.format(new Date(timestamp)) + ".log";
                    }
                })
                .backupStrategy(new FileSizeBackupStrategy(2 * 1024 * 1024))
                .logFlattener(new Flattener() {
                    @Override
                    public CharSequence flatten(int logLevel, String tag, String message) {
                        // Each line reads time|level|tag|message. The time is read when the line
                        // is flattened.
                        return TimeUtils.getNowTimeString("yyyy-MM-dd HH:mm:ss.SSS")
                                + "|" + LogLevel.getShortLevelName(logLevel)
                                + "|" + tag
                                + "|" + message;
                    }
                })
                .build();

        // Every record that passes LogLevel.ALL goes both to logcat and to the file.
        XLog.init(config, androidPrinter, filePrinter);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Matches this process's pid against the running app processes; returns null when the service
     * is unavailable or no entry matches.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager manager = (ActivityManager) BaseApplication.getInstance().getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        }
        return processName;
    }
}
