/*
 * Serial-over-USB scanner for one attached device, looked up by name. open hands off to
 * UsbPermissionRequester, which calls openInternal once permission is held. openInternal opens the
 * connection, configures the serial line and publishes this scanner in ScannerInstanceHolder,
 * where BarcodeService's thread reads from it. write and read are synchronous with a 1000 ms
 * timeout and do nothing until the scanner is opened, while close withdraws it from the holder.
 */
package com.teldano.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.teldano.sdk.Command;
import com.teldano.sdk.Scanner;
import com.teldano.sdk.ScannerInstanceHolder;

public class UsbScanner implements Command, Scanner {

    private static final int IO_TIMEOUT = 1000;
    private UsbDevice usbDevice;

    private UsbManager usbManager;

    private UsbSerialDevice serial;
    private UsbDeviceConnection usbDeviceConnection;

    private boolean opened;

    private Context context;


    public UsbScanner(String name, Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Null if no currently attached device has this name.
        this.usbDevice = usbManager.getDeviceList().get(name);
        this.context = context;
        UsbPermissionRequester.INSTANCE.registerReceiver(context);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    void openInternal() {
        if (!opened) {
            this.usbDeviceConnection = usbManager.openDevice(usbDevice);
            serial = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbDeviceConnection);
            // opened becomes true only if syncOpen succeeds; on failure the raw connection is
            // closed and opened stays false, so a later call can try again.
            opened = serial.syncOpen();
            if (opened) {
                // The line is configured before the scanner is published, so the polling thread
                // never gets an unconfigured port.
                serial.setBaudRate(921600);
                serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serial.setParity(1);
                serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                ScannerInstanceHolder.INSTANCE.setScanner(this);
            } else {
                usbDeviceConnection.close();
            }
        }
    }


    @Override
    public String getName() {
        return usbDevice.getDeviceName();
    }

    @Override
    public String getType() {
        return "usb";
    }


    @Override
    public void open() {
        UsbPermissionRequester.INSTANCE.request(this);
    }


    public boolean isOpened() {
        return opened;
    }

    @Override
    public void write(byte[] buff) {
        if (opened) {
            serial.syncWrite(buff, IO_TIMEOUT);
        }
    }

    @Override
    public int read(byte[] buff) {
        if (opened) {
            return serial.syncRead(buff, IO_TIMEOUT);
        } else {
            // Returns 0 instead of throwing, so a polling caller treats a closed scanner as having
            // no data.
            return 0;
        }
    }

    @Override
    public void close() {
        if (opened) {
            serial.close();
            // Clearing the shared holder makes the service loop stop reading this device.
            ScannerInstanceHolder.INSTANCE.setScanner(null);
            opened = false;
        }

    }
}
