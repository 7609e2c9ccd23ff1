/*
 * The two VPN protocol kinds the app distinguishes.
 */
package com.calnovel.vpn;

public enum VpnProtocol {
    SSL, iPSEC
}
