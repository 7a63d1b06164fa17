// Stands in for Sophix's SophixApplication (com.taobao.sophix): a stub Application that brings up the real one.
package com.taobao.sophix;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

/**
 * The real Application is the class named by @SophixEntry on a class nested in (or on) the
 * subclass. It is made in attachBaseContext, attached to the same base context, and its onCreate
 * runs from this onCreate.
 */
public class SophixApplication extends Application {

    private Application realApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Class<? extends Application> entry = findEntry();
        if (entry == null) return;
        try {
            realApplication = entry.getDeclaredConstructor().newInstance();
            attach(realApplication, base);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start " + entry.getName(), e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (realApplication != null) realApplication.onCreate();
    }

    private Class<? extends Application> findEntry() {
        for (Class<?> type = getClass(); type != SophixApplication.class; type = type.getSuperclass()) {
            SophixEntry own = type.getAnnotation(SophixEntry.class);
            if (own != null) return own.value();
            for (Class<?> nested : type.getDeclaredClasses()) {
                SophixEntry entry = nested.getAnnotation(SophixEntry.class);
                if (entry != null) return entry.value();
            }
        }
        return null;
    }

    /** Application.attach also links the app to its package; attachBaseContext alone is the fallback. */
    private static void attach(Application application, Context base) throws ReflectiveOperationException {
        Method method;
        try {
            method = Application.class.getDeclaredMethod("attach", Context.class);
        } catch (NoSuchMethodException e) {
            method = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        }
        method.setAccessible(true);
        method.invoke(application, base);
    }
}
