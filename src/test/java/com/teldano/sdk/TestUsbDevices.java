/*
 * Builds a fake USB device and registers it with Robolectric's UsbManager, so tests can list, open
 * and talk to it. add gives it one configuration with one CDC data interface holding a bulk IN and
 * a bulk OUT endpoint. That is the layout the UsbSerialDevice stub searches for.
 */
package com.teldano.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/**
 * テスト用のUSB機器(バルクIN/OUTを持つインターフェース1つ)をRobolectricのUsbManagerに追加する。
 */
public final class TestUsbDevices {

    private TestUsbDevices() {
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public static UsbDevice add(String name, int vendorId, boolean hasPermission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "cdc", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // 0x81 has the direction bit set, so it is the IN endpoint, and 0x02 is OUT. Both take
        // 64-byte packets.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "teldano", "scanner", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // hasPermission sets whether the app already holds permission for the device.
        // UsbScannerTest relies on this to test both the immediate open and the wait-for-grant
        // path.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }
}
