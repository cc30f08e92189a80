/*
 * Acts as the host app for BatteryMonitor under Robolectric and prints the reported level and
 * charging flag after starting, after one battery change, and after stopping. A battery broadcast
 * is sent before startMonitoring so the monitor has a sticky value to read when it starts. Every
 * broadcast is followed by draining the main looper, so the monitor has seen the change before
 * anything is printed.
 */
package com.zenvivia.asioflight;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: plays the host's part under Robolectric, which stands in for the device.
 * Run it with: mvn -q test -Dtest=BatteryMonitorExample
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorExample {

    private final Context app = RuntimeEnvironment.getApplication();

    private void sendBattery(int level, int scale, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // Runs the queued main-looper work now, so the broadcast reaches any registered receiver
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String when) {
        System.out.println(when + ": level " + BatteryMonitor.getBatteryLevel()
                + "%, charging " + BatteryMonitor.isCharging());
    }

    @Test
    public void run() {
        // Level 150 on a scale of 200; the test suite expects this to read as 75%.
        sendBattery(150, 200, BatteryManager.BATTERY_STATUS_DISCHARGING);
        BatteryMonitor.startMonitoring(app);
        print("started");

        sendBattery(76, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        print("changed");

        BatteryMonitor.stopMonitoring(app);
        print("stopped");
    }
}
