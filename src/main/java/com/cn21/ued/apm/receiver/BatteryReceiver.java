/*
 * Turns each battery broadcast into a whole percentage and a charge state stored in
 * AppState.deviceExtra.
 */
package com.cn21.ued.apm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.cn21.ued.apm.config.AppState;

/**
 * Keeps the battery state as the device's extra description, "level%,charging".
 */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A missing level or a non-positive scale would give a bogus percentage or divide by zero,
        // so the earlier value is kept.
        if (level < 0 || scale <= 0) {
            return;
        }
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        // Integer percent: level 45 on scale 200 gives 45*100/200 = 22; a full battery counts as
        // charging.
        AppState.deviceExtra = (level * 100 / scale) + "%," + (charging ? "charging" : "discharging");
    }
}
