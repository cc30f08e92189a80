/*
 * Checks BatteryMonitor's static snapshot of battery level and charging state against Robolectric
 * broadcasts. Each test sends battery changes as sticky broadcasts, drains the main looper, and
 * reads the snapshot through the monitor's static getters. Receiver registration is counted
 * through the application's shadow. The tests cover seeding from the sticky intent on start,
 * following changes, resetting on stop, null contexts, repeated starts and malformed extras; the
 * value -1 stands for an unknown level.
 */
package com.zenvivia.asioflight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopMonitoring() {
        // The monitor is reached only through static methods, so stopping after every test keeps
        // one test's receiver and snapshot from carrying into the next.
        BatteryMonitor.stopMonitoring(app);
    }

    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /** Sends a battery change as Android does (sticky) and lets the main looper deliver it. */
    private void send(Intent intent) {
        // A sticky broadcast is kept after delivery, so a receiver registered later still gets the
        // last battery state.
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int registeredReceivers() {
        return shadowOf(app).getRegisteredReceivers().size();
    }

    private static void assertSnapshot(int level, boolean charging) {
        assertEquals(level, BatteryMonitor.getBatteryLevel());
        assertEquals(charging, BatteryMonitor.isCharging());
    }

    @Test
    public void startSeedsSnapshotFromStickyIntent() {
        // 150 out of 200 is expected to become the percentage 75.
        send(battery(150, 200, BatteryManager.BATTERY_STATUS_CHARGING));

        BatteryMonitor.startMonitoring(app);

        assertSnapshot(75, true);
        assertEquals(1, registeredReceivers());
    }

    @Test
    public void followsBatteryChanges() {
        BatteryMonitor.startMonitoring(app);

        // The status FULL is expected to count as charging.
        send(battery(37, 100, BatteryManager.BATTERY_STATUS_FULL));
        assertSnapshot(37, true);

        send(battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertSnapshot(10, false);
    }

    @Test
    public void stopResetsSnapshotAndIgnoresLaterChanges() {
        send(battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        BatteryMonitor.startMonitoring(app);

        BatteryMonitor.stopMonitoring(app);
        assertSnapshot(-1, false);
        assertEquals(0, registeredReceivers());

        send(battery(80, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        assertSnapshot(-1, false);
    }

    @Test
    public void nullContextOrSecondStartChangesNothing() {
        // A null context is expected to register nothing and leave the snapshot unknown.
        BatteryMonitor.startMonitoring(null);
        assertSnapshot(-1, false);
        assertEquals(0, registeredReceivers());

        send(battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        BatteryMonitor.startMonitoring(app);
        send(battery(90, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        // A second start is expected to keep a single receiver and not reseed the snapshot; the
        // later (90, true) value comes from the broadcast itself.
        BatteryMonitor.startMonitoring(app);
        assertEquals(1, registeredReceivers());

        // Stopping with a null context is expected to leave both the receiver and the snapshot as
        // they were.
        BatteryMonitor.stopMonitoring(null);
        assertSnapshot(90, true);
        assertEquals(1, registeredReceivers());
    }

    @Test
    public void unusableStickyIntentGivesUnknownLevel() {
        // No battery broadcast has been sent yet, so there is no sticky intent to seed from.
        BatteryMonitor.startMonitoring(app);
        assertSnapshot(-1, false);
        BatteryMonitor.stopMonitoring(app);

        // An intent with no extras at all.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED));
        BatteryMonitor.startMonitoring(app);
        assertSnapshot(-1, false);
        BatteryMonitor.stopMonitoring(app);

        // A scale of 0 makes the level unknown, but the status is still read, so charging stays
        // true.
        send(battery(50, 0, BatteryManager.BATTERY_STATUS_FULL));
        BatteryMonitor.startMonitoring(app);
        assertSnapshot(-1, true);
    }

    @Test
    public void invalidChangeMakesLevelUnknown() {
        send(battery(60, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        BatteryMonitor.startMonitoring(app);

        send(battery(60, 0, BatteryManager.BATTERY_STATUS_CHARGING));
        assertSnapshot(-1, true);
    }

    @Test
    public void stopAfterReceiverWasRemovedLetsMonitoringStartAgain() {
        BatteryMonitor.stopMonitoring(app);
        assertSnapshot(-1, false);

        send(battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        BatteryMonitor.startMonitoring(app);
        // The receiver is removed without the monitor knowing. The following stop keeps the
        // snapshot at (50, true), yet a later start is still expected to register again.
        shadowOf(app).clearRegisteredReceivers();
        BatteryMonitor.stopMonitoring(app);
        assertSnapshot(50, true);

        BatteryMonitor.startMonitoring(app);
        assertEquals(1, registeredReceivers());
    }
}
