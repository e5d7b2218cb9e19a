/*
 * Stand-in for the Umeng share SDK's WeChat callback page (a third-party SDK that no registry
 * serves). WeChat starts the app's wxapi.WXEntryActivity with its callback intent; this plain
 * Activity takes that intent and finishes.
 */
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
