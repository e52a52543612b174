/*
 * Keeps VPN profiles in a lazily created singleton map keyed by UUID string. Each profile is
 * persisted as a serialized "<uuid>.vp" file, and the set of UUIDs lives in the "VPNList"
 * preferences. The first getInstance loads every listed file, and callers must call saveProfile
 * and saveProfileList to persist changes. A separate static field tracks the profile most recently
 * started.
 */
package xyz.galrorel.hostvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import xyz.galrorel.hostvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;
    /**
     * Static and separate from the map; set when OpenVPNService starts a profile and cleared on
     * disconnect or when that same object is removed.
     */
    private static VpnProfile mLastConnectedVpn;
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    /**
     * Loading happens once per process; later calls with any context return the same instance
     * without rereading storage.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadVPNList(context);
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    /**
     * A file that cannot be read or deserialized is logged and skipped, so the other profiles
     * still load.
     */
    private void loadVPNList(Context context) {
        for (String uuid : prefs(context).getStringSet("vpnlist", new HashSet<>())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                VpnStatus.logException(e);
            }
        }
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    public void saveProfileList(Context context) {
        // The key set is copied so the stored set is not the map's live view.
        prefs(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        saveProfileList(context);
        context.deleteFile(profile.getUUID() + ".vp");
        // Compared by object identity, so only the very instance that was marked connected is
        // cleared.
        if (mLastConnectedVpn == profile)
            mLastConnectedVpn = null;
    }

    public static VpnProfile get(Context context, String profileUUID) {
        return getInstance(context).profiles.get(profileUUID);
    }

    public static VpnProfile getLastConnectedVpn() {
        return mLastConnectedVpn;
    }

    public static void setConnectedVpnProfile(VpnProfile profile) {
        mLastConnectedVpn = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mLastConnectedVpn = null;
    }
}
