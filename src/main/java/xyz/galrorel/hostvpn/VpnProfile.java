/*
 * Serializable VPN connection profile. It holds server, protocol, credential and certificate
 * fields, and getConfigFile renders them as the engine's text config. A value starting with
 * INLINE_TAG (optionally preceded by DISPLAYNAME_TAG and a name) carries its content inline, and
 * any other value is written out as a path.
 */
package xyz.galrorel.hostvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    public static final String INLINE_TAG = "[[INLINE]]";
    public static final String DISPLAYNAME_TAG = "[[NAME]]";

    /**
     * Fixed when the object is created; ProfileManager uses its string form as the map key and as
     * the "<uuid>.vp" file name.
     */
    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp = true;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mCrlFilename;
    public String mUsername;
    public String mPassword;

    public static boolean isEmbedded(String data) {
        return data != null && (data.startsWith(INLINE_TAG) || data.startsWith(DISPLAYNAME_TAG));
    }

    /**
     * Keeps everything after the first INLINE_TAG, so "[[NAME]]ca.crt[[INLINE]]CA FROM A FILE"
     * yields "CA FROM A FILE" and drops the display name.
     */
    public static String getEmbeddedContent(String data) {
        return data.substring(data.indexOf(INLINE_TAG) + INLINE_TAG.length());
    }

    public UUID getUUID() {
        return mUuid;
    }

    /**
     * With server "h", port "443", TCP, and only an inline CA "[[INLINE]]abc\n", the output is
     * "client\nremote h 443 tcp-client\n<ca>\nabc\n</ca>\n". A username adds an inline
     * auth-user-pass block holding the username and password on two lines.
     */
    public String getConfigFile() {
        StringBuilder cfg = new StringBuilder("client\n");
        cfg.append("remote ").append(mServerName).append(' ').append(mServerPort).append(mUseUdp ? " udp\n" : " tcp-client\n");
        appendFile(cfg, "ca", mCaFilename);
        appendFile(cfg, "cert", mClientCertFilename);
        appendFile(cfg, "key", mClientKeyFilename);
        appendFile(cfg, "tls-auth", mTLSAuthFilename);
        appendFile(cfg, "pkcs12", mPKCS12Filename);
        appendFile(cfg, "crl-verify", mCrlFilename);
        if (mUsername != null)
            appendFile(cfg, "auth-user-pass", INLINE_TAG + mUsername + "\n" + mPassword);
        return cfg.toString();
    }

    private static void appendFile(StringBuilder cfg, String option, String file) {
        if (file == null)
            return;
        // Inline content is trimmed and wrapped in <option>…</option> lines, while a plain value
        // becomes a single "option path" line; null fields add nothing.
        if (isEmbedded(file))
            cfg.append('<').append(option).append(">\n").append(getEmbeddedContent(file).trim()).append("\n</").append(option).append(">\n");
        else
            cfg.append(option).append(' ').append(file).append('\n');
    }

    @Override
    public String toString() {
        return mName;
    }
}
