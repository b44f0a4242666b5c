/*
 * Gets the user's VPN consent, then starts BackgroundService and closes. onCreate calls
 * onActivityResult directly when consent already exists, or else opens the system consent prompt,
 * whose answer arrives in onActivityResult; the activity finishes either way.
 */
package com.privebex.mydns;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

public class BootActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            startService(new Intent(this, BackgroundService.class));
            finish();
            // No enter animation and a fade-out exit make this activity close with little visible.
            overridePendingTransition(0, android.R.anim.fade_out);
        } else {
            Toast.makeText(this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = VpnService.prepare(this);

        if (intent == null) { // Passing `null` intent means that VPN is already prepared
            // The request code is never read, so only the result code matters.
            onActivityResult(0, Activity.RESULT_OK, null);
        } else { // Start an activity for prompting the user to prepare VPN
            startActivityForResult(intent, 0);
        }
    }

}
