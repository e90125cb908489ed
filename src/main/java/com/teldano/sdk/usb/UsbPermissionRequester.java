/*
 * Process-wide gate that opens a UsbScanner once USB permission is held. registerReceiver must run
 * first because it stores the Context that request uses, and UsbScanner's constructor calls it.
 * request opens the scanner at once if permission already exists. Otherwise it asks UsbManager
 * with a package-scoped PendingIntent, whose broadcast reaches mUsbReceiver, and the receiver
 * opens the remembered scanner only when the granted device matches it.
 */
package com.teldano.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

public enum UsbPermissionRequester {

    INSTANCE;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private Context context;
    /**
     * Only the last scanner passed to request is remembered, and a grant for any other device is
     * ignored.
     */
    private UsbScanner usbScanner;
    private IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

    /**
     * Keeps the Context registration to a single call until unRegisterReceiver resets it.
     */
    private boolean isRegisted = false;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {


                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        if (device != null && usbScanner != null) {
                            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            UsbDevice scannerDevice = usbScanner.getUsbDevice();
                            // Compares device names so that a grant for some other device does not
                            // open the remembered scanner, and confirms with UsbManager that
                            // permission is really held.
                            if (usbManager != null && scannerDevice != null
                                    && device.getDeviceName().equals(scannerDevice.getDeviceName())
                                    && usbManager.hasPermission(scannerDevice)) {
                                usbScanner.openInternal();
                            }
                        }
                    } else {
                        Log.d("TeldaNo", "permission denied for device " + device);
                    }
                }
            }
        }
    };

    public void registerReceiver(Context context) {
        if (!isRegisted) {
            this.context = context;
            // 許可の結果は自アプリのPendingIntentから届くため、他アプリには公開しない
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mUsbReceiver, filter);
            }
            isRegisted = true;
        }
    }

    public void request(UsbScanner scanner) {
        this.usbScanner = scanner;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(scanner.getUsbDevice())) {
            scanner.openInternal();
        } else {
            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
            // The explicit package keeps the broadcast inside this app, which matches the
            // non-exported receiver on API 33 and above.
            permissionIntent.setPackage(context.getPackageName());
            // FLAG_MUTABLE lets the system fill in the device and grant extras that onReceive
            // reads.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(this.usbScanner.getUsbDevice(), mPermissionIntent);
        }
    }


    public void unRegisterReceiver() {
        // Does nothing before registerReceiver has supplied a context.
        if (context != null) {
            if (isRegisted) {
                context.unregisterReceiver(mUsbReceiver);
                isRegisted = false;
            }
        }
    }
}
