// Stands in for Umeng push's UmengNotifyClickActivity (com.umeng.message): the activity a tapped vendor push opens.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Hands the launching intent (push JSON in the "body" extra) to onMessage. */
public class UmengNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    public void onMessage(Intent intent) {
    }
}
