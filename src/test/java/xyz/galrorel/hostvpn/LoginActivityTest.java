/*
 * Robolectric tests of the login screen and VPN flow against the local server, each using a fresh
 * AppHost. They cover restoring saved account data, fetching the login server address, password
 * checks, offline and empty-id warnings, the SSLDroid tunnel, profile import and parsing rules,
 * and connect, traffic and disconnect. The server is started once for the class, and each test
 * closes its host afterwards.
 */
package xyz.galrorel.hostvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hu.blint.ssldroid.SSLDroid;
import hu.blint.ssldroid.db.SSLDroidDbAdapter;
import xyz.galrorel.hostvpn.core.*;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A new host per test, so screens and services never carry over between tests.
     */
    private final AppHost host = new AppHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @After
    public void closeApp() throws Exception {
        // Clears the directory override set by the server-address test so later tests do not read
        // its files.
        System.clearProperty("firestore.dir");
        host.close();
    }

    /**
     * A successful login ends by starting LaunchVPN with the imported profile's UUID, which is
     * then looked up in ProfileManager.
     */
    private VpnProfile importProfile(String id) throws Exception {
        host.open();
        host.login(id, "secret");
        host.waitFor("LaunchVPN", () -> !host.startedActivities.isEmpty());
        return ProfileManager.get(host.app, host.startedActivities.get(0).getStringExtra(LaunchVPN.EXTRA_KEY));
    }

    private void connect() throws Exception {
        importProfile("demo");
        host.waitFor("the VPN", () -> host.text(R.id.txtStatus).equals("Status: Connected"));
    }

    @Test
    public void opensWithSavedIdAndBranding() throws Exception {
        // Saves the "demo" account's data object as the stored JSON, so opening the screen must
        // show it without any login.
        String data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/accounts.json"))))
                .getJSONObject("demo").getJSONObject("data").toString();
        prefs.edit().putString("USER_EMAIL", "demo").putString("DATA_JSON", data).commit();
        host.open();
        assertEquals("Mercury 1.0.2", host.text(R.id.txtVersion));
        assertEquals("demo", host.text(R.id.login_edit_email));
        assertEquals("Demo Company", host.text(R.id.txt_company));
        assertEquals("Welcome to the Demo Company VPN.", host.text(R.id.text_notice));
        assertEquals("2026-12-01 2027-11-30", host.text(R.id.startDate) + " " + host.text(R.id.endDate));
    }

    @Test
    public void savesLoginServerFromFirestore() throws Exception {
        File doc = new File(Files.createTempDirectory("firestore").toFile(), "domains/active_domains.json");
        doc.getParentFile().mkdirs();
        // The second address has surrounding spaces, so matching the pattern also shows the saved
        // value was trimmed.
        Files.write(doc.toPath(), "{\"domain\": [\"http://a.test/login\", \" http://b.test/login \"]}".getBytes());
        System.setProperty("firestore.dir", doc.getParentFile().getParent());
        host.open();
        // Either address is accepted because the test does not fix which entry is chosen.
        assertTrue(prefs.getString("SERVER_URL", "").matches("http://[ab].test/login"));
        assertEquals("Server Url updated successfully.", ShadowToast.getTextOfLatestToast());
        // Truncated JSON makes the next open report the failure toast.
        Files.write(doc.toPath(), "{\"domain\": [".getBytes());
        host.open();
        assertEquals("Server url update Failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsInWithTheRightPasswordOnly() throws Exception {
        host.open();
        host.login("demo", "wrong");
        // A wrong password must show the error; the same account then succeeds with "secret" and
        // its data is saved.
        host.waitFor("the message", () -> "Wrong ID or password.".equals(ShadowToast.getTextOfLatestToast()));
        host.login("demo", "secret");
        host.waitFor("the login", () -> "Login success.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Demo Company", host.text(R.id.txt_company));
        assertEquals("demo", prefs.getString("USER_EMAIL", ""));
        assertTrue(prefs.getString("DATA_JSON", "").contains("Demo Company"));
        host.waitFor("SSLDroid", () -> host.services.containsKey(SSLDroid.class));
    }

    @Test
    public void warnsBeforeLogin() throws Exception {
        host.open();
        // With no network, tapping login shows the network warning at once, without running the
        // looper.
        host.setNetwork(false);
        host.login("demo", "secret");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your network is not connected"));
        host.setNetwork(true);
        host.login("", "secret");
        assertEquals("Please input Id.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void tunnelCarriesBytesOverTls() throws Exception {
        host.open();
        host.login("demo", "secret");
        host.waitFor("SSLDroid", () -> host.services.containsKey(SSLDroid.class));
        // After login the tunnel listens on local port 18443; a line written there must come back
        // unchanged through the server's TLS echo.
        try (Socket s = new Socket("127.0.0.1", 18443)) {
            s.getOutputStream().write("through the tunnel\n".getBytes());
            assertEquals("through the tunnel", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
        }
        host.services.remove(SSLDroid.class).destroy();
        // The port becomes bindable again only once the destroyed service has closed its listener.
        host.waitFor("the port to be free", () -> {
            try (ServerSocket free = new ServerSocket(18443)) {
                return true;
            } catch (IOException inUse) {
                return false;
            }
        });
    }

    @Test
    public void importsTheProfileAlone() throws Exception {
        // A blank profile added first must be gone after import, so importing replaces existing
        // profiles rather than adding to them.
        ProfileManager.getInstance(host.app).addProfile(new VpnProfile());
        VpnProfile profile = importProfile("demo");
        assertArrayEquals(new Object[]{profile}, ProfileManager.getInstance(host.app).getProfiles().toArray());
        assertEquals("HostVPN 127.0.0.1 18443 demo", profile.mName + " " + profile.mServerName + " " + profile.mServerPort + " " + profile.mUsername);
        assertFalse(profile.mUseUdp);
        assertTrue(profile.mCaFilename.startsWith(VpnProfile.INLINE_TAG + "-----BEGIN CERTIFICATE-----"));
    }

    @Test
    public void profileRules() throws Exception {
        host.open();
        // The "down" account is used only to wait until the form is usable again before the parser
        // checks run.
        host.login("down", "secret");
        host.waitFor("the form", () -> host.activity.findViewById(R.id.button_login).isEnabled());
        // An unclosed block must throw, and a config with no remote parses but cannot be
        // converted.
        assertThrows(ConfigParser.ConfigParseError.class, () -> new ConfigParser().parseConfig(new StringReader("remote h 1\n<ca>\nabc\n")));
        ConfigParser noRemote = new ConfigParser();
        noRemote.parseConfig(new StringReader("client\nproto tcp\n"));
        assertThrows(ConfigParser.ConfigParseError.class, noRemote::convertProfile);

        File ca = new File(Environment.getExternalStorageDirectory(), "ca.crt");
        ca.getParentFile().mkdirs();
        Files.write(ca.toPath(), "CA FROM A FILE".getBytes());
        // The "cafile" profile names a CA file on external storage, so the import must inline its
        // content after the display-name tag and file name.
        assertEquals(VpnProfile.DISPLAYNAME_TAG + "ca.crt" + VpnProfile.INLINE_TAG + "CA FROM A FILE", importProfile("cafile").mCaFilename);
    }

    @Test
    public void connectsTheVpn() throws Exception {
        connect();
        assertEquals("Disconnect", host.text(R.id.button_login));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.layout_speed).getVisibility());
    }

    @Test
    public void countsTraffic() throws Exception {
        connect();
        // Both totals must be non-zero byte counts and both rates must start with a non-zero
        // digit.
        host.waitFor("byte counts", () -> host.text(R.id.txt_download).matches("Download\n[1-9][0-9.]* B total, [1-9].*")
                && host.text(R.id.txt_upload).matches("Upload\n[1-9][0-9.]* B total, [1-9].*"));
    }

    @Test
    public void disconnects() throws Exception {
        connect();
        host.activity.findViewById(R.id.button_login).performClick();
        // A second tap on the button, now labelled Disconnect, must end the engine, stop SSLDroid
        // and clear the last-connected profile.
        host.waitFor("the engine to end", () -> VpnStatus.getLastCleanLogMessage(host.app).startsWith("No process"));
        host.waitFor("SSLDroid to stop", () -> !host.services.containsKey(SSLDroid.class));
        assertEquals("Connect Status: Disconnected", host.text(R.id.button_login) + " " + host.text(R.id.txtStatus));
        // The SSLDroid database must record that the tunnel was stopped.
        assertTrue(new SSLDroidDbAdapter(host.app).open().getStopStatus());
        assertNull(ProfileManager.getLastConnectedVpn());
    }
}
