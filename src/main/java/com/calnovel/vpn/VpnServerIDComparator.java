package com.calnovel.vpn;

import java.util.Comparator;

/**
 * Orders servers by id, numerically when both ids are numbers.
 */
public class VpnServerIDComparator implements Comparator<VpnServer> {
    @Override
    public int compare(VpnServer a, VpnServer b) {
        try {
            return Long.compare(Long.parseLong(a.id), Long.parseLong(b.id));
        } catch (NumberFormatException e) {
            return a.id.compareTo(b.id);
        }
    }
}
