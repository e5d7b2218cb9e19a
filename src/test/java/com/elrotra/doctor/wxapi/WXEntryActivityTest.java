/*
 * Resolves an explicit intent for WXEntryActivity through the package manager and checks that it
 * is exported. It then launches the activity with a "result" extra and expects it to be finishing
 * once setup returns.
 */
package com.elrotra.doctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatCallbackIsHandledAndFinishes() {
        Intent callback = new Intent().setClassName("com.elrotra.doctor", "com.elrotra.doctor.wxapi.WXEntryActivity")
                .putExtra("result", 0);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(callback, 0);
        // Being exported lets apps outside this package start it.
        assertTrue(info.activityInfo.exported);
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
        assertTrue(activity.isFinishing());
    }
}
