package com.privebex.mydns;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class BackgroundService extends VpnService {

    /**
     * Static flag read by MainActivity to choose start or stop and to lock the inputs. It is set
     * true in startTracking and false only at the end of stopTracking.
     */
    public static boolean running; // VPN service State

    private final Handler handler = new Handler();
    /**
     * Static so the activity can register before the service exists. Only one observer is kept,
     * and a later call replaces it.
     */
    private static StateListener listener;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private ParcelFileDescriptor tunnel;
    private PendingIntent contentIntent;
    private String speedValue;
    private String speedUnit;
    private Bitmap iconBitmap;
    private Canvas iconCanvas;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();
    private Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); // Used for the speed unit
    private Typeface condensedTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); // Used for the speed value
    private boolean foreground;
    private long lastTxBytes;
    private long lastRxBytes;
    private long lastTimestamp;
    private long timestamp;
    private long txBytes;
    private long rxBytes;
    private float density;
    private int lastShownSpeed;
    private int speed;

    /**
     * Samples total device traffic once a second and shows the larger of upload and download rate
     * in bytes per second.
     */
    private final Runnable speedRunnable = new Runnable() {
        @SuppressWarnings("IntegerDivisionInFloatingPointContext")
        @Override
        public void run() {
            // Rescheduled before doing any work so the loop keeps going. Only the removeCallbacks
            // in stopTracking ends it.
            handler.postDelayed(speedRunnable, 1000);

            timestamp = SystemClock.elapsedRealtime();
            txBytes = TrafficStats.getTotalTxBytes();
            rxBytes = TrafficStats.getTotalRxBytes();

            // Example: 2,500,000 bytes received over 1000 ms and 40,000 sent gives speed
            // 2,500,000.
            speed = (int) Math.max((txBytes - lastTxBytes) / ((timestamp - lastTimestamp) / 1000f),
                    (rxBytes - lastRxBytes) / ((timestamp - lastTimestamp) / 1000f));

            lastTimestamp = timestamp;
            lastTxBytes = txBytes;
            lastRxBytes = rxBytes;

            // Updates the notification icon if current or last shown speed is at least 1KB/s.
            // The current speed is kept as the last shown one so the icon is redrawn once more when the speed drops below 1000

            if ((speed >= 1000) || (lastShownSpeed >= 1000)) {
                lastShownSpeed = speed;
                updateNotification(speed);
            }
        }
    };

    /**
     * Listener to observe changes in state of the VPN service
     */
    public interface StateListener {
        void onStateChanged();
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Fewer characters get a larger size so every value fits the 24 dp icon.
     */
    private int getTextSize(String text) {

        // Text size of notification number depending on the number of characters

        switch (text.length()) {

            case 1: // 1 character speeds like 0 or 9
                return dpToPx(18);
            case 2: // 2 character speeds like 10 or 99
                return dpToPx(16);
            case 3: // 3 character speeds like 999, 1.5 or 99+
                return dpToPx(14);
            case 4: // 4 character speeds like 12.5
                return dpToPx(12);
            // createSpeedIcon only produces values of 1 to 4 characters, so it never gets 0 from
            // here.
            default:
                return 0;
        }
    }

    /**
     * External component listens to changed state of VPN service
     *
     * @param stateListener An external component observing VPN state
     */
    public static void setListener(StateListener stateListener) {
        listener = stateListener;
    }

    /**
     * Static, minimum-priority notification without the speed icon. releaseResources drops the
     * icon objects afterwards, so updateNotification must not run after this.
     */
    private void startForegroundNotification(boolean keepNotification) {
        notificationBuilder
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setLargeIcon(Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), dpToPx(64), dpToPx(64), true))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.is_running))
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MIN);
        // Same id as updateNotification, so either call replaces the one notification.
        startForeground(1337, notificationBuilder.build());
        foreground = true;
        releaseResources();

        if (!keepNotification) {
            startService(new Intent(this, DummyService.class));
        }
    }

    /**
     * Example mappings: 999 gives "0" KB/s, 45,600 gives "45" KB/s, 2,345,678 gives "2.3" MB/s,
     * 150,000,000 gives "99+" MB/s.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private Icon createSpeedIcon(int speed) {

        // Current speed in KB/s
        if (speed < 1000) { // Show the speed as 0KB/s
            speedValue = "0";
            speedUnit = "KB/s";
        } else if ((speed >= 1000) && (speed < 1000000)) { // Show the KB/s speed (for KB's multiple of thousands)
            speedValue = String.valueOf(speed / 1000);
            speedUnit = "KB/s";
        } else if ((speed >= 1000000) && (speed <= 99000000)) { // Show the MB/s speed with 1 decimal
            // Locale.US forces a decimal point, keeping the value at 3 or 4 characters ("1.0" to
            // "99.0") for getTextSize.
            speedValue = String.format(Locale.US, "%.1f", speed / 1000000f);
            speedUnit = "MB/s";
        } else { // Speeds above 99 MB/s
            speedValue = "99+";
            speedUnit = "MB/s";
        }

        iconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // Clear the Bitmap for each invocation
        paint.setTypeface(boldTypeface);
        paint.setTextSize(dpToPx(10));
        paint.getTextBounds(speedUnit, 0, speedUnit.length(), textBounds); // Speed unit in KB/s or MB/s
        // Unit baseline sits at the bitmap's bottom edge, horizontally centred.
        iconCanvas.drawText(speedUnit, (iconBitmap.getWidth() - textBounds.width()) / 2, iconBitmap.getHeight(), paint);
        paint.setTypeface(condensedTypeface);
        paint.setTextSize(getTextSize(speedValue));
        paint.getTextBounds(speedValue, 0, speedValue.length(), textBounds); // Speed value
        // Value baseline sits at its own text height, so it is drawn flush with the top.
        iconCanvas.drawText(speedValue, (iconBitmap.getWidth() - textBounds.width()) / 2, textBounds.height(), paint);
        return Icon.createWithBitmap(iconBitmap);
    }

    /**
     * Must run only after onStartCommand has created the notification objects and bitmap, which
     * both branches use.
     */
    private void startTracking() {

        running = true;

        if (listener != null) {
            listener.onStateChanged(); // Observer
        }

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("noOnGoing", false)) { // Ongoing notification disabled
            startForegroundNotification(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Track speed for Android M and later when checkbox is unchecked
            lastTimestamp = SystemClock.elapsedRealtime();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            lastRxBytes = TrafficStats.getTotalRxBytes();
            // Starting at 1000 makes the first tick draw the icon even when idle, and that call
            // enters the foreground.
            lastShownSpeed = 1000;
            paint.setColor(Color.WHITE);
            handler.postDelayed(speedRunnable, 1000);
        } else { // Before Android M
            startForegroundNotification(true);
        }
    }

    /**
     * iconBitmap must still be non-null here. It is recycled and every drawing object is nulled,
     * so this instance can draw no icon afterwards.
     */
    private void releaseResources() {
        notificationBuilder = null;
        contentIntent = null;
        notificationManager = null;
        iconBitmap.recycle();
        iconBitmap = null;
        iconCanvas = null;
        paint = null;
        boldTypeface = null;
        condensedTypeface = null;
        textBounds = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateNotification(int speed) {

        notificationBuilder
                .setSmallIcon(createSpeedIcon(speed))
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) { // Android 6.0
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.is_running));
        }

        // The first update promotes the service to the foreground. Later ones only replace the
        // notification.
        if (foreground) {
            notificationManager.notify(1337, notificationBuilder.build()); // Keep calling notify
        } else {
            startForeground(1337, notificationBuilder.build());
            foreground = true;
        }
    }

    /**
     * Callbacks are removed first so no icon update runs after the tunnel closes.
     */
    private void stopTracking() {

        handler.removeCallbacks(speedRunnable);

        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
        }

        stopForeground(true);
        foreground = false;
        stopSelf();
        // Cleared before notifying so the observer's updateUi reads the stopped state.
        running = false;
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /**
     * A null installer counts as not from a valid installer.
     */
    boolean isInstalledFromPlayStore() {
        // A list with valid installers package name
        List<String> validInstallerPackages = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        // The package name of the installer
        String installer = getPackageManager().getInstallerPackageName(getPackageName());

        return installer != null && validInstallerPackages.contains(installer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTracking();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        stopTracking();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!isInstalledFromPlayStore()) { // Stop the service if app isn't installed from Google Play
            Toast.makeText(this, getString(R.string.install_play_store), Toast.LENGTH_LONG).show();
            stopTracking();
            return START_NOT_STICKY;
        }

        // Rebuilt on every start command; paint, the typefaces and textBounds are not.
        notificationBuilder = new Notification.Builder(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        density = getResources().getDisplayMetrics().density;

        // Pre-create objects for the notification icons to avoid overhead on every notification update
        iconBitmap = Bitmap.createBitmap(dpToPx(24), dpToPx(24), Bitmap.Config.ARGB_8888);
        iconCanvas = new Canvas(iconBitmap);

        // Open MainActivity when clicking on the notification
        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Support stopping this service from Activity
        MainActivity.setListener(() -> {
            stopTracking();
        });

        Builder builder = new Builder();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        final String[] excludedPackages = new String[]{
                "com.android.vending", // Google Play Store
                "com.xiaomi.hm.health", // Mi Fit
        };

        // Exclusions apply only above LOLLIPOP, i.e. from API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Loop over the packages to exclude
            for (String excludedPackage : excludedPackages) {
                // A package that is not installed throws NameNotFoundException and is skipped.
                try {
                    // Exclude from VPN service
                    builder.addDisallowedApplication(excludedPackage);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        // Custom VPN interface
        builder
                .addAddress("10.1.10.1", 32)
                .addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128);

        // Custom DNS servers
        if (!pref.getString("dns1", "").isEmpty()) {
            // An empty string means unset. MainActivity stores only validated IPv4 text or an
            // empty string.
            builder.addDnsServer(pref.getString("dns1", ""));
        }

        if (!pref.getString("dns2", "").isEmpty()) {
            builder.addDnsServer(pref.getString("dns2", ""));
        }

        // Returns null when the VPN is not prepared or permission was revoked.
        tunnel = builder.establish();

        if (tunnel == null) {
            // VPN is not prepared or already revoked
            Toast.makeText(this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            stopTracking();
            return START_NOT_STICKY;
        } else {
            startTracking();
            // Sticky so the system may restart the service after it is killed.
            return START_STICKY;
        }
    }

}
