/*
 * Drives a USB camera for capture. startCapture stores the frame callback and timeout, finds the
 * first attached device matching a fixed id list and asks the UsbMonitor for permission. When that
 * leads to onConnect, a task opens a UVCCamera, sets a preview size and streams frames to the
 * stored callback. Disconnect and detach stop the preview and clear the flags, and notify CAPTURE
 * of a failure when App.isrunning is set. The camera reference and flags are guarded by lock, and
 * camera work is posted to one HandlerThread shared by all instances.
 */
package com.talvador.rdservice.iris;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.talvador.thread.ThreadHandler;
import com.talvador.usb.IFrameCallback;
import com.talvador.usb.UVCCamera;
import com.talvador.usb.UsbMonitor;

import java.util.List;

public class CameraController {

    /**
     * Static, so every CameraController posts to the same worker thread. It is created only by the
     * first constructor that finds it null.
     */
    private static Handler workHandler;
    /**
     * Id of the worker thread, used by post to run a task inline when the caller is already on
     * that thread; it is -1 until the thread exists.
     */
    private static long workThreadId = -1;
    boolean scanning = false;
    public boolean active = false;
    private final Object lock = new Object();
    /**
     * Static, so the callback from the most recent startCapture on any instance is the one
     * onConnect attaches.
     */
    static IFrameCallback frameCallback;
    UVCCamera camera;
    static boolean previewRunning, isReady, isCapturing;
    private boolean previewStarted, cameraOpened;
    public long startTime, elapsedTime,timeoutMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Thread mainThread = mainHandler.getLooper().getThread();
    private UsbMonitor usbMonitor;
    /**
     * With no camera open, this requests permission for the device at index 1 of the monitor's
     * list. Otherwise it destroys the camera under lock and clears the open flags.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (camera == null) {
                usbMonitor.requestPermission(usbMonitor.getDeviceList().get(1));
            } else {
                synchronized (lock) {
                    camera.destroy();
                    camera = null;
                    previewStarted = cameraOpened = false;
                }
            }
        }
    };

    /**
     * Any exception is logged, and the controller is left with whatever was set before it,
     * possibly with no registered monitor.
     */
    public CameraController(Context context) {
        try {
            if(workHandler == null){
                workHandler = ThreadHandler.create("TalvadorRDS");
                workThreadId = workHandler.getLooper().getThread().getId();
            }
            usbMonitor = new UsbMonitor(context, usbListener);
            synchronized (lock) {
                if(usbMonitor != null)
                    usbMonitor.register();
            }
        }catch (Exception e){
            Log.i("Talvador", ""+e.toString());
        }
    }
    public int getType(){
       return 1;
    }

    /**
     * Any pending copy of the same Runnable object is removed first, so reposting replaces it
     * instead of queuing it twice. A positive duration delays the task. Otherwise the task runs at
     * once when the caller is already on the worker thread, or is queued. A null task, a missing
     * handler and thrown exceptions are all ignored.
     */
    protected final synchronized void post(final Runnable task, final long duration) {
        if ((task != null) && (workHandler != null)) {
            try {
                workHandler.removeCallbacks(task);
                if (duration > 0) {
                    workHandler.postDelayed(task, duration);
                } else {
                    if (workThreadId == Thread.currentThread().getId())
                        task.run();
                    else
                        workHandler.post(task);
                }
            } catch (final Exception e) {
            }
        }
    }

    public final UsbMonitor.UsbMonitorListener usbListener = new UsbMonitor.UsbMonitorListener() {

        @Override
        public void onAttach(final UsbDevice device) {
        }

        @Override
        public void onDisconnect(final UsbDevice device, final UsbMonitor.DeviceConnection ctrlBlock) {
            // Teardown runs on the worker thread, so it is ordered after any open task still
            // queued there.
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (camera != null) {
                            camera.stopPreview();
                            camera.close();
                            previewStarted = cameraOpened = false;
                            previewRunning = false;
                            if (App.isrunning)
                                CAPTURE.sendCaptureFailedAgain();
                        }
                    }

                }
            }, 0);
        }

        @Override
        public void onConnect(final UsbDevice device, final UsbMonitor.DeviceConnection ctrlBlock, final boolean createNew) {
            // The previous camera is closed and released on the calling thread before the new one
            // is opened on the worker thread.
            synchronized (lock) {
                if (camera != null) {
                    camera.close();
                    camera.destroy();
                }
                camera = null;
                previewStarted = cameraOpened = false;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // A local camera is set up fully and only published to the field at the
                        // end. If setup fails, the field stays null.
                        UVCCamera camera = new UVCCamera();
                        camera.open(ctrlBlock);
                        // Try frame format 1 first, fall back to frame format 0
                        try {
                            // When rdObj.name equals "1" ignoring case, 320x240 is requested;
                            // otherwise 640x480. If frame format 1 throws
                            // IllegalArgumentException, the same size is retried with format 0. If
                            // that also throws, the camera is destroyed and the task returns.
                            if(App.rdObj.name.equalsIgnoreCase("1"))
                                camera.setPreviewSize(320, 240, 1);
                            else
                                camera.setPreviewSize(640, 480, 1);
                        } catch (final IllegalArgumentException e1) {
                            try {
                                if(App.rdObj.name.equalsIgnoreCase("1"))
                                    camera.setPreviewSize(320, 240, 0);
                                else
                                    camera.setPreviewSize(640, 480, 0);
                            } catch (final IllegalArgumentException e2) {
                                camera.destroy();
                                return;
                            }
                        }
                        // Preview starts only if startCapture has already stored a callback;
                        // otherwise the camera is open but idle and the flags stay false.
                        if (frameCallback != null) {
                            previewStarted = true;
                            camera.setFrameCallback(frameCallback, 3);
                            camera.startPreview();
                            cameraOpened = true;
                            previewRunning = true;
                        }
                        // Java monitors are reentrant, so this inner block on the lock already
                        // held does not wait.
                        synchronized (lock) {
                            CameraController.this.camera = camera;
                        }
                    }
                }
            }, 0);
        }

        @Override
        public void onDetach(final UsbDevice device) {
            // This flag is cleared at once on the listener's thread, before the queued teardown
            // runs.
            App.rdObj.hasSnoActCode = false;
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (camera != null) {
                            camera.stopPreview();
                            // Unlike onDisconnect, the camera is stopped but not closed or cleared
                            // here, and the cached preview bitmap is dropped.
                            CAPTURE.previewBitmap = null;
                            previewStarted = cameraOpened = false;
                            previewRunning = false;
                            if (App.isrunning)
                                CAPTURE.sendCaptureFailedAgain();
                        }
                    }
                }
            }, 0);
        }

        @Override
        public void onCancel(final UsbDevice device) {
           // A permission refusal goes straight to CAPTURE without using the worker thread.
           CAPTURE.sendAccessDenied();
        }
    };

    /**
     * This only starts the sequence: it stores settings and requests permission, and the camera is
     * opened later in onConnect. A timeout above 12000 ms is capped, so 20000 becomes 12000 while
     * 5000 stays 5000.
     */
    public boolean startCapture(IFrameCallback frameCallback, long timeoutMs) {
        try{
            scanning = false;
            this.timeoutMs = timeoutMs<=12000?timeoutMs:12000;
            active = true;
            startTime = System.currentTimeMillis();
            this.frameCallback = frameCallback;

            UsbDevice usbDevice = null;

            // Look for a supported scanner by vendor and product id
            List<UsbDevice> list = usbMonitor.getDeviceList();
            for (int i = 0; i < list.size(); i++) {
                UsbDevice dev = list.get(i);
                // Ids are formatted with %x as lowercase hex, which is the form the string
                // comparisons below test against.
                String vendorId = String.format("%x", dev.getVendorId());
                String productId = String.format("%x", dev.getProductId());
                // && binds tighter than ||, so a device matches either on the exact decimal
                // vendor/product pair, or when its hex vendor id is in the first set and its
                // product id passes the second group. The last test in that group compares the raw
                // decimal product id. Keep this test in step with isDevicePresent.
                if((dev.getVendorId() == 10339) && (dev.getProductId() == 13209) ||
                        ("18ec".equals(vendorId) ||
                                "1871".equals(vendorId) ||
                                "583".equals(vendorId)) &&
                                ("3399".equals(productId) ||
                                        "3366".equals(productId) ||
                                        "3266".equals(productId) ||
                                        "3299".equals(productId) ||
                                        "0d01".equals(productId) ||
                                        (3068 == dev.getProductId()))) {
                    usbDevice = dev;
                    break;
                }
            }
            // Permission is requested only for a match, and the outcome arrives through
            // usbListener. If nothing matches, no request is made.
            if(usbDevice != null)
                usbMonitor.requestPermission(usbDevice);
        }catch (Exception e){
            Log.i("Talvador", ""+e.toString());
        }
        return false;
    }

    /**
     * Applies the same id test as startCapture but requests nothing. An exception while listing
     * devices returns false.
     */
    public boolean isDevicePresent() {
        UsbDevice usbDevice = null;
        try{
            List<UsbDevice> list = usbMonitor.getDeviceList();
            for (int i = 0; i < list.size(); i++) {
                UsbDevice dev = list.get(i);
                String vendorId = String.format("%x", dev.getVendorId());
                String productId = String.format("%x", dev.getProductId());
                if((dev.getVendorId() == 10339) && (dev.getProductId() == 13209) ||
                        ("18ec".equals(vendorId)
                                || "1871".equals(vendorId)
                                || "583".equals(vendorId)) &&
                                ("3399".equals(productId)
                                        || "3366".equals(productId)
                                        || "3266".equals(productId)
                                        || "3299".equals(productId)
                                        || "0d01".equals(productId)
                                        || 3068 == dev.getProductId())){
                    usbDevice = dev;
                    break;
                }
            }
        }catch (Exception e){
            Log.i("Talvador", ""+e.toString());
            return false;
        }
        return usbDevice != null;
    }

}
