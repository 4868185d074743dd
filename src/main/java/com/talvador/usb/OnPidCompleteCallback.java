/*
 * A single call carries the PID XML, its hash, an error text and an error code, and returns an
 * int.
 */
package com.talvador.usb;

/**
 * Told when a capture has produced its PID block.
 */
public interface OnPidCompleteCallback {
    int onCaptureSuccess(String pid, String pidhash, String errorMsg, int errorCode);
}
