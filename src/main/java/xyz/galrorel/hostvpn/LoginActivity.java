/*
 * Runs a login screen that gets a server address from Firestore, posts the user's credentials and
 * device identifiers to it, and on success starts a local SSLDroid tunnel service, then downloads
 * and launches an OpenVPN profile. The Firestore listener stores a randomly chosen address under
 * the preference key SERVER_URL, and validateValues reads it back into serverUrl before
 * callLoginMethod posts to it. The login reply is decoded twice from Base64. Its "data" object
 * restyles the screen, is cached as DATA_JSON, and feeds startSSLDroid, after which
 * connectOpenVPN, doImport, embedFiles and saveProfile turn the downloaded config into a stored
 * VpnProfile. VpnStatus state and byte-count callbacks, registered in onResume and removed in
 * onPause, keep the button, status line and traffic figures current, and the last reported level
 * decides whether a button press logs in or disconnects.
 */
package xyz.galrorel.hostvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import hu.blint.ssldroid.MyUtils;
import hu.blint.ssldroid.SSLDroid;
import hu.blint.ssldroid.db.SSLDroidDbAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.galrorel.hostvpn.activities.DisconnectVPN;
import xyz.galrorel.hostvpn.core.ConfigParser;
import xyz.galrorel.hostvpn.core.ConnectionStatus;
import xyz.galrorel.hostvpn.core.IOpenVPNServiceInternal;
import xyz.galrorel.hostvpn.core.OpenVPNService;
import xyz.galrorel.hostvpn.core.ProfileManager;
import xyz.galrorel.hostvpn.core.VpnStatus;
import xyz.galrorel.hostvpn.fragments.Utils;
import xyz.galrorel.hostvpn.views.FileSelectLayout;

public class LoginActivity extends Activity implements VpnStatus.StateListener, VpnStatus.ByteCountListener {

    /**
     * Request code that saveProfile passes straight to onActivityResult, so that the profile it
     * just stored is started without launching any other activity.
     */
    private static final int IMPORT_PROFILE = 231;
    private static final int DISCONNECT_VPN = 232;

    private Button btnConnect;
    private ImageView imageBack;
    private ImageView imageLogo;
    private TextView txtCompany;
    private EditText editEmail;
    private EditText editPassword;
    private TextView txtStatus;
    private TextView txtVersion;
    private TextView txtStartDate;
    private TextView txtEndDate;
    private TextView txtDownload;
    private TextView txtUpload;
    private TextView txtNotice;
    private TextView txtStartLabel;
    private TextView txtEndLabel;
    private ProgressBar progBar;

    /**
     * Server address copied from the SERVER_URL preference; validateValues refreshes it on every
     * login attempt before it is passed to callLoginMethod.
     */
    private String serverUrl;
    /**
     * True while a login or profile import is running; the click handler returns early when it is
     * set, and setLoginStatus keeps it in step with the enabled state of the button and inputs.
     */
    private boolean isLoggingin;

    /**
     * Tunnel database adapter, opened in onCreate and closed in onDestroy; startSSLDroid and
     * stopSSLDroid write tunnel rows and the stop status through it.
     */
    private SSLDroidDbAdapter dbHelper;

    /**
     * Level from the latest updateState call; while it is still null, a click takes the disconnect
     * branch, because null never equals LEVEL_NOTCONNECTED.
     */
    private ConnectionStatus mVpnStatus;
    /**
     * Path segments of the profile download URL, captured in connectOpenVPN; findFileRaw builds
     * its candidate directories from them, so it must be set before any import.
     */
    private transient List<String> mPathsegments;
    /**
     * Profile being imported; doImport sets it and leaves it null when parsing fails, which
     * connectOpenVPN reports as an import failure.
     */
    private VpnProfile mResult;

    private ArrayList<VpnProfile> mProfileList = new ArrayList<>();
    /**
     * Auth-user-pass entry after embedFiles: the inlined content, the raw name when the file was
     * not found, or null when the config names no such file; saveProfile applies it only when
     * non-empty.
     */
    private String mEmbeddedPwFile;
    /**
     * Alias derived from the PKCS12 file name without ".p12", or "Imported PKCS12" when that file
     * cannot be located.
     */
    private String mAliasName = null;

    /**
     * Keyed by file type; findFile puts a null entry here for each type it looks up.
     */
    private Map<Utils.FileType, FileSelectLayout> fileSelectMap = new HashMap<>();

    /**
     * Most recent clean log message, read again on each state update to pick the status line text.
     */
    private String mLastStatusMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The adapter has to be open before a click can reach startSSLDroid or stopSSLDroid,
        // because both of them write through it.
        dbHelper = new SSLDroidDbAdapter(this);
        dbHelper.open();

        imageBack = findViewById(R.id.image_back);
        imageLogo = findViewById(R.id.image_logo);
        editEmail = findViewById(R.id.login_edit_email);
        editPassword = findViewById(R.id.login_edit_password);
        progBar = findViewById(R.id.progressBar);
        txtCompany = findViewById(R.id.txt_company);
        txtStatus = findViewById(R.id.txtStatus);
        txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("Mercury 1.0.2");
        txtStartLabel = findViewById(R.id.txt_startlabel);
        txtStartDate = findViewById(R.id.startDate);
        txtEndLabel = findViewById(R.id.txt_endlabel);
        txtEndDate = findViewById(R.id.endDate);
        txtDownload = findViewById(R.id.txt_download);
        txtUpload = findViewById(R.id.txt_upload);
        txtNotice = findViewById(R.id.text_notice);
        btnConnect = findViewById(R.id.button_login);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the NOTCONNECTED level starts a login; every other level, including
                // connecting and error levels, makes the button act as disconnect.
                if (mVpnStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    if (isLoggingin)
                        return;
                    // The UI is locked before validation, so a rapid second tap returns at the
                    // isLoggingin check; a failed validation unlocks it again.
                    setLoginStatus(true);
                    if (validateValues())
                        callLoginMethod(serverUrl);
                    else
                        setLoginStatus(false);
                } else {
                    progBar.setVisibility(View.GONE);
                    disconnectVPN();
                }
            }
        });
        //====Dynamic Server Url Save -> ServerUrl ======//
        getAPIUrl();
    }

    /**
     * The only place that sets the busy flag; it also disables the button and both inputs when
     * busy and enables them when idle, so the four always agree after a call here.
     */
    private void setLoginStatus(boolean status) {
        isLoggingin = status;
        btnConnect.setEnabled(!status);
        editEmail.setEnabled(!status);
        editPassword.setEnabled(!status);
    }

    /**
     * Unlocks the UI, marks the connected profile as disconnected and asks the bound OpenVPN
     * service to stop; the SSLDroid tunnel service is then stopped one second later on the main
     * thread.
     */
    private void disconnectVPN() {
        setLoginStatus(false);
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        //===If OpenVPN service is running==//
        if(mService != null){
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                // A binder failure is only logged, and the delayed tunnel stop still runs.
                VpnStatus.logException(e);
            }
        }
        //===stop SSLDroid service====//
        new Handler().postDelayed(()->stopSSLDroid(), 1000);
    }

    /**
     * Writes the stop status to the tunnel database before stopping the service; startSSLDroid
     * clears it with delStopStatus before it starts the service again.
     */
    private void stopSSLDroid() {
        dbHelper.setStopStatus();
        Intent sslService = new Intent(LoginActivity.this, SSLDroid.class);
        stopService(sslService);
    }

    /**
     * Registers a live snapshot listener, so every later change to the document runs the selection
     * again. When the "domain" list has more than one entry, the index is chosen uniformly: with
     * three entries nextInt(3) gives 0, 1 or 2, and with one entry index 0 is used without
     * drawing. Local persistence is turned off, so the address comes from the server rather than
     * an offline cache.
     */
    private void getAPIUrl() {
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Firestore settings must be applied before the instance is used for anything else; the
        // library rejects changes after that point.
        db.setFirestoreSettings(settings);
        db.collection("domains").document("active_domains")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if(e != null){
                            progBar.setVisibility(View.GONE);
                            Toast.makeText(LoginActivity.this, "Server url update Failed.", Toast.LENGTH_SHORT).show();
                        }else{
                            if (snapshot != null && snapshot.exists()) {
                                Map<String, Object> data = snapshot.getData();
                                // Unchecked cast: the "domain" field is expected to be an array of
                                // strings, and a missing field gives null, in which case nothing
                                // is updated.
                                ArrayList<String> domain_list = (ArrayList<String>) data.get("domain");
                                int iPos = 0;
                                if(domain_list != null && domain_list.size() > 0){
                                    if(domain_list.size() > 1)
                                        iPos = new Random().nextInt(domain_list.size());
                                    String url = domain_list.get(iPos).trim();
                                    // An entry that is blank after trimming counts as a failure
                                    // and leaves the stored address unchanged.
                                    if(!TextUtils.isEmpty(url)){
                                        Log.e("SERVER_URL + Index", iPos + url);
                                        SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                        // At this point serverUrl holds the previously stored
                                        // value; the new address only reaches serverUrl when
                                        // validateValues reads the preference again on the next
                                        // click.
                                        serverUrl = sps.getString("SERVER_URL", "");
                                        // Only a changed address is written and announced, so
                                        // repeated snapshots that pick the same entry stay silent.
                                        if(!url.equals(serverUrl)){
                                            sps.edit().putString("SERVER_URL", url).apply();
                                            Toast.makeText(LoginActivity.this, "Server Url updated successfully.", Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        Toast.makeText(LoginActivity.this, "Server url update Failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Posts a form with the trimmed username, password, device id and wlan0 MAC address to url,
     * without blocking. The reply is handled on OkHttp's background thread in handleLoginResult,
     * and a network failure resets the UI through runOnUiThread.
     */
    void callLoginMethod(String url) {
        txtStatus.setText("Status: " + getString(R.string.state_auth));
        String username = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString();
        //======Save User Email to set when login next time===//
        SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        SharedPreferences.Editor editor = sps.edit();
        // The email is saved before the request is sent, so onResume restores it even when the
        // login fails.
        editor.putString("USER_EMAIL", username);
        editor.apply();

        String MacAddress = MyUtils.getMACAddress("wlan0");
        String imei = MyUtils.getUniqueId(LoginActivity.this);
        Log.e("MAC_ADDRESS -- ID", MacAddress + " - " + imei);
        progBar.setVisibility(View.VISIBLE);
        // COMPATIBLE_TLS together with CLEARTEXT lets the same client reach both https and plain
        // http server addresses.
        OkHttpClient client = new OkHttpClient.Builder().connectionSpecs(
                Arrays.asList(ConnectionSpec.COMPATIBLE_TLS,
                        ConnectionSpec.CLEARTEXT)).build();
        FormBody loginBody = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("imei", imei)
                .add("mac", MacAddress)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .post(loginBody)
                .build();
        try {
            // OkHttp calls back on a worker thread, so every view change inside these callbacks is
            // wrapped in runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    runOnUiThread(() -> {
                        e.printStackTrace();
                        setLoginStatus(false);
                        progBar.setVisibility(View.GONE);
                        Toast.makeText(LoginActivity.this, "Login Failed. Please try again later.", Toast.LENGTH_SHORT).show();
                        txtStatus.setText("Status: "+getString(R.string.state_disconnected));
                    });
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    handleLoginResult(response);
                }
            });
        } catch (Exception e) {
            // Reached only if scheduling the call throws; it releases the busy state so the user
            // can try again.
            setLoginStatus(false);
            progBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the OkHttp thread. It trims the body, Base64-decodes it, drops the first five and
     * last seven characters, decodes again and parses the result as a JSON array whose element 0
     * holds "status". A false status shows the server's message. A true status reads the tunnel
     * fields and continues on the UI thread. Any missing key, bad Base64 or JSON, or a string that
     * is too short lands in the catch block, which shows a generic failure and unlocks the UI.
     */
    private void handleLoginResult(Response response) {
        try {
            runOnUiThread(() -> progBar.setVisibility(View.GONE));
            // string() reads the whole body and may be called only once; an IOException here is
            // handled by the catch block.
            String responseString = response.body().string();
            responseString = responseString.trim();
            if(TextUtils.isEmpty(responseString)){
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this, "Login Failed. Please try again later.", Toast.LENGTH_SHORT).show();
                    txtStatus.setText("Status: "+getString(R.string.state_disconnected));
                    setLoginStatus(false);
                });
                return;
            }
            Log.e("Encoded Response", responseString);
            responseString = MyUtils.decodeBase64(responseString);
            // For example, a first decode of 40 characters keeps substring(5, 33), which is 28
            // characters. Anything shorter than 12 characters either throws on the indices or
            // leaves an empty string that JSONArray rejects.
            String mResponseString = responseString.substring(5, responseString.length() - 7);
            mResponseString = MyUtils.decodeBase64(mResponseString);
            Log.e(responseString, "< - >" + mResponseString);
            JSONArray jsonArray = new JSONArray(mResponseString);
            JSONObject object = jsonArray.getJSONObject(0);
            // org.json's getBoolean accepts a JSON boolean or the strings "true" and "false"; any
            // other value throws into the catch block.
            if(!object.getBoolean("status")) {
                String message = object.getString("message");
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    txtStatus.setText("Status: "+getString(R.string.state_disconnected));
                    setLoginStatus(false);
                });
                return;
            }
            // All five tunnel fields are read on the background thread, so a missing key fails
            // before any UI change or tunnel setup happens.
            JSONObject data= object.getJSONObject("data");
            String vpnUrl = data.getString("url");
            int remotePort = data.getInt("onlineport");
            int localPort = data.getInt("localport");
            String proxyType = data.getString("service");
            JSONObject serverObj = data.getJSONObject("serverlist");
            String proxyAddress = serverObj.getString("server_name");
            // The data is cached as DATA_JSON only after every required field has parsed, and
            // onResume applies it again through updateUI on later visits.
            runOnUiThread(() -> {
                updateUI(data.toString());
                //======Save Detail JSON to set when login next time===//
                SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor editor = sps.edit();
                editor.putString("DATA_JSON", data.toString());
                editor.apply();
                //---Start SSLDroid------//
                startSSLDroid(proxyType, localPort, proxyAddress, remotePort, vpnUrl);
            });

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                Toast.makeText(LoginActivity.this, "Login Failed. Please try again later.", Toast.LENGTH_SHORT).show();
                txtStatus.setText("Status: "+getString(R.string.state_disconnected));
                setLoginStatus(false);
            });
        }
    }

    /**
     * Applies the server's branding from a JSON string: background and logo images, company name,
     * text and background colours, notice text, and start and end dates. The keys are read in
     * order, so the first missing key or unparsable colour stops the method. Everything applied
     * before that point stays, later items are left as they were, and the exception is only
     * printed.
     */
    private void updateUI(String detailData) {
        try {
            JSONObject data = new JSONObject(detailData);
            String background = data.getString("company_bg");
            // Glide loads the image without blocking and shows the bundled background drawable
            // until it arrives.
            RequestBuilder<Drawable> req = Glide.with(LoginActivity.this).load(background);
            req.placeholder(R.drawable.background).into(imageBack);
            String logo = data.getString("company_logo");
            Glide.with(LoginActivity.this).load(logo).into(imageLogo);
            String companyName = data.getString("company_name");
            txtCompany.setText(companyName);
            String titleColor = data.getString("title_color");
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for anything it cannot parse.
            txtCompany.setTextColor(Color.parseColor(titleColor));
            String titleBg = data.getString("title_bg");
            txtCompany.setBackgroundColor(Color.parseColor(titleBg));
            String idpass = data.getString("id_pass_color");
            editEmail.setTextColor(Color.parseColor(idpass));
            editPassword.setTextColor(Color.parseColor(idpass));
            String status = data.getString("status_color");
            txtStatus.setTextColor(Color.parseColor(status));
            String version = data.getString("version_color");
            txtVersion.setTextColor(Color.parseColor(version));
            String notice = data.getString("notice_text");
            txtNotice.setText(notice);
            String noticeColor = data.getString("notice_color");
            txtNotice.setTextColor(Color.parseColor(noticeColor));
            String noticeBg = data.getString("notice_bg");
            txtNotice.setBackgroundColor(Color.parseColor(noticeBg));
            String sdate = data.getString("user_start_date");
            txtStartDate.setText(sdate);
            String sdateColor = data.getString("start_date_color");
            txtStartLabel.setTextColor(Color.parseColor(sdateColor));
            txtStartDate.setTextColor(Color.parseColor(sdateColor));
            String edate = data.getString("user_end_date");
            txtEndDate.setText(edate);
            String edateColor = data.getString("end_date_color");
            txtEndLabel.setTextColor(Color.parseColor(edateColor));
            txtEndDate.setTextColor(Color.parseColor(edateColor));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored tunnels and creates one from the login reply. A result of -1 is treated as
     * failure and unlocks the UI. On success the stop status is cleared, the SSLDroid service is
     * restarted, and one second later the OpenVPN profile is fetched from vpnUrl. The UI stays
     * locked through that step, so connectOpenVPN or a state update has to release it.
     */
    private void startSSLDroid(String proxyType, int localPort, String proxyAddr, int proxyPort, String vpnUrl) {
        dbHelper.deleteAllTunnels();
        long res = dbHelper.createTunnel(proxyType, localPort, proxyAddr, proxyPort, "", "", "", 1);
        Log.e("SSLDroid", "createTunnel --> "+res+" "+proxyType+" "+localPort+" "+proxyAddr+" "+proxyPort+" "+vpnUrl);
        if (res != -1) {
            dbHelper.delStopStatus();

            Intent sslService = new Intent(LoginActivity.this, SSLDroid.class);
            // Stopping first makes the service start again with the new tunnel row. From Android O
            // a service started this way has to use startForegroundService and must call
            // startForeground soon after it starts.
            stopService(sslService);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(sslService);
            } else {
                startService(sslService);
            }
            Toast.makeText(this, "Login success.", Toast.LENGTH_SHORT).show();

            // ============Import VPN Profile=================//
            if(!TextUtils.isEmpty(vpnUrl)) {
                new Handler().postDelayed(() -> connectOpenVPN(vpnUrl), 1000);
            } else {
                // With no profile address, the tunnel keeps running but no VPN is started, and the
                // user can try again.
                setLoginStatus(false);
                Toast.makeText(this, "Please check your VPN profile.", Toast.LENGTH_SHORT).show();
            }
        } else {
            setLoginStatus(false);
            Toast.makeText(this, "SSLDroid Failed. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores the saved email and cached branding, registers for VpnStatus callbacks and binds to
     * OpenVPNService. onPause undoes each of these, and the binding has to stay paired because
     * unbindService throws when nothing is bound.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        String email = sps.getString("USER_EMAIL", "");
        if(!TextUtils.isEmpty(email))
            editEmail.setText(email);
        String detail = sps.getString("DATA_JSON", "");
        if(!TextUtils.isEmpty(detail)) {
            updateUI(detail);
        }
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        unbindService(mConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In the shown code this is reached only from saveProfile. removeAllProfiles emptied
        // mProfileList beforehand, so the profile added here is element 0 and is the one started.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == IMPORT_PROFILE) {
                String profileUUID = data.getStringExtra("xyz.galrorel.hostvpn.profileUUID");
                VpnProfile pr = ProfileManager.get(this, profileUUID);
                mProfileList.add(pr);
                if(mProfileList.size() == 0) {
                    Toast.makeText(this, "There is no OpenVPN profile", Toast.LENGTH_SHORT).show();
                } else {
                    startOrStopVPN(mProfileList.get(0));
                }
            }
        }
    }

    /**
     * Locks the UI, deletes every stored profile and resets mResult, then downloads the config
     * with a GET request. It is parsed on the OkHttp thread by doImport, then on the UI thread it
     * is named after the app and passed to saveProfile, or reported as failed when mResult is
     * still null.
     */
    private void connectOpenVPN(String vpnUrl) {
        setLoginStatus(true);
        progBar.setVisibility(View.VISIBLE);
        //---Reset Profile-----//
        mResult = null;
        removeAllProfiles();
        //---Connect Default Profile----
        OkHttpClient client = new OkHttpClient.Builder().connectionSpecs(
                Arrays.asList(ConnectionSpec.COMPATIBLE_TLS,
                        ConnectionSpec.CLEARTEXT)).build();
        final Request request = new Request.Builder()
                .url(vpnUrl)
                .build();
        // Must be set before doImport runs, because findFileRaw loops over these segments.
        mPathsegments = request.url().pathSegments();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> { setLoginStatus(false); progBar.setVisibility(View.GONE); Toast.makeText(LoginActivity.this, "Getting VPN Profile Failed.", Toast.LENGTH_SHORT).show(); });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream inputStream = response.body().byteStream();
                    if(inputStream != null) {
                        doImport(inputStream);
                        runOnUiThread(() -> {
                            progBar.setVisibility(View.GONE);
                            if (mResult != null) {
                                // Every imported profile is given the app name as its display
                                // name, replacing the name that convertProfile assigned.
                                mResult.mName = getResources().getString(R.string.app_name);
                                Log.e("Imported mResult->", mResult.toString());
                                saveProfile();
                            } else {
                                setLoginStatus(false); Toast.makeText(LoginActivity.this, "Importing Profile Failed.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(() -> {
                            progBar.setVisibility(View.GONE);
                            setLoginStatus(false); Toast.makeText(LoginActivity.this, "Getting VPN Profile Failed.", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if scheduling the download throws; note that the busy state stays set
            // on this path.
            progBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Formats the running totals and half of each per-update difference on the calling thread: a
     * diffIn of 2048 bytes is passed as 1024 with the rate flag set. Only the setText calls are
     * posted to the UI thread.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        String downloadCnt = String.format(getString(R.string.value_download),
                OpenVPNService.humanReadableByteCount(in, false, getResources()),
                OpenVPNService.humanReadableByteCount(diffIn/2, true, getResources())
        );
        String uploadCnt = String.format(getString(R.string.value_upload),
                OpenVPNService.humanReadableByteCount(out, false, getResources()),
                OpenVPNService.humanReadableByteCount(diffOut/2, true, getResources())
        );

        Log.e(downloadCnt, "<->"+uploadCnt);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String downloadCntLabel = "<b>" + getString(R.string.status_download) + "</b><br>" + downloadCnt;
                txtDownload.setText(Html.fromHtml(downloadCntLabel));
                String uploadCntLabel = "<b>" + getString(R.string.status_upload) + "</b><br>" + uploadCnt;
                txtUpload.setText(Html.fromHtml(uploadCntLabel));
            }
        });
    }

    /**
     * Runs on the UI thread and stores level in mVpnStatus for the click handler. Messages
     * starting with "No Process" or "No process" blank the status line. A message that starts with
     * the connected string shows the plain connected label, and any other message is shown as it
     * is. The switch below can then overwrite that text.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLastStatusMessage = VpnStatus.getLastCleanLogMessage(LoginActivity.this);
                mVpnStatus = level;
                Log.e("Doran", "Status = " + level);

                if (mLastStatusMessage.startsWith("No Process")) {
                    txtStatus.setText("");
                }else if (mLastStatusMessage.startsWith("No process")) {
                    txtStatus.setText("");
                }else if(mLastStatusMessage.startsWith(getString(R.string.state_connected))){
                    txtStatus.setText("Status: " + getString(R.string.state_connected));
                }else {
                    txtStatus.setText("Status: " + mLastStatusMessage);
                }

                Log.e("UpdateState-Level", level.toString());
                // LEVEL_CONNECTED turns the button into Disconnect and shows the speed panel;
                // LEVEL_NOTCONNECTED restores Connect, enables the inputs and hides the panel.
                switch (level) {
                    case LEVEL_CONNECTED:
                        btnConnect.setText("Disconnect");
                        btnConnect.setBackgroundResource(R.drawable.selector_disconnect_btn);
                        btnConnect.setEnabled(true);
                        editEmail.setEnabled(false);
                        editPassword.setEnabled(false);
                        findViewById(R.id.layout_speed).setVisibility(View.VISIBLE);
                        break;
                    case LEVEL_NOTCONNECTED:
                        btnConnect.setEnabled(true);
                        btnConnect.setBackgroundResource(R.drawable.selector_connect_btn);
                        btnConnect.setText("Connect");
                        editEmail.setEnabled(true);
                        editPassword.setEnabled(true);
                        txtStatus.setText("Status: " + getString(R.string.state_disconnected));
                        findViewById(R.id.layout_speed).setVisibility(View.GONE);
                        break;
                    // All four of these levels tear down both the VPN and the tunnel. mVpnStatus
                    // keeps this level until the next update, so until LEVEL_NOTCONNECTED arrives
                    // a click still takes the disconnect branch.
                    case LEVEL_AUTH_FAILED:
                    case UNKNOWN_LEVEL:
                    case LEVEL_NONETWORK:
                    case LEVEL_VPNPAUSED:
                        btnConnect.setBackgroundResource(R.drawable.selector_connect_btn);
                        btnConnect.setText("Connect");
                        txtStatus.setText("Status: "+getString(R.string.state_disconnected));
                        disconnectVPN();
                        break;
                    // Any other level shows an enabled Cancel button; because the level is not
                    // NOTCONNECTED, pressing it calls disconnectVPN.
                    default:
                        btnConnect.setEnabled(true);
                        btnConnect.setBackgroundResource(R.drawable.selector_connect_btn);
                        btnConnect.setText(R.string.cancel);
                        break;
                }
            }
        });
    }

    /**
     * Required by StateListener; this screen does not track the connected profile's id.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Binder proxy to OpenVPNService's internal interface, set while the connection in mConnection
     * is live; disconnectVPN uses it to stop the VPN.
     */
    private IOpenVPNServiceInternal mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    /**
     * Compares the profiles by reference: if this exact profile is the active VPN, the disconnect
     * screen is opened, otherwise the profile is saved and launched.
     */
    private void startOrStopVPN(VpnProfile profile) {
        if (VpnStatus.isVPNActive() && ProfileManager.getLastConnectedVpn() == profile)
            startActivity(new Intent(this, DisconnectVPN.class));
        else
            startVPN(profile);
    }


    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Iterates an array copy rather than the live collection, so removals made by removeProfile
     * never disturb the loop; the local list is cleared as well, so the next import is element 0.
     */
    private void removeAllProfiles() {
        Collection<VpnProfile> allvpn = getPM().getProfiles();
        if(allvpn.size() == 0)
            return;
        int cnt = allvpn.size();
        Object[] allProfile = allvpn.toArray();
        for (int i = 0; i <  cnt; i++) {
            VpnProfile p = (VpnProfile)allProfile[i];
            getPM().removeProfile(this, p);
        }
        mProfileList.clear();
    }

    /**
     * Saves the profile, then hands only its UUID string to LaunchVPN, which starts the
     * connection.
     */
    private void startVPN(VpnProfile profile) {
        getPM().saveProfile(this, profile);
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Applies the embedded password file when there is one, then adds and persists the profile and
     * the profile list. It then calls onActivityResult directly with a result built here, which
     * starts the VPN. It must run on the UI thread, because onActivityResult starts activities.
     */
    private void saveProfile() {
        Intent result = new Intent();
        ProfileManager vpl = ProfileManager.getInstance(this);

        if (!TextUtils.isEmpty(mEmbeddedPwFile)) {
            ConfigParser.useEmbbedUserAuth(mResult, mEmbeddedPwFile);
        }

        vpl.addProfile(mResult);
        vpl.saveProfile(this, mResult);
        vpl.saveProfileList(this);

        result.putExtra("xyz.galrorel.hostvpn.profileUUID", mResult.getUUID().toString());
        onActivityResult(IMPORT_PROFILE, Activity.RESULT_OK, result);
    }

    /*
    *-----Import Profile --------*/
    private void doImport(InputStream is) throws IOException {
        // On an IO or parse error mResult becomes null, which the caller reports as an import
        // failure. The stream is closed in every case, and an IOException from close goes up to
        // onResponse.
        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(is);
            cp.parseConfig(isr);
            mResult = cp.convertProfile();
            embedFiles(cp);

        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            mResult = null;
        } finally {
            is.close();
        }
    }

    /**
     * Expects mResult to be set. For each referenced file it swaps the path for inline content
     * when the file can be found nearby. PKCS12 content is Base64-encoded, and the CRL is only
     * located, never inlined. It also records an alias for a PKCS12 file.
     */
    void embedFiles(ConfigParser cp) {
        if (mResult.mPKCS12Filename != null) {
            File pkcs12file = findFileRaw(mResult.mPKCS12Filename);
            if (pkcs12file == null) {
                mAliasName = "Imported PKCS12";
            } else {
                mAliasName = pkcs12file.getName().replace(".p12", "");
            }
        }

        mResult.mCaFilename = embedFile(mResult.mCaFilename, Utils.FileType.CA_CERTIFICATE, false);
        mResult.mClientCertFilename = embedFile(mResult.mClientCertFilename, Utils.FileType.CLIENT_CERTIFICATE, false);
        mResult.mClientKeyFilename = embedFile(mResult.mClientKeyFilename, Utils.FileType.KEYFILE, false);
        mResult.mTLSAuthFilename = embedFile(mResult.mTLSAuthFilename, Utils.FileType.TLS_AUTH_FILE, false);
        mResult.mPKCS12Filename = embedFile(mResult.mPKCS12Filename, Utils.FileType.PKCS12, false);
        mResult.mCrlFilename = embedFile(mResult.mCrlFilename, Utils.FileType.CRL_FILE, true);

        if (cp != null) {
            mEmbeddedPwFile = cp.getAuthUserPassFile();
            // A null name gives null, so saveProfile skips embedded auth; an auth file that cannot
            // be found keeps its raw name.
            mEmbeddedPwFile = embedFile(cp.getAuthUserPassFile(), Utils.FileType.USERPW_FILE, false);
        }
    }

    /**
     * Result by case: a null name gives null, and an already-embedded entry is returned unchanged.
     * A file that cannot be found gives the original name, or null in find-only mode. A found file
     * gives its absolute path in find-only mode, otherwise its inline content from
     * readFileContent, which is null if reading fails.
     */
    private String embedFile(String filename, Utils.FileType type, boolean onlyFindFileNoEmbed) {
        if (filename == null)
            return null;

        // Already embedded, nothing to do
        if (VpnProfile.isEmbedded(filename))
            return filename;
        File possibleFile = findFile(filename, type);

        if (possibleFile == null)
            if (!onlyFindFileNoEmbed) {
                return filename;
            } else {
                return null;
            }
        else {
            if (onlyFindFileNoEmbed)
                return possibleFile.getAbsolutePath();
            else
                return readFileContent(possibleFile, type == Utils.FileType.PKCS12);
        }
    }

    /**
     * Collects candidate directories: each prefix of the download URL path, longest first, plus
     * external storage and the filesystem root. When a prefix has a colon followed by a later
     * slash, the text after the colon, minus its last element, is also tried under external
     * storage. For example, segments x:cfg, sub, p.ovpn add /x:cfg/sub/p.ovpn and
     * external-storage/cfg/sub. In each directory it tries suffixes of filename from the last part
     * outward, so "keys/ca.crt" tries "ca.crt" and then "keys/ca.crt". The set has no fixed order,
     * so if several files match, which one is returned is not defined.
     */
    private File findFileRaw(String filename) {
        if (filename == null || filename.equals(""))
            return null;

        File foundfile = null;

        File sdcard = Environment.getExternalStorageDirectory();
        File root = new File("/");
        HashSet<File> dirlist = new HashSet<>();

        for (int i = mPathsegments.size() - 1; i >= 0; i--) {
            String path = "";
            for (int j = 0; j <= i; j++) {
                path += "/" + mPathsegments.get(j);
            }

            if (path.indexOf(':') != -1 && path.lastIndexOf('/') > path.indexOf(':')) {
                String postkolon = path.substring(path.indexOf(':') + 1, path.length());
                String withoutLastDir = postkolon.substring(0, postkolon.lastIndexOf('/'));

                dirlist.add(new File(sdcard, withoutLastDir));

            }

            dirlist.add(new File(path));
        }

        dirlist.add(sdcard);
        dirlist.add(root);


        String[] fileparts = filename.split("/");
        for (File rootdir : dirlist) {
            String suffix = "";
            for (int i = fileparts.length - 1; i >= 0; i--) {
                if (i == (fileparts.length - 1))
                    suffix = fileparts[i];
                else
                    suffix = fileparts[i] + "/" + suffix;

                File possibleFile = new File(rootdir, suffix);
                // canRead is false for missing files, so a directory that does not exist just
                // moves the search on to the next suffix.
                if (possibleFile.canRead())
                    return possibleFile;
            }
        }
        return foundfile;
    }

    /**
     * Looks up the file with findFileRaw and records a null entry under type in fileSelectMap.
     */
    private File findFile(String filename, Utils.FileType type) {
        File foundfile = findFileRaw(filename);

        fileSelectMap.put(type, null);

        return foundfile;
    }

    /**
     * Returns DISPLAYNAME_TAG, the file name, INLINE_TAG and then the content. With Base64.DEFAULT
     * the encoded text contains line breaks. Plain text is decoded with the platform default
     * charset. Any read error, including the size limit, gives null.
     */
    String readFileContent(File possibleFile, boolean base64encode) {
        byte[] filedata;
        try {
            filedata = readBytesFromFile(possibleFile);
            String data;
            if (base64encode)
                data = Base64.encodeToString(filedata, Base64.DEFAULT);
            else
                data = new String(filedata);

            return VpnProfile.DISPLAYNAME_TAG + possibleFile.getName() + VpnProfile.INLINE_TAG + data;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Files over 2 * 1024 * 1024 = 2,097,152 bytes are rejected, which also keeps the cast of len
     * to int in range. The loop reads until the array is full or read returns -1 at end of file.
     */
    private byte[] readBytesFromFile(File file) throws IOException {
        long len = file.length();

        if (len > 2 * 1024 * 1024) // 2Mb file limit
            throw new IOException("File size of file to import too large.");

        InputStream input = new FileInputStream(file);

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) len];

        // Read in the bytes
        int offset = 0;
        int bytesRead = 0;
        while (offset < bytes.length && bytesRead >= 0) {
            bytesRead = input.read(bytes, offset, bytes.length - offset);
            offset += bytesRead;
        }

        input.close();
        return bytes;
    }

    /**
     * Runs three checks in order: network availability, a stored server address, and a non-blank
     * email. The password is not checked. Each failure shows a dialog whose button only dismisses
     * it. The second check also refreshes serverUrl, which the click handler then uses.
     */
    boolean validateValues() {
        if (!MyUtils.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Your network is not connected to Internet. Please check again and retry.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return false;
        }
        SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        serverUrl = sps.getString("SERVER_URL", "");
        if(TextUtils.isEmpty(serverUrl)) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Getting Server Url Failed. Please try again later.")
                    .setPositiveButton(R.string.title_login, (dialog, which) -> {
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return false;
        } else if (editEmail.getText().toString().trim().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Please input Id.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closes the adapter that was opened in onCreate.
        if(dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
