/*
 * Sends the boot broadcast straight to BootReceiver, takes the activity intent it recorded and
 * builds BootActivity from it, then checks how the service start depends on VPN consent.
 */
package com.privebex.mydns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Start on boot: BOOT_COMPLETED opens BootActivity, which starts the service once consent is given.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private BootActivity boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Started from a receiver's context, the activity needs a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(BootActivity.class, intent).setup().get();
    }

    @Test
    public void preparedBootStartsServiceAndFinishes() {
        // With prepare giving null no consent is needed, so the service starts at once.
        ShadowVpnService.setPrepareResult(null);
        BootActivity activity = boot();

        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(android.R.anim.fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void refusedConsentShowsServiceError() {
        // No prepare result is set here, and BootActivity asks for consent, as the recorded
        // start-for-result shows.
        BootActivity activity = boot();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled consent must give the error toast and start nothing, yet still close the
        // activity.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.service_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

}
