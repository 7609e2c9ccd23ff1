/*
 * Connection states that VpnConnector stores in DataStorage and posts to its listener.
 */
package com.calnovel.vpn;

public enum VpnState {
    IDLE, CONNECTING, WAITING_FOR_NET, CONNECTED, DISCONNECTING, ERROR
}
