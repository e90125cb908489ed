/*
 * Public entry point that sends a file through the package-private Modem over the given USB serial
 * device.
 */
package com.teldano.sdk.protocol;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.File;
import java.io.IOException;

public class XModem1K {
    private Modem modem;

    public XModem1K(UsbSerialDevice usbSerialDevice) {
        this.modem = new Modem(usbSerialDevice);
    }

    public void send(File file, TransferStatus transferStatus) throws IOException {
        this.modem.send(file, transferStatus);
    }
}
