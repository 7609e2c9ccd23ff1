/*
 * Callback that receives connection log text one line at a time.
 */
package com.calnovel.vpn;

public interface OnConnectionLogChangeListener {
    void onChanged(String line);
}
