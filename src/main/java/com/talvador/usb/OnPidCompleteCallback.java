package com.talvador.usb;

/**
 * Told when a capture has produced its PID block.
 */
public interface OnPidCompleteCallback {
    int onCaptureSuccess(String s, String s1, String errorMsg, int errorCode);
}
