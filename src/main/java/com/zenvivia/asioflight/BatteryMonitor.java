/*
 * Keeps a process-wide snapshot of battery percentage and charging state, updated by a broadcast
 * receiver for battery-change events and read through static getters from any thread.
 * startMonitoring registers the receiver once on the application context and seeds the snapshot
 * from the sticky intent that registration returns, so readers see values at once. stopMonitoring
 * unregisters the receiver and puts the snapshot back to unknown (-1, not charging). Until the
 * first start, or after a stop, the getters return those defaults.
 */
package com.zenvivia.asioflight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryMonitor {

    private static final String TAG = "BatteryMonitor";

    // Use volatile for fields written by the receiver and read from other threads
    private static volatile int currentLevel = -1;
    private static volatile boolean currentlyCharging = false;
    /**
     * Non-null exactly while a receiver is registered, so it also serves as the "monitoring
     * active" flag checked by both start and stop.
     */
    private static BroadcastReceiver batteryReceiver = null;

    /**
     * Returns the current battery level.
     * @return Battery level (0-100) or -1 if unknown.
     */
    public static int getBatteryLevel() {
        // Return the latest value updated by the broadcast receiver
        return currentLevel;
    }

    /**
     * Returns the current charging status.
     * @return true if charging, false otherwise.
     */
    public static boolean isCharging() {
        // Return the latest value updated by the broadcast receiver
        return currentlyCharging;
    }

    /**
     * Starts monitoring battery changes. Does nothing if monitoring is already active.
     * Requires a Context to register the BroadcastReceiver.
     * @param context Application or Activity context.
     */
    public static void startMonitoring(Context context) {
        // Returning early keeps a second call from registering a second receiver and losing the
        // reference to the first.
        if (batteryReceiver != null) {
            Log.d(TAG, "Monitoring already started.");
            return;
        }
        if (context == null) {
            Log.e(TAG, "Context is null, cannot start monitoring.");
            return;
        }

        Log.d(TAG, "Starting battery monitoring...");

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only battery-change broadcasts, but the action is still
                // checked before any extras are read.
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                    // Calculate percentage
                    if (level != -1 && scale != -1 && scale != 0) {
                        // Converts the raw level to a 0-100 percentage, truncating toward zero:
                        // level 150 with scale 200 gives 0.75 * 100 = 75. This formula is repeated
                        // for the sticky intent below, so keep both copies the same.
                        int newLevel = (int)((level / (float)scale) * 100);
                        if (newLevel != currentLevel) {
                             currentLevel = newLevel;
                        }
                    } else {
                         Log.w(TAG, "Invalid battery level/scale received.");
                         // A missing extra or a zero scale makes the level unknown (-1) rather
                         // than leaving a stale percentage.
                         currentLevel = -1;
                    }

                    // Update charging status
                    boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                       status == BatteryManager.BATTERY_STATUS_FULL;
                    // A full battery counts as charging, so a device left on the charger at 100%
                    // still reports true.
                    if (charging != currentlyCharging) {
                         currentlyCharging = charging;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering on the application context means stopMonitoring must unregister from the
        // application context as well, which it does whatever context it is passed.
        Context appContext = context.getApplicationContext();
        // Battery-change broadcasts are sticky, so registration returns the last one, which seeds
        // the state without waiting for the next change.
        Intent initialIntent = appContext.registerReceiver(batteryReceiver, filter);

        // Use the initial sticky intent to set the initial state immediately
        if (initialIntent != null) {
             int level = initialIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
             int scale = initialIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
             int status = initialIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

             if (level != -1 && scale != -1 && scale != 0) {
                 currentLevel = (int)((level / (float)scale) * 100);
                 Log.d(TAG, "Initial battery level set: " + currentLevel + "%");
             } else { currentLevel = -1; }

             currentlyCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                  status == BatteryManager.BATTERY_STATUS_FULL;
             Log.d(TAG, "Initial charging status set: " + currentlyCharging);
        } else {
             Log.w(TAG, "Initial sticky battery intent was null.");
             currentLevel = -1; // Default values if initial intent fails
             currentlyCharging = false;
        }
    }

    /**
     * Stops monitoring battery changes and resets the stored state.
     * @param context The same context used to start monitoring.
     */
    public static void stopMonitoring(Context context) {
        Log.d(TAG, "Stopping battery monitoring...");
        // Both a receiver and a context are needed to unregister; otherwise only the cause is
        // logged and the stored state is left as it is.
        if (batteryReceiver != null && context != null) {
            try {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null; // Allow garbage collection
                currentLevel = -1;
                currentlyCharging = false;
                Log.d(TAG, "Battery monitoring stopped.");
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
                Log.w(TAG, "Receiver not registered or already unregistered: " + e.getMessage());
                 // Only the receiver reference is cleared on this path, so a later startMonitoring
                 // can register again.
                 batteryReceiver = null; // Null out anyway
            }
        } else {
            if(context==null) Log.e(TAG, "Context is null, cannot unregister receiver.");
            if(batteryReceiver==null) Log.d(TAG, "Monitoring was not active.");
        }
    }
}
