package com.calnovel.vpn;

/**
 * Callback after traffic counters change; VpnConnector's byte-count updates pass false.
 */
public interface OnConnectionStatusChangeListener {
    void onChanged(boolean recently_error);
}
