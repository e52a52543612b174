package xyz.galrorel.hostvpn.core;

interface IOpenVPNServiceInternal {
    void stopVPN(boolean replaceConnection);
}
