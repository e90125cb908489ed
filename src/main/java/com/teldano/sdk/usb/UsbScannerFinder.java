/*
 * Lists the attached USB devices as UsbScanner objects, keeping only those whose vendor id equals
 * UsbConfig's vendor when one is set.
 */
package com.teldano.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.teldano.sdk.Scanner;
import com.teldano.sdk.ScannerFinder;

import java.util.ArrayList;
import java.util.List;

public class UsbScannerFinder implements ScannerFinder {

    private Context context;

    public UsbScannerFinder(Context context) {
        this.context = context;
    }

    @Override
    public List<Scanner> list() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<Scanner> result = new ArrayList<Scanner>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (UsbConfig.INSTANCE.getVendor() != null) {
                // The Integer is unboxed for the comparison; a null vendor skips this check and
                // keeps every device.
                if (device.getVendorId() != UsbConfig.INSTANCE.getVendor()) continue;
            }
            // Each new scanner calls registerReceiver, but the receiver is registered only the
            // first time.
            result.add(new UsbScanner(device.getDeviceName(), context));
        }
        return result;
    }
}
