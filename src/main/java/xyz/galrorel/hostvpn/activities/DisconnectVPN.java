/*
 * Confirmation screen that stops the running VPN. It binds to OpenVPNService with the
 * START_SERVICE action so it receives the internal control binder, asks the user, and on
 * Disconnect clears the last-connected profile and calls stopVPN. It finishes on either button or
 * when cancelled, and it unbinds when destroyed.
 */
package xyz.galrorel.hostvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import xyz.galrorel.hostvpn.R;
import xyz.galrorel.hostvpn.core.IOpenVPNServiceInternal;
import xyz.galrorel.hostvpn.core.OpenVPNService;
import xyz.galrorel.hostvpn.core.ProfileManager;
import xyz.galrorel.hostvpn.core.VpnStatus;

public class DisconnectVPN extends Activity implements DialogInterface.OnClickListener {

    private IOpenVPNServiceInternal mService;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The START_SERVICE action is required: OpenVPNService hands out its control binder only
        // for that action.
        bindService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE), mConnection, BIND_AUTO_CREATE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.disconnect)
                .setMessage(R.string.disconnect_query)
                .setPositiveButton(R.string.disconnect, this)
                .setNegativeButton(R.string.cancel, this)
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            // Binding is asynchronous, so a quick tap can arrive before onServiceConnected. In
            // that case only the profile record is cleared and the engine is not told to stop.
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
            }
        }
        // Reached for both buttons, so Cancel also closes the screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate; every created instance holds a binding that must
        // be released here.
        unbindService(mConnection);
        super.onDestroy();
    }
}
