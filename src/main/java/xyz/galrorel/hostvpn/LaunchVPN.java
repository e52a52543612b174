/*
 * Launches the VPN for one stored profile. It reads the profile UUID from a MAIN intent extra,
 * gets the system's VPN consent if it is still needed, then starts OpenVPNService with that UUID
 * and closes itself.
 */
package xyz.galrorel.hostvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import xyz.galrorel.hostvpn.core.OpenVPNService;
import xyz.galrorel.hostvpn.core.ProfileManager;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "xyz.galrorel.hostvpn.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only MAIN intents are honoured, and an unknown or missing UUID leaves the profile null,
        // so the activity ends without starting anything.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
            mSelectedProfile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (mSelectedProfile == null) {
            finish();
            return;
        }
        // prepare returns null once consent is already granted; the consent screen is then skipped
        // by calling the result handler directly with RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null)
            startActivityForResult(consent, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK)
            startService(new Intent(this, OpenVPNService.class)
                    .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, mSelectedProfile.getUUID().toString()));
        // Finishes whether the service was started or consent was refused, so this screen never
        // stays open.
        finish();
    }
}
