/*
 * Process-wide VPN status hub: it keeps the last engine state and byte totals in static fields and
 * pushes updates to registered state and byte-count listeners. The listener lists are
 * copy-on-write so they can change while updates are being delivered. Updates and the state read
 * by getLastCleanLogMessage are synchronized on the class.
 */
package xyz.galrorel.hostvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xyz.galrorel.hostvpn.R;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long mLastIn, mLastOut;

    public static synchronized void addStateListener(StateListener sl) {
        stateListeners.add(sl);
        // A new listener is immediately given the last known state, so it needs no separate query.
        sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel, null);
    }

    public static void removeStateListener(StateListener sl) {
        stateListeners.remove(sl);
    }

    public static void addByteCountListener(ByteCountListener bcl) {
        byteCountListeners.add(bcl);
    }

    public static void removeByteCountListener(ByteCountListener bcl) {
        byteCountListeners.remove(bcl);
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        // Leaving the connection resets the byte baselines, so the next session's first counts
        // produce diffs measured from zero.
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED)
            mLastIn = mLastOut = 0;
        for (StateListener sl : stateListeners)
            sl.updateState(state, msg, resid, level, null);
    }

    public static synchronized void updateByteCount(long in, long out) {
        // Diffs are relative to the previous report: (1000,200) followed by (1500,260) yields
        // diffs 500 and 60.
        long diffIn = in - mLastIn, diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener bcl : byteCountListeners)
            bcl.updateByteCount(in, out, diffIn, diffOut);
    }

    public static boolean isVPNActive() {
        // Every level other than not connected and authentication failed counts as active,
        // including connecting, paused, no network and unknown.
        return mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED && mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized String getLastCleanLogMessage(Context c) {
        String message = c.getString(mLastStateresid);
        // Joins the localized state text and the detail as "text: detail", or returns the text
        // alone when there is no detail.
        return mLaststatemsg.isEmpty() ? message : message + ": " + mLaststatemsg;
    }

    public static void logException(Exception e) {
        Log.e("VpnStatus", e.toString(), e);
    }
}
