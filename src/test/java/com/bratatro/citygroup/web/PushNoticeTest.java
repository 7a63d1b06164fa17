/*
 * Checks how a tapped push notice reaches the order detail screen. A notice comes in through
 * MPushActivity or through the Umeng click handler, goes through SplashActivity, and then reaches
 * MainActivity. The static helpers create a real order through the repository, build notice
 * bodies, run Splash to get the intent it starts Main with, and pull the handler out of PushAgent
 * by reflection. The helpers are also reused by ShareTest. The tests check that an order is opened
 * once on a cold start and inside an existing Main in the background, that a recreated Main keeps
 * exactly its tab fragments, and that notices without a usable order start nothing and leave no
 * sticky event.
 */
package com.bratatro.citygroup.web;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bratatro.citygroup.AppTestBase;
import com.bratatro.citygroup.MPushActivity;
import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.Order;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.data.remote.CreateOrderRequest;
import com.bratatro.citygroup.eventbus.NoticeActionEvent;
import com.bratatro.citygroup.module.main.MainActivity;
import com.bratatro.citygroup.module.main.MainFragment;
import com.bratatro.citygroup.module.mine.about.SplashActivity;
import com.bratatro.citygroup.module.order.detail.OrderDetailFragment;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.OrderInfoRepository;
import com.github.carecluse.superutil.SPUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNoticeTest extends AppTestBase {

    /** A single-buy order of goods 2, created as the submit page does. */
    static String order(String phone) {
        User user = login(phone);
        CreateOrderRequest.RequestParams params = new CreateOrderRequest.RequestParams();
        params.setMerchantId(1);
        params.setGoodsId(2);
        params.setBuyCount(1);
        params.setTotalAmount(19.9);
        params.setPaymentAmount(19.9);
        // The order is created through the repository rather than the submit page. The method then
        // waits until the live data holds the created order so its number can be read.
        Detailing<Order> created = OrderInfoRepository.Companion.getInstance().createOrder(user.getUserId(), params);
        waitFor("order", () -> created.getData().getValue() != null);
        return created.getData().getValue().getOrderNo();
    }

    static String body(String custom) throws Exception {
        // Builds {"body":{"custom":custom}}, or {"body":{}} for null. For example, body("x") gives
        // {"body":{"custom":"x"}}, with the custom text kept as one JSON string rather than nested
        // JSON.
        return new JSONObject().put("body", custom == null ? new JSONObject() : new JSONObject().put("custom", custom)).toString();
    }

    /** Follows the started Splash on to the main screen, as a returning user's start does. */
    static MainActivity mainAfter(Intent splashIntent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntentAfter(splashIntent)).setup().get();
        waitFor("main screen", () -> main.findViewById(R.id.rg_home_tab) != null);
        return main;
    }

    /** Runs the started Splash; returns the intent it starts Main with. */
    static Intent mainIntentAfter(Intent splashIntent) {
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        // A stored version code of 1 lets Splash take the returning-user path straight to Main.
        SPUtils.put("version_code", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // Runs main-looper tasks due within the next second, so Splash's timed start of Main fires
        // before the started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    static UmengNotificationClickHandler clickHandler() throws Exception {
        // The handler is a private field of PushAgent, so it is read by reflection. The field name
        // must match the library's.
        Field field = PushAgent.class.getDeclaredField("notificationClickHandler");
        field.setAccessible(true);
        return (UmengNotificationClickHandler) field.get(PushAgent.getInstance(RuntimeEnvironment.getApplication()));
    }

    static boolean orderShown(MainActivity main) {
        // Only looks at Main's top-level fragments, so a detail page nested in a child fragment
        // manager would not count.
        return main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OrderDetailFragment);
    }

    @Test
    public void tappedNoticeOpensItsOrderOnce() throws Exception {
        String orderNo = order("13500000101");
        Intent tap = new Intent().putExtra("body", body("{\"type\":1,\"targetId\":\"" + orderNo + "\"}"));
        MPushActivity push = Robolectric.buildActivity(MPushActivity.class, tap).setup().get();
        MainActivity main = mainAfter(shadowOf(push).getNextStartedActivity());
        waitFor("order detail", () -> orderShown(main) && String.join(" ", visibleTexts(main)).contains(orderNo));

        MainActivity again = mainAfter(new Intent(main, SplashActivity.class));
        // A plain start through Splash, with no notice extra, must not open the same order a
        // second time.
        assertFalse(orderShown(again));

        // In the background (Main stopped, its state saved), a notice tapped through either channel opens
        // the order in the one Main that Splash brings forward.
        Application app = RuntimeEnvironment.getApplication();
        // Because Main is single task, a relaunch reaches the existing instance as a new intent.
        // The controller below imitates this with restart and newIntent instead of building a
        // second Main.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup();
        for (boolean vendor : new boolean[]{true, false}) {
            // Each pass stops Main with saved state first, so the notice arrives while the app is
            // in the background.
            back.pause().saveInstanceState(new Bundle()).stop();
            Intent splash;
            if (vendor) {
                splash = shadowOf(Robolectric.buildActivity(MPushActivity.class, tap).setup().get()).getNextStartedActivity();
            } else {
                // The Umeng channel starts Splash from the application context, so the intent is
                // read from the application shadow and not from an activity.
                clickHandler().dealWithCustomAction(app, new UMessage(new JSONObject(body("{\"type\":1,\"targetId\":\"" + orderNo + "\"}"))));
                splash = shadowOf(app).getNextStartedActivity();
            }
            Intent toMain = mainIntentAfter(splash);
            assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
            // Main is brought back and given Splash's intent, just as a single-task launch would
            // deliver it.
            back.restart().newIntent(toMain).resume();
            waitFor("order detail", () -> orderShown(back.get()) && String.join(" ", visibleTexts(back.get())).contains(orderNo));
            // Pressing back closes the order detail, so the second pass starts again from the
            // plain main screen.
            back.get().onBackPressed();
            waitFor("main again", () -> !orderShown(back.get()));
        }
    }

    @Test
    public void recreatedMainKeepsItsOneSetOfTabs() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("main screen", () -> main.get().findViewById(R.id.rg_home_tab) != null);
        main.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After recreation, MainFragment is found by its class-name tag and must hold exactly
        // three children. Restored tab fragments added again would make this count larger.
        assertEquals(3, main.get().getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName())
                .getChildFragmentManager().getFragments().size());
    }

    @Test
    public void noticesWithoutAnOrderAreDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UmengNotificationClickHandler handler = clickHandler();

        handler.dealWithCustomAction(app, new UMessage(new JSONObject(body(null))));
        // A notice with no custom payload starts no activity and posts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(EventBus.getDefault().getStickyEvent(NoticeActionEvent.class));

        handler.dealWithCustomAction(app, new UMessage(new JSONObject(body("{\"type\":2,\"targetId\":\"1\"}"))));
        // A type 2 notice is kept as a sticky event holding the raw custom text until a Main picks
        // it up.
        assertEquals("{\"type\":2,\"targetId\":\"1\"}", EventBus.getDefault().getStickyEvent(NoticeActionEvent.class).getMessage());
        MainActivity main = mainAfter(shadowOf(app).getNextStartedActivity());
        // Main's start consumes the sticky event, so none is left afterwards.
        assertNull(EventBus.getDefault().getStickyEvent(NoticeActionEvent.class));
        handler.dealWithCustomAction(app, new UMessage(new JSONObject(body("not json"))));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A custom text that is not JSON, delivered while Main is running, leaves no sticky event
        // once the looper has run, and opens no order.
        assertNull(EventBus.getDefault().getStickyEvent(NoticeActionEvent.class));
        assertFalse(orderShown(main));

        MPushActivity push = Robolectric.buildActivity(MPushActivity.class, new Intent().putExtra("body", body(null))).setup().get();
        assertFalse(orderShown(mainAfter(shadowOf(push).getNextStartedActivity())));
        assertNull(EventBus.getDefault().getStickyEvent(NoticeActionEvent.class));
    }
}
