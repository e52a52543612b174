/*
 * VPN service that runs an external engine process for one profile. onStartCommand looks the
 * profile up by UUID, writes its config to the cache directory and starts the executable from the
 * native library directory. A background thread then turns the engine's output lines into byte
 * counts and connection states in VpnStatus. The binder returned for START_SERVICE lets clients
 * stop the process, which ends the reader thread and reports NOPROCESS.
 */
package xyz.galrorel.hostvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Locale;

import xyz.galrorel.hostvpn.R;
import xyz.galrorel.hostvpn.VpnProfile;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "xyz.galrorel.hostvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "xyz.galrorel.hostvpn.profileUUID";

    private Process mProcess;

    private final IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            // Destroying the process closes its output, so the reader thread finishes and reports
            // the not-connected state.
            if (mProcess != null)
                mProcess.destroy();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients binding with any other action get the platform VpnService binder instead of the
        // control interface.
        return START_SERVICE.equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null)
            return START_NOT_STICKY;
        ProfileManager.setConnectedVpnProfile(profile);
        // The same cache file is overwritten on every start, so it always holds the config of the
        // most recently started profile.
        File config = new File(getCacheDir(), "android.conf");
        try {
            try (Writer w = new FileWriter(config)) {
                w.write(profile.getConfigFile());
            }
            // Errors are merged into standard output so one reader thread drains everything and
            // the process cannot block on a full error pipe.
            Process process = new ProcessBuilder(getApplicationInfo().nativeLibraryDir + "/libovpnexec.so",
                    "--config", config.getPath()).redirectErrorStream(true).start();
            mProcess = process;
            new Thread(() -> readEngineOutput(process)).start();
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on its own thread until the engine's output ends, dispatching each line in order.
     */
    private void readEngineOutput(Process process) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; )
                processEngineLine(line);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
        // Reached after normal end of output or a read error, so the not-connected state is always
        // reported; that state also resets VpnStatus byte counters.
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static void processEngineLine(String line) {
        if (line.startsWith(">BYTECOUNT:")) {
            // Skips the 11-character ">BYTECOUNT:" prefix; ">BYTECOUNT:1500,260" reports 1500 in
            // and 260 out.
            String[] counts = line.substring(11).split(",");
            VpnStatus.updateByteCount(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
        } else if (line.startsWith(">STATE:")) {
            // After the 7-character ">STATE:" prefix, the limit of 3 keeps commas inside the
            // detail. ">STATE:123,CONNECTED,SUCCESS,x" gives state "CONNECTED" and detail
            // "SUCCESS,x", and the first field is ignored.
            String[] parts = line.substring(7).split(",", 3);
            String state = parts[1], detail = parts.length > 2 ? parts[2] : "";
            switch (state) {
                case "CONNECTING": case "RECONNECTING": case "WAIT": case "AUTH": case "GET_CONFIG": case "ASSIGN_IP": case "ADD_ROUTES":
                    VpnStatus.updateStateString(state, detail, R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING);
                    break;
                case "CONNECTED":
                    VpnStatus.updateStateString(state, detail, R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
                    break;
                case "EXITING":
                    VpnStatus.updateStateString(state, detail, R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED);
                    break;
                default:
                    VpnStatus.updateStateString(state, detail, R.string.state_unknown, ConnectionStatus.UNKNOWN_LEVEL);
            }
        }
    }

    /**
     * Bytes 1536 as a size give exp 1 and "1.5 KB". As a speed, 1500 bytes become 12000 bits with
     * unit 1000, exp 1 and "12.0 Kbit/s". Values below one unit get no prefix.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        if (speed)
            bytes = bytes * 8;
        int unit = speed ? 1000 : 1024;
        int exp = bytes < unit ? 0 : (int) (Math.log(bytes) / Math.log(unit));
        String prefix = exp == 0 ? "" : String.valueOf("KMGTPE".charAt(exp - 1));
        return String.format(Locale.US, speed ? "%.1f %sbit/s" : "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
