/*
 * Callbacks a payment flow calls into: host activity, progress display, and payment outcomes.
 */
package com.bratatro.citygroup.module.order.pay;

import android.app.Activity;

public interface PayCallback {

    Activity getActivity();

    void changeProgressShow(boolean isShow);

    void hasPreparePay();

    void paySuccess();

    void payFailure();
}
