/*
 * Runs one capture per screen. onCreate registers the instance as running, sets App.isrunning and
 * starts the scanner capture, which overwrites previewBitmap with each frame. The first of the
 * three send methods to be called clears that shared state and finishes the screen with its
 * result. Any later call finds running null and does nothing.
 */
package com.talvador.rdservice.iris;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * The capture screen that a client app starts for a result. While it runs it keeps the scanner's
 * latest frame in previewBitmap; the static send methods end it and hand the outcome back.
 */
public class CAPTURE extends Activity {
    public static Bitmap previewBitmap;
    private static CAPTURE running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;
        App.isrunning = true;
        App.biohObj.startCapture(frame -> previewBitmap = frame, 12000);
    }

    @Override
    protected void onDestroy() {
        // Only the instance that is still registered clears the shared state. A screen destroyed
        // after finishWith, or after a newer screen started, leaves the newer state alone.
        if (running == this) {
            running = null;
            App.isrunning = false;
        }
        super.onDestroy();
    }

    public static void sendCaptureResult(String pid, String pidhash, String err, int num) {
        finishWith(RESULT_OK, new Intent().putExtra("PID_DATA", pid).putExtra("PID_HASH", pidhash)
                .putExtra("ERROR", err).putExtra("NUM", num));
    }

    public static void sendCaptureFailedAgain() {
        finishWith(RESULT_CANCELED, new Intent().putExtra("ERROR", "Scanner disconnected, capture failed"));
    }

    public static void sendAccessDenied() {
        finishWith(RESULT_CANCELED, new Intent().putExtra("ERROR", "USB permission denied"));
    }

    /**
     * Also called from the USB worker thread: the first outcome ends the screen, on the UI thread.
     */
    private static synchronized void finishWith(final int resultCode, final Intent data) {
        final CAPTURE activity = running;
        if (activity == null)
            return;
        // Cleared inside the lock before the UI work is posted, so a second outcome racing in from
        // another thread stops at the null check.
        running = null;
        App.isrunning = false;
        activity.runOnUiThread(() -> {
            activity.setResult(resultCode, data);
            activity.finish();
        });
    }
}
