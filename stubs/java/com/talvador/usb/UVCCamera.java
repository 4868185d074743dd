/*
 * Unlike the UVCCamera library, where pixelFormat chooses the format of the delivered frames, this
 * stub ignores that argument and always delivers ARGB_8888 bitmaps.
 */
package com.talvador.usb;

import android.graphics.Bitmap;

/**
 * Stand-in for the scanner's USB camera, a device that can't be had here. It opens on a
 * DeviceConnection, takes the preview sizes 320x240 and 640x480 in frame format 0 or 1 and, while
 * the preview runs, hands a blank frame of the set size to the frame callback about 30 times a
 * second.
 */
public class UVCCamera {
    private UsbMonitor.DeviceConnection ctrlBlock;
    private int width, height;
    private IFrameCallback callback;
    private Thread preview;

    public void open(UsbMonitor.DeviceConnection ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public void setPreviewSize(int width, int height, int frameFormat) {
        if (ctrlBlock == null || frameFormat < 0 || frameFormat > 1
                || !(width == 320 && height == 240 || width == 640 && height == 480))
            throw new IllegalArgumentException("unsupported preview " + width + "x" + height + "/" + frameFormat);
        this.width = width;
        this.height = height;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.callback = callback;
    }

    public synchronized void startPreview() {
        if (preview != null)
            return;
        final IFrameCallback frames = callback;
        preview = new Thread(() -> {
            try {
                while (true) {
                    frames.onFrame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
                    Thread.sleep(33);
                }
            } catch (InterruptedException e) {
            }
        }, "UVCCamera preview");
        preview.start();
    }

    /**
     * Returns once the last frame has been handed over.
     */
    public synchronized void stopPreview() {
        if (preview != null) {
            preview.interrupt();
            try {
                preview.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        preview = null;
    }

    public void close() {
        stopPreview();
        ctrlBlock = null;
    }

    public void destroy() {
        close();
    }
}
