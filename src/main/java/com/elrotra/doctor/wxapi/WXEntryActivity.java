/*
 * Activity that inherits all of its behaviour unchanged from Umeng's WXCallbackActivity.
 */
package com.elrotra.doctor.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
