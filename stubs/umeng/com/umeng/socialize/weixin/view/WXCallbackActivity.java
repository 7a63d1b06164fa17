// Stands in for Umeng share's WXCallbackActivity (com.umeng.socialize.weixin.view): where WeChat returns; nothing to handle here.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
