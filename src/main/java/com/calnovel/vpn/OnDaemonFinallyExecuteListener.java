package com.calnovel.vpn;

/**
 * Callback for the end of a daemon run, with its output and exit value.
 */
public interface OnDaemonFinallyExecuteListener {
    void onFinally(boolean finished, String output, int exitValue, boolean brokenPie);
}
