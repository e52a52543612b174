/*
 * Reads an engine config text into a map from option name to its words, then builds a VpnProfile
 * from selected options. parseConfig must run before convertProfile or getAuthUserPassFile.
 * Bracketed <option> blocks are collected into one INLINE_TAG-prefixed value, and
 * useEmbbedUserAuth copies a username and password from such an inline value into a profile.
 */
package xyz.galrorel.hostvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import xyz.galrorel.hostvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    /**
     * Keyed by option name; each array holds the option name followed by its arguments, or the
     * name and inline block content.
     */
    private final HashMap<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        for (String line; (line = br.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            // Splitting on runs of whitespace means "remote  h   443" gives {"remote","h","443"};
            // quoted arguments containing spaces are split too.
            String[] args = line.split("\\s+");
            // A block is read until a line that trims to "</option>". For example "<ca>", "abc",
            // "</ca>" becomes {"ca", "[[INLINE]]abc\n"}, and anything after the opening tag on its
            // own line is ignored.
            if (args[0].startsWith("<") && args[0].endsWith(">")) {
                String option = args[0].substring(1, args[0].length() - 1);
                StringBuilder inline = new StringBuilder(VpnProfile.INLINE_TAG);
                // A null line still enters the body so that reaching end of input before the
                // closing tag throws ConfigParseError, not loop forever.
                for (String l = br.readLine(); l == null || !l.trim().equals("</" + option + ">"); l = br.readLine()) {
                    if (l == null)
                        throw new ConfigParseError("No end tag found for <" + option + ">");
                    inline.append(l).append('\n');
                }
                args = new String[]{option, inline.toString()};
            }
            // The first occurrence of an option wins; later duplicates, such as a second remote,
            // are ignored.
            options.putIfAbsent(args[0], args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2)
            throw new ConfigParseError("No remote server in the profile");
        VpnProfile np = new VpnProfile();
        np.mServerName = remote[1];
        // Port defaults to "1194" when remote gives only a host. A protocol word on the remote
        // line overrides any proto option.
        np.mServerPort = remote.length > 2 ? remote[2] : "1194";
        String proto = remote.length > 3 ? remote[3] : getArgument("proto");
        // No protocol means UDP. Anything not starting with "udp", such as "tcp-client", selects
        // TCP.
        np.mUseUdp = proto == null || proto.startsWith("udp");
        np.mCaFilename = getArgument("ca");
        np.mClientCertFilename = getArgument("cert");
        np.mClientKeyFilename = getArgument("key");
        np.mTLSAuthFilename = getArgument("tls-auth");
        np.mPKCS12Filename = getArgument("pkcs12");
        np.mCrlFilename = getArgument("crl-verify");
        return np;
    }

    public String getAuthUserPassFile() {
        return getArgument("auth-user-pass");
    }

    private String getArgument(String option) {
        String[] args = options.get(option);
        return args == null || args.length < 2 ? null : args[1];
    }

    public static void useEmbbedUserAuth(VpnProfile np, String inlinedata) {
        if (!VpnProfile.isEmbedded(inlinedata))
            return;
        // Takes the first two lines of the inline content as username and password; with fewer
        // than two lines the profile is left unchanged.
        String[] parts = VpnProfile.getEmbeddedContent(inlinedata).split("\n");
        if (parts.length >= 2) {
            np.mUsername = parts[0];
            np.mPassword = parts[1];
        }
    }
}
