/*
 * Drives BackgroundService the way the app does. setUp opens MainActivity with saved servers, and
 * a tap on its toggle records a start intent. runStartedService then builds the service from that
 * intent, since Robolectric records started services without running them. The VPN builder shadow
 * shows what the service asked for, and static and private fields are read back. Speed and restart
 * tests advance the main looper's clock, which drives the service's per-second loop and the
 * delayed restart after leaving the screen.
 */
package com.privebex.mydns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.privebex.mydns.stubs.ShadowVpnServiceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * BackgroundService started from the main screen's toggle, on the VPN stand-in in stubs/: the
 * VPN, the speed notification, hiding it, stopping, and the restart after leaving the screen.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class BackgroundServiceTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test, so the running flag and the last built tunnel are cleared
        // before each one.
        BackgroundService.running = false;
        ShadowVpnServiceBuilder.established = null;
        // A null prepare result means consent is already given, so a toggle tap starts the service
        // directly instead of asking.
        ShadowVpnService.setPrepareResult(null);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(0);
        // Saved before the screen is built, so it loads these servers and the service reads them
        // back as its DNS servers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dns1", "1.1.1.1").putString("dns2", "8.8.8.8").apply();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Sets the installer package; without it the service shows the install_play_store toast and
     * stops, as notFromPlayStopsWithoutVpn checks.
     */
    private void installFromPlay() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    /**
     * Taps the toggle and runs the service with the intent that it started.
     */
    private BackgroundService start() {
        activity.findViewById(R.id.toggleButton).performClick();
        return runStartedService();
    }

    private BackgroundService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * While running, the toggle is checked and the server field and hide-notification checkbox are
     * locked; when stopped, the reverse holds.
     */
    private void assertUi(boolean running) {
        assertEquals(running, BackgroundService.running);
        assertEquals(running, ((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
        assertEquals(!running, activity.findViewById(R.id.dns1).isEnabled());
        assertEquals(!running, activity.findViewById(R.id.noOnGoing).isEnabled());
    }

    @Test
    public void fromPlayEstablishesVpnWithSavedServers() {
        installFromPlay();
        // The builder shadow rejects packages that are not installed, so this one must exist for
        // the service to exclude it from the VPN.
        shadowOf(app.getPackageManager()).addPackage("com.xiaomi.hm.health");
        start();

        ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.established;
        assertEquals(Arrays.asList("10.1.10.1/32", "fd00:1:fd00:1:fd00:1:fd00:1/128"), vpn.addresses);
        assertEquals(Arrays.asList("1.1.1.1", "8.8.8.8"), vpn.dnsServers);
        assertEquals(Collections.singletonList("com.xiaomi.hm.health"), vpn.disallowedApplications);
        assertUi(true);
    }

    @Test
    public void notFromPlayStopsWithoutVpn() {
        BackgroundService service = start();

        assertEquals(app.getString(R.string.install_play_store), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowVpnServiceBuilder.established);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertUi(false);
    }

    @Test
    public void notPreparedShowsServiceError() {
        installFromPlay();
        // Tapped while prepare still gives null, so the screen starts the service; consent is
        // withdrawn only afterwards, making establish() return null inside the service. Set before
        // the tap, the screen would ask for consent instead.
        activity.findViewById(R.id.toggleButton).performClick();
        ShadowVpnService.setPrepareResult(new Intent());
        BackgroundService service = runStartedService();

        assertEquals(app.getString(R.string.service_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertUi(false);
    }

    /**
     * Adds the bytes to the download total, lets one second pass and returns the value and unit
     * that the speed loop drew.
     */
    private List<String> tick(BackgroundService service, int bytes) {
        // Totals are cumulative, so each call adds to the previous total; the speed shown is the
        // change over the one second idled.
        ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + bytes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Arrays.asList(ReflectionHelpers.getField(service, "speedValue"), ReflectionHelpers.getField(service, "speedUnit"));
    }

    @Test
    public void speedBecomesTheNotificationIcon() throws Exception {
        installFromPlay();
        BackgroundService service = start();

        // Speeds use steps of 1000 and truncate: 999 bytes in a second show as 0 KB/s, 1000 as 1
        // KB/s, 999,999 as 999 KB/s.
        assertEquals(Arrays.asList("0", "KB/s"), tick(service, 999));
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The small icon is a bitmap, not a resource, since the speed text is drawn into it each
        // tick.
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());

        assertEquals(Arrays.asList("1", "KB/s"), tick(service, 1000));
        assertEquals(Arrays.asList("999", "KB/s"), tick(service, 999_999));
        // From 1,000,000 bytes a second the unit changes to MB/s with one decimal; just above
        // 99,000,000 the value is capped as 99+.
        assertEquals(Arrays.asList("1.0", "MB/s"), tick(service, 1_000_000));
        assertEquals(Arrays.asList("99.0", "MB/s"), tick(service, 99_000_000));
        assertEquals(Arrays.asList("99+", "MB/s"), tick(service, 99_000_008));
        assertNotNull(shadowOf(notificationManager).getNotification(1337));

        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenNotificationIsRemovedByDummyService() {
        installFromPlay();
        // Checking the hide-notification box before starting makes the service post at minimum
        // priority and start DummyService.
        activity.findViewById(R.id.noOnGoing).performClick();
        BackgroundService service = start();

        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Notification.PRIORITY_MIN, shadowOf(service).getLastForegroundNotification().priority);
        // start() already consumed BackgroundService's intent, so the next recorded start is the
        // one the service made.
        Intent dummy = shadowOf(app).getNextStartedService();
        assertEquals(DummyService.class.getName(), dummy.getComponent().getClassName());

        Robolectric.buildService(DummyService.class, dummy).create().startCommand(0, 1);
        assertNull(shadowOf(notificationManager).getNotification(1337));
        assertTrue(BackgroundService.running);
        // Removing the notification must not stop the VPN service itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    private void assertStopped(BackgroundService service) {
        // The tunnel descriptor from the builder shadow is backed by an open file, so closing it
        // makes it invalid.
        ParcelFileDescriptor tunnel = ReflectionHelpers.getField(service, "tunnel");
        assertFalse(tunnel.getFileDescriptor().valid());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Two seconds of looper time let any pending speed tick run; notification 1337 must still
        // be gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(notificationManager).getNotification(1337));
        assertUi(false);
    }

    @Test
    public void toggleWhileRunningStops() {
        installFromPlay();
        BackgroundService service = start();
        activity.findViewById(R.id.toggleButton).performClick();
        assertStopped(service);
    }

    @Test
    public void revokeStops() {
        installFromPlay();
        BackgroundService service = start();
        service.onRevoke();
        assertStopped(service);
    }

    @Test
    public void leavingTheScreenWhileRunningSchedulesRestart() {
        controller.pause().stop();
        // Leaving the screen while nothing runs schedules no alarm and keeps the process alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        installFromPlay();
        controller.restart();
        start();
        // Recreating the screen passes through a stop too, but must not trigger the restart.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        controller.pause().stop();
        // The restart waits 500 ms after onStop: at 499 ms no alarm exists yet, and one more
        // millisecond schedules it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm wakes the device exactly one second after it is set and starts
        // BackgroundService, and the process is killed meanwhile.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals(BackgroundService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

}
