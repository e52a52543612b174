/*
 * Lists the kinds of certificate, key and credential files a profile uses.
 */
package xyz.galrorel.hostvpn.fragments;

public class Utils {

    public enum FileType {
        PKCS12, CLIENT_CERTIFICATE, CA_CERTIFICATE, KEYFILE, TLS_AUTH_FILE, CRL_FILE, USERPW_FILE
    }
}
