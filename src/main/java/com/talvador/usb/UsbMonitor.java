/*
 * Wraps UsbManager for one listener. register subscribes a receiver to attach, detach and this
 * app's permission action. requestPermission either connects at once or leaves the system's answer
 * to that receiver, which then connects or reports a cancel. Each device is opened at most once,
 * and its DeviceConnection is kept in a map shared by the receiver and connect, guarded by the
 * map's own monitor. Detach removes and closes that connection.
 */
package com.talvador.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches USB devices through UsbManager and reports to its listener: attach and detach, the
 * answer to a permission request, and the connection opened for each permitted device.
 */
public class UsbMonitor {
    /**
     * The same string names the PendingIntent's action and the filter's action; changing only one
     * would stop the permission answer from arriving.
     */
    private static final String ACTION_USB_PERMISSION = "com.talvador.usb.USB_PERMISSION";

    public interface UsbMonitorListener {
        void onAttach(UsbDevice device);

        /**
         * createNew is true only on the call that opened the connection. A repeated connect for a
         * mapped device passes the existing connection with false.
         */
        void onConnect(UsbDevice device, DeviceConnection ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, DeviceConnection ctrlBlock);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    /**
     * The open connection to one permitted device.
     */
    public static class DeviceConnection {
        public final UsbDevice device;
        public final UsbDeviceConnection connection;

        DeviceConnection(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public void close() {
            connection.close();
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final UsbMonitorListener listener;
    /**
     * Keyed by UsbDevice, so lookups rely on its equals. Always accessed while synchronized on the
     * map itself.
     */
    private final Map<UsbDevice, DeviceConnection> connections = new HashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            // Broadcasts that carry no device extra are dropped before any listener call.
            if (device == null)
                return;
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    connect(device);
                else
                    listener.onCancel(device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                DeviceConnection ctrlBlock;
                synchronized (connections) {
                    // Only the removal happens under the lock, so listener code never runs while
                    // the map is held. onDisconnect comes before close, so the listener can still
                    // use the connection while it stops its work.
                    ctrlBlock = connections.remove(device);
                }
                if (ctrlBlock != null) {
                    listener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                listener.onDetach(device);
            }
        }
    };

    public UsbMonitor(Context context, UsbMonitorListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void register() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Not exported, so other apps can't send to this receiver. The system's attach and detach
        // broadcasts are still delivered.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    /**
     * A device already permitted is connected at once; otherwise the system asks the user, and the
     * answer arrives as the permission broadcast.
     */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            // setPackage makes the broadcast explicit to this app, which a non-exported receiver
            // needs. FLAG_MUTABLE lets the system add the device and granted extras that the
            // receiver reads.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void connect(UsbDevice device) {
        DeviceConnection ctrlBlock;
        boolean createNew;
        synchronized (connections) {
            ctrlBlock = connections.get(device);
            createNew = ctrlBlock == null;
            if (createNew) {
                // Opening happens inside the lock, so two concurrent connects for one device open
                // it only once.
                ctrlBlock = new DeviceConnection(device, usbManager.openDevice(device));
                connections.put(device, ctrlBlock);
            }
        }
        listener.onConnect(device, ctrlBlock, createNew);
    }
}
