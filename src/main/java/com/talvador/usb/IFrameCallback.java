/*
 * With a single method, a lambda or method reference can serve as the callback, as CAPTURE and the
 * tests do.
 */
package com.talvador.usb;

import android.graphics.Bitmap;

/**
 * Receives each preview frame that the camera delivers.
 */
public interface IFrameCallback {
    void onFrame(Bitmap frame);
}
