/*
 * Drives capture end to end on Robolectric, with a mocked UsbDevice placed in the shadow
 * UsbManager. The scanner's ids make isDevicePresent true, and startCapture opens the camera at
 * the size for the current mode. The capture screen is finished by a PID callback, a detach
 * broadcast or a refused-permission broadcast. Frames arrive on another thread, so each step is
 * awaited with Poll. The camera and previewBitmap are static, so they are reset after every test.
 */
package com.talvador.rdservice.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * isDevicePresent accepts these vendor and product ids. The other device in the presence test
     * has ids it rejects, even though it is permitted.
     */
    private final UsbDevice scanner = device("/dev/bus/usb/001/002", 0x18ec, 0x3399);

    private static UsbDevice device(String name, int vendorId, int productId) {
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn(name);
        when(device.getVendorId()).thenReturn(vendorId);
        when(device.getProductId()).thenReturn(productId);
        return device;
    }

    @After
    public void releaseCamera() {
        // camera stays null when capture never opened it, as after a refused permission.
        if (App.biohObj.camera != null)
            App.biohObj.camera.destroy();
        CAPTURE.previewBitmap = null;
    }

    /** Starts the capture screen as a client app does, once a successful init has set the mode. */
    private CAPTURE startCapture(boolean permitted) {
        // permitted sets whether the shadow reports permission as already granted. That chooses
        // between UsbMonitor connecting at once and waiting for the permission broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(scanner, permitted);
        // With mode 0, the camera opens 640 wide; mode 1 gives 320x240, as the frame test shows.
        App.rdObj.name = "0";
        // setup runs onCreate through onResume, so capture has already started when this returns.
        return Robolectric.buildActivity(CAPTURE.class, new Intent(app, CAPTURE.class)).setup().get();
    }

    @Test
    public void scannerIsPresentOnlyWhenASupportedDeviceIsAttached() {
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x46d, 0x825), true);
        assertFalse(App.biohObj.isDevicePresent());
        shadowOf(usbManager).addOrUpdateUsbDevice(scanner, true);
        assertTrue(App.biohObj.isDevicePresent());
    }

    @Test
    public void captureOpensTheCameraAtTheModesSizeAndFramesArrive() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(scanner, true);
        Bitmap frame = firstFrame("1");
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        assertEquals(12000, App.biohObj.timeoutMs);
        assertEquals(640, firstFrame("0").getWidth());
    }

    private Bitmap firstFrame(String mode) throws InterruptedException {
        App.rdObj.name = mode;
        BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
        // The queue's add serves as the frame callback, so frames from the camera thread can be
        // awaited with poll for up to 10 seconds.
        App.biohObj.startCapture(frames::add, 20000);
        Bitmap frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }

    @Test
    public void captureScreenHandsTheResultBackToItsClient() throws Exception {
        // The count is static and carries over from earlier tests, so it is read first; a
        // delivered result must raise it by exactly one.
        int captures = TalvadorRDS.Capturecount;
        CAPTURE capture = startCapture(true);
        assertTrue(App.isrunning);
        // Waiting for the first frame makes sure the camera is running before the result arrives.
        Poll.until(() -> CAPTURE.previewBitmap != null);

        // Traced through to the result extras: the first argument comes back as PID_DATA and the
        // third as PID_HASH. The order differs from sendCaptureResult's.
        App.rdObj.callback("<PidData/>", "", "pidhash", 0);
        Poll.until(capture::isFinishing);
        ShadowActivity result = shadowOf(capture);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("<PidData/>", result.getResultIntent().getStringExtra("PID_DATA"));
        assertEquals("pidhash", result.getResultIntent().getStringExtra("PID_HASH"));
        assertEquals(captures + 1, TalvadorRDS.Capturecount);
        assertFalse(App.isrunning);
    }

    @Test
    public void unpluggingTheScannerEndsTheCaptureAsFailed() throws Exception {
        CAPTURE capture = startCapture(true);
        Poll.until(() -> CAPTURE.previewBitmap != null);
        TalvadorRDS.hasSnoActCode = true;

        shadowOf(usbManager).removeUsbDevice(scanner);
        // The detach reaches UsbMonitor's receiver. That ends the capture with the disconnected
        // error and clears hasSnoActCode, and previewBitmap must then return to null.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, scanner));
        Poll.until(capture::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertEquals("Scanner disconnected, capture failed", shadowOf(capture).getResultIntent().getStringExtra("ERROR"));
        assertFalse(TalvadorRDS.hasSnoActCode);
        Poll.until(() -> CAPTURE.previewBitmap == null);
    }

    @Test
    public void refusedPermissionEndsTheCaptureAsDenied() throws Exception {
        // Not permitted, so opening the screen asks for permission and waits; the broadcast below
        // is the user's refusal.
        CAPTURE capture = startCapture(false);
        // the user's answer, as the system sends it
        app.sendBroadcast(new Intent("com.talvador.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, scanner)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        Poll.until(capture::isFinishing);
        assertEquals("USB permission denied", shadowOf(capture).getResultIntent().getStringExtra("ERROR"));
        assertNull(App.biohObj.camera);
    }
}
