/*
 * Account kinds, with a separate value for a lapsed VIP.
 */
package com.calnovel.vpn;

public enum AccountType {
    UNDEFINED, FREE, VIP, VIP_Expired
}
