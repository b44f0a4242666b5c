package com.privebex.mydns;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.Inet4Address;
import java.net.InetAddress;

public class MainActivity extends Activity {

    /**
     * Registered by BackgroundService in onStartCommand. Until then stopVpn does nothing.
     */
    private static StopListener listener;

    /**
     * Either asks for VPN consent or goes straight to onActivityResult with RESULT_OK.
     */
    private void startVpn() {
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    public static void setListener(StopListener stopListener) {
        listener = stopListener;
    }

    private void setBootReceiverEnabled(boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(this, BootReceiver.class);
        // DONT_KILL_APP keeps the process alive while the receiver state changes.
        getPackageManager().setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Accepts only IPv4 addresses that are neither loopback nor 0.0.0.0. Any exception, including
     * failed resolution, counts as invalid.
     */
    private boolean isValidDns(String ip) {
        boolean isValid = false;

        try {
            InetAddress address = InetAddress.getByName(ip);
            if (address instanceof Inet4Address) {
                if (!address.isLoopbackAddress()) {
                    if (!address.isAnyLocalAddress()) {
                        isValid = true;
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return isValid;
    }

    private void stopVpn() {
        if (listener != null) {
            listener.onStopRequested();
        }
    }

    private boolean saveDnsSettings() {

        boolean ipValidity = true;
        boolean ipNotEmpty = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // DNS value validation
        String dns1 = ((EditText) findViewById(R.id.dns1)).getText().toString();
        if (!dns1.isEmpty()) { // IP is not empty
            if (isValidDns(dns1)) { // IP is specified and valid
                pref.edit().putString("dns1", dns1).apply(); // Save the IPv4 address
            } else { // IP is specified but invalid
                Toast.makeText(this, getString(R.string.dns1_invalid), Toast.LENGTH_SHORT).show();
                ipValidity = false;
            }
        } else { // IP is empty and valid
            ipNotEmpty = false;
            pref.edit().putString("dns1", "").apply();
        }

        String dns2 = ((EditText) findViewById(R.id.dns2)).getText().toString();
        if (!dns2.isEmpty()) { // IP is not empty
            ipNotEmpty = true;
            if (isValidDns(dns2)) { // IP is specified and valid
                pref.edit().putString("dns2", dns2).apply(); // Save the IPv4 address
            } else { // IP is specified but invalid
                Toast.makeText(this, getString(R.string.dns2_invalid), Toast.LENGTH_SHORT).show();
                ipValidity = false;
            }
        } else { // IP is empty and valid
            pref.edit().putString("dns2", "").apply();
        }

        // Valid only if no IP is invalid and at least one IP is specified
        return ipValidity && ipNotEmpty;
    }

    /**
     * Inputs are disabled while running because the service reads them only at start.
     */
    private void updateUi() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        EditText dns1 = findViewById(R.id.dns1);
        dns1.setText(pref.getString("dns1", ""));
        dns1.setEnabled(!BackgroundService.running);

        EditText dns2 = findViewById(R.id.dns2);
        dns2.setText(pref.getString("dns2", ""));
        dns2.setEnabled(!BackgroundService.running);

        CheckBox onBoot = findViewById(R.id.onBoot);
        onBoot.setChecked(pref.getBoolean("onBoot", false));
        onBoot.setEnabled(!BackgroundService.running);

        CheckBox noOnGoing = findViewById(R.id.noOnGoing);
        noOnGoing.setChecked(pref.getBoolean("noOnGoing", false));
        noOnGoing.setEnabled(!BackgroundService.running);

        ToggleButton toggleButton = findViewById(R.id.toggleButton);
        toggleButton.setChecked(BackgroundService.running);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The service starts only when validation passes, so it never sees an invalid stored
        // value.
        if (resultCode == Activity.RESULT_OK) {
            if (saveDnsSettings()) {
                // if DNS server IPs are valid, then start the service
                startService(new Intent(this, BackgroundService.class));
            } else {
                updateUi(); // Reset UI to the values saved in SharedPrefs
            }
        } else {
            Toast.makeText(this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            updateUi(); // Upon error, update UI by fetching data from SharedPrefs
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Observe VPN service
        BackgroundService.setListener(this::updateUi);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Start VPN service on startup
        CheckBox onBoot = findViewById(R.id.onBoot);
        // Keeps the stored flag and the boot receiver's enabled state in step.
        onBoot.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("onBoot", isChecked).apply();
            setBootReceiverEnabled(isChecked);
        });

        // Hide VPN service status notification in the notification bar
        CheckBox noOnGoing = findViewById(R.id.noOnGoing);
        noOnGoing.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("noOnGoing", isChecked).apply();
        });

        // Update user interface
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
    }

    /**
     * After 500 ms, if the service still runs and this screen is not being recreated (as on
     * rotation), an alarm restarts the service one second later and this process is killed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // While the service is running, schedule a restart of the service and kill the process
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BackgroundService.running && !isChangingConfigurations()) {
                    Intent intent = new Intent(MainActivity.this, BackgroundService.class);
                    PendingIntent pi = PendingIntent.getService(MainActivity.this, 0, intent, 0);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // Chooses the most exact alarm call the API level offers, waking the device if
                    // needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 1000, pi);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 1000, pi);
                    } else {
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 1000, pi);
                    }
                    android.os.Process.killProcess(android.os.Process.myPid()); // Fully close the app
                }
            }
        }, 500);
    }

    /**
     * Click handler. The running flag decides start or stop, and the service listener then
     * refreshes the toggle.
     */
    public final void toggle(View view) {
        if (BackgroundService.running) {
            stopVpn();
        } else {
            startVpn();
        }
    }

    /**
     * Listener to stop the VPN service
     */
    public interface StopListener {
        void onStopRequested();
    }

}
