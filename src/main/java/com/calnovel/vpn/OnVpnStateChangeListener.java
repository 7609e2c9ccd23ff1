package com.calnovel.vpn;

/**
 * VpnConnector calls it on the main thread with each state and an optional message.
 */
public interface OnVpnStateChangeListener {
    void onStateChanged(VpnState state, String msg);
}
