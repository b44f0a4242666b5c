/*
 * Builds MainActivity through its full setup, types servers into its fields and taps its controls.
 * It then checks saved preferences, toasts, the recorded service start or consent request, and the
 * enabled state of BootReceiver.
 */
package com.privebex.mydns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The main screen: its saved values, starting the custom DNS and the "start on boot" checkbox.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainActivityTest {

    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Static and shared between tests; cleared so each screen opens in its stopped state.
        BackgroundService.running = false;
    }

    private MainActivity launch(String dns1, String dns2) {
        // Fields are filled after setup, so they replace whatever the screen loaded from saved
        // values.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.dns1)).setText(dns1);
        ((EditText) activity.findViewById(R.id.dns2)).setText(dns2);
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedValuesAndToggleOff() {
        // Saved before the screen is built, so these values, not defaults, must appear.
        pref.edit().putString("dns1", "1.1.1.1").putString("dns2", "9.9.9.9").putBoolean("onBoot", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("1.1.1.1", text(activity, R.id.dns1));
        assertEquals("9.9.9.9", text(activity, R.id.dns2));
        assertTrue(((CheckBox) activity.findViewById(R.id.onBoot)).isChecked());
        // Not saved here, so the hide-notification box defaults to unchecked.
        assertFalse(((CheckBox) activity.findViewById(R.id.noOnGoing)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
        assertTrue(activity.findViewById(R.id.dns1).isEnabled());
    }

    @Test
    public void refusedConsentShowsServiceError() {
        // No prepare result is set, so the tap asks for consent through startActivityForResult.
        MainActivity activity = launch("1.1.1.1", "");
        activity.findViewById(R.id.toggleButton).performClick();

        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling consent must give the error toast and start no service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.service_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void invalidOrEmptyServersStartNothing() {
        ShadowVpnService.setPrepareResult(null);

        // A loopback address is refused for either server, each with a toast naming the wrong
        // field.
        launch("127.0.0.1", "8.8.8.8").findViewById(R.id.toggleButton).performClick();
        assertEquals(app.getString(R.string.dns1_invalid), ShadowToast.getTextOfLatestToast());

        launch("1.1.1.1", "::1").findViewById(R.id.toggleButton).performClick();
        assertEquals(app.getString(R.string.dns2_invalid), ShadowToast.getTextOfLatestToast());

        // With both fields empty, the tap leaves the toggle off and the fields empty.
        MainActivity activity = launch("", "");
        activity.findViewById(R.id.toggleButton).performClick();
        assertEquals("", text(activity, R.id.dns1));
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());

        // None of the three taps may start the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void validServersAreSavedAndServiceStarted() {
        ShadowVpnService.setPrepareResult(null);
        launch("1.1.1.1", "8.8.4.4").findViewById(R.id.toggleButton).performClick();

        // Valid servers are saved before the service starts, so the service can read them.
        assertEquals("1.1.1.1", pref.getString("dns1", null));
        assertEquals("8.8.4.4", pref.getString("dns2", null));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onBootSavesAndSwitchesBootReceiver() {
        MainActivity activity = launch("", "");
        ComponentName receiver = new ComponentName(app, BootReceiver.class);

        // Each tap saves the box and switches BootReceiver's component state, so boot broadcasts
        // reach it only while start on boot is checked.
        activity.findViewById(R.id.onBoot).performClick();
        assertTrue(pref.getBoolean("onBoot", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));

        activity.findViewById(R.id.onBoot).performClick();
        assertFalse(pref.getBoolean("onBoot", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

}
