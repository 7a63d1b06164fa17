// Stands in for update_app's UpdateCallback (com.vector.update_app): the steps of an update check.
package com.vector.update_app;

/**
 * UpdateAppManager.checkNewApp calls onBefore, then after the answer onAfter, then hasNewApp or
 * noNewApp, all on the main thread.
 */
public abstract class UpdateCallback {

    /** Turns the server's answer into a bean; isUpdate() decides between hasNewApp and noNewApp. */
    protected abstract UpdateAppBean parseJson(String json);

    /** Shows the update dialog by default. */
    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialogFragment();
    }

    protected void onBefore() {
    }

    protected void onAfter() {
    }

    /** error tells why: no newer version, a failed request or an unreadable answer. */
    protected void noNewApp(String error) {
    }
}
