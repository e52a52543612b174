/*
 * Static helpers that read device details (a network interface's hardware address and the Android
 * ID), decode Base64 text as UTF-8 and check for a live network; they share no state.
 */
package hu.blint.ssldroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class MyUtils {

    /**
     * Returns the address as colon-separated uppercase hex pairs, for example bytes 0x02 and 0xAB
     * give "02:AB". It returns an empty string when no interface has that name, when it has no
     * hardware address, or when the lookup throws.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null)
                return "";
            StringBuilder sb = new StringBuilder();
            // The colon goes in only once the builder is non-empty, so there is none before the
            // first pair. "%02X" prints a negative byte such as -85 as "AB", not as a
            // sign-extended value.
            for (byte b : mac)
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Android's Base64 decoder throws IllegalArgumentException on malformed input, so callers get
     * an exception, not an empty string.
     */
    public static String decodeBase64(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Returns true only when there is an active network and it reports connected; having no active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
