/*
 * JUnit test class that runs the app under Robolectric as a host. It starts the local server
 * script, opens LoginActivity, and drives the main looper while starting and stopping the services
 * and activities the app requests. It also grants the VPN consent and, in the use test, reads
 * commands from standard input and prints the visible screen after each one. LoginActivityTest
 * builds a fresh host per test through open, login, run, waitFor and close.
 */
package xyz.galrorel.hostvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.*;
import java.net.Socket;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import xyz.galrorel.hostvpn.core.*;

/** Robolectric as the app's host, building what the app starts; run from main, a terminal user's screen. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One controller per service class: a requested start reuses a living service, and a stop
     * removes and destroys it.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Records each explicit activity intent the app started, in order; tests read the profile UUID
     * extra from the first one.
     */
    final List<Intent> startedActivities = new ArrayList<>();
    private final List<ActivityController<LoginActivity>> screens = new ArrayList<>();
    LoginActivity activity;
    private IOpenVPNServiceInternal vpn;
    private int startId;

    /**
     * Runs the class's own tests and exits with 0 on success and 1 on failure.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    /** Starts stubs/server.py (login, profiles, images, TLS echo) and waits until it answers. */
    static void startServer() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/server.py").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls the port up to 100 times, 100 ms apart, so the server gets about ten seconds to
        // start listening.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", 18080)) {
                return;
            } catch (IOException notYet) {
            }
        }
        throw new AssertionError("stubs/server.py did not start");
    }

    LoginActivity open() {
        // The service launches libovpnexec.so from nativeLibraryDir, so this points it at the
        // executable kept in that local directory.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // Gives the ANDROID_ID lookup a fixed value, since the shadowed settings would otherwise
        // have none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        setNetwork(true);
        // The service is created and its control binder registered before any screen exists, so
        // app bindService calls receive this same binder. The host keeps it for close.
        IBinder binder = service(OpenVPNService.class).get().onBind(new Intent(OpenVPNService.START_SERVICE));
        vpn = IOpenVPNServiceInternal.Stub.asInterface(binder);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), binder);
        // Each call adds a new screen; activity always refers to the newest, and close tears all
        // of them down.
        screens.add(Robolectric.buildActivity(LoginActivity.class).setup());
        return activity = screens.get(screens.size() - 1).get();
    }

    void setNetwork(boolean connected) {
        // Passing null removes the active network, so the app's network check reports offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void login(String id, String password) {
        ((TextView) activity.findViewById(R.id.login_edit_email)).setText(id);
        ((TextView) activity.findViewById(R.id.login_edit_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    private ServiceController<? extends Service> service(Class<? extends Service> c) {
        // Creates and keeps a service only on first request, so repeated starts deliver new
        // commands to one instance.
        return services.computeIfAbsent(c, k -> Robolectric.buildService(c).create());
    }

    /** Runs the main looper for about ms of real time, starting and stopping what the app asks for. */
    void run(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Each pass advances the looper by 100 ms of virtual time, and the 20 ms sleep lets
            // real threads, such as the engine reader and the server, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Stops are handled before starts, so a stop followed by a start in one pass ends with
            // a freshly created service.
            for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> stopped = services.remove(Class.forName(i.getComponent().getClassName()));
                if (stopped != null)
                    stopped.destroy();
            }
            // startId rises with every delivered start, so each command gets a distinct id.
            for (Intent i; (i = shadowApp.getNextStartedService()) != null; )
                service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).withIntent(i).startCommand(0, ++startId);
            // Each started activity is fully set up. If it at once asks for a result, as LaunchVPN
            // does for VPN consent, the host answers RESULT_OK so the launch continues.
            for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
                if (i.getComponent() == null)
                    continue; // a system screen: the VPN consent, granted below
                startedActivities.add(i);
                Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
                ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
                if (consent != null)
                    shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
            }
        }
    }

    void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Waits for at most 300 rounds of about 50 ms, then asserts so a timeout fails with the
        // named reason.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            run(50);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Ends the engine if it runs, closes the screens and destroys the services. */
    void close() throws Exception {
        // The engine runs until its "No process" state appears, so it is stopped through the
        // binder and waited for before the screens go away.
        if (!VpnStatus.getLastCleanLogMessage(app).startsWith("No process")) {
            vpn.stopVPN(false);
            waitFor("the engine to end", () -> VpnStatus.getLastCleanLogMessage(app).startsWith("No process"));
        }
        // Screens are ended before services so activities release their bindings while the
        // services still exist.
        screens.forEach(screen -> screen.pause().stop().destroy());
        services.values().forEach(ServiceController::destroy);
    }

    @Test
    public void use() throws Exception {
        startServer();
        open();
        System.out.println("Commands: login ID PASSWORD | tap (the button) | wait SECONDS | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The first round runs "wait 1" without reading input, so the start screen is printed
        // before the first prompt.
        for (String line = "wait 1"; line != null && !line.equals("quit"); line = in.readLine()) {
            // The two trailing spaces guarantee three parts. "tap" gives {"tap","",""}, and "login
            // a b c" gives password "b c" after trimming.
            String[] command = (line.trim() + "  ").split(" ", 3);
            if (command[0].equals("login"))
                login(command[1], command[2].trim());
            else if (command[0].equals("tap"))
                activity.findViewById(R.id.button_login).performClick();
            else if (command[0].equals("wait"))
                run(Long.parseLong(command[1]) * 1000);
            run(500);
            System.out.println("----- screen -----");
            show(activity.getWindow().getDecorView());
            // The toast record is reset after printing so each round shows only toasts raised
            // since the previous one.
            if (ShadowToast.getLatestToast() != null)
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
                // Dismissed after printing so the same dialog is not reported again next round.
                dialog.dismiss();
            }
        }
        close();
    }

    private void show(View v) {
        // A hidden view and everything inside it are skipped.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                show(((ViewGroup) v).getChildAt(i));
        // Children print before their parent, and views without an id print with an empty name.
        // Buttons and edit fields are TextViews and print as text.
        String name = v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof TextView)
            System.out.println(name + (v.isEnabled() ? ": " : " (disabled): ") + ((TextView) v).getText().toString().replace('\n', ' '));
        else if (v instanceof ImageView)
            System.out.println(name + ": image " + ((ImageView) v).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) v).getDrawable().getIntrinsicHeight());
    }
}
