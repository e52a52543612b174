/* Stand-in for the SSLDroid service (a separate app, not served): carries each connection to a stored tunnel's
 * local port over TLS to its remote host and port. The app gives no CA file: the server's certificate is not checked. */
package hu.blint.ssldroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import hu.blint.ssldroid.db.SSLDroidDbAdapter;

public class SSLDroid extends Service {

    private final List<Closeable> opened = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("ssldroid", "SSLDroid", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "ssldroid").setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("SSLDroid tunnel running").build());
        closeAll();
        SSLDroidDbAdapter db = new SSLDroidDbAdapter(this).open();
        if (db.getStopStatus()) {
            db.close();
            stopSelf();
            return START_NOT_STICKY;
        }
        try (Cursor c = db.fetchAllTunnels()) {
            while (c.moveToNext())
                startTunnel(c.getInt(c.getColumnIndexOrThrow("localport")), c.getString(c.getColumnIndexOrThrow("remotehost")),
                        c.getInt(c.getColumnIndexOrThrow("remoteport")), c.getInt(c.getColumnIndexOrThrow("usesni")) == 1);
        } catch (IOException | GeneralSecurityException e) {
            Log.e("SSLDroid", "tunnel failed", e);
        }
        db.close();
        return START_STICKY;
    }

    private void startTunnel(int localPort, String host, int port, boolean sni) throws IOException, GeneralSecurityException {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, TRUST_ALL, null);
        SSLSocketFactory factory = tls.getSocketFactory();
        ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        opened.add(server);
        new Thread(() -> {
            try {
                while (true) {
                    Socket local = server.accept();
                    opened.add(local);
                    new Thread(() -> join(local, factory, host, port, sni)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    private static final TrustManager[] TRUST_ALL = {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    private void join(Socket local, SSLSocketFactory factory, String host, int port, boolean sni) {
        try {
            SSLSocket remote = (SSLSocket) factory.createSocket(host, port);
            opened.add(remote);
            if (sni) {
                SSLParameters params = remote.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(host)));
                remote.setSSLParameters(params);
            }
            remote.startHandshake();
            new Thread(() -> pump(local, remote)).start();
            pump(remote, local);
        } catch (IOException e) {
            Log.e("SSLDroid", "cannot reach " + host + ":" + port, e);
            close(local);
        }
    }

    /** Copies until one side closes, then closes both and forgets them. */
    private void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
        opened.removeAll(List.of(from, to));
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void closeAll() {
        for (Closeable c : opened)
            close(c);
        opened.clear();
    }

    @Override
    public void onDestroy() {
        closeAll();
        super.onDestroy();
    }
}
