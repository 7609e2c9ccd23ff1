package com.calnovel.vpn;

public interface OnDaemonFinallyExecuteListener {
    void onFinnaly(boolean finished, String output, int exitValue, boolean brokenPie);
}
