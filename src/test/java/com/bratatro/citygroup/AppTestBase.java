package com.bratatro.citygroup;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.repository.Detailing;
import com.bratatro.citygroup.repository.LoginRepository;
import com.bratatro.citygroup.request.Result;
import com.bratatro.citygroup.utilitie.AppExecutorsKt;
import com.github.carecluse.superutil.CacheDiskUtils;
import com.github.carecluse.superutil.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import citygroup.server.StubServer;
import io.objectbox.BoxStore;
import kotlin.Unit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in server: the server is started once per JVM, and the app's own
 * server setting is pointed at it the way ChangeBaseUrlActivity's custom entry stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final int PORT = Integer.parseInt(System.getenv().getOrDefault("STUB_PORT", "8080"));
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    @Before
    public void pointAppAtServer() throws Exception {
        StubServer.start(PORT);
        SPUtils.put("base_url", BASE_URL);
        SPUtils.put("is_release_server", false);
        SPUtils.put("is_domain_server", false);
    }

    /** A device runs one Application per process; here each test gets one, so the process-wide defaults go. */
    @After
    public void endProcess() throws Exception {
        CountDownLatch ioDone = new CountDownLatch(1);
        AppExecutorsKt.runOnIoThread(() -> {
            ioDone.countDown();
            return Unit.INSTANCE;
        });
        ioDone.await(10, TimeUnit.SECONDS);
        try {
            BoxStore.getDefault().close();
        } catch (IllegalStateException noStore) {
            // nothing was built
        }
        BoxStore.clearDefaultStore();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Logs a user in by SMS code through the app's own repository, as LoginViewModel does, and caches
     * it as LoginActivity does. The phone should be unique to the test class: the server lives on.
     */
    public static User login(String phone) {
        Map<String, String> sms = new HashMap<>();
        sms.put("phone", phone);
        sms.put("type", "5");
        Detailing<Result> sent = LoginRepository.Companion.getInstance().sendSms(sms);
        waitFor("sms sent", () -> sent.getData().getValue() != null);
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", StubServer.lastSmsCode(phone));
        params.put("type", "0");
        Detailing<User> login = LoginRepository.Companion.getInstance().login(false, params);
        waitFor("login", () -> login.getData().getValue() != null);
        User user = login.getData().getValue();
        LoginRepository.Companion.getInstance().cacheUser(user);
        waitFor("user cached", () -> {
            User cached = CacheDiskUtils.getInstance().getParcelable("user_info", User.CREATOR);
            return cached != null && user.getToken().equals(cached.getToken());
        });
        return user;
    }

    /** Lets the main looper and the app's background requests run until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The texts a person sees on the activity's screen, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
