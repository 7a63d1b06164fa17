// Stands in for Alipay's PayTask (com.alipay.sdk.app): payment; Alipay is not reachable here, so nothing is ever paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Always answers resultStatus 4000 (payment failed); never 9000. */
    public String pay(String orderInfo, boolean showPayLoading) {
        return "resultStatus={4000};memo={Alipay is not available on this device};result={}";
    }
}
