/*
 * Scanner backed by a serial port at a fixed path. open creates the SerialPort and registers this
 * object with ScannerInstanceHolder. close releases the port and clears that holder. read and
 * write pass straight through to the port's streams, but only while the scanner is opened.
 */
package com.teldano.sdk.serial;

import android.content.Context;

import android_serialport_api.SerialPort;

import com.teldano.sdk.NoSuchDeviceException;
import com.teldano.sdk.Scanner;
import com.teldano.sdk.ScannerInstanceHolder;

import java.io.File;
import java.io.IOException;

/**
 * シリアルポート上のスキャナ機器を表す実装クラス。<br>
 *
 */
public class SerialScanner implements Scanner {

    private boolean opened;
    private SerialPort serialPort;
    private String path;
    private int baudrate;

    @Override
    public String getName() {
        return path;
    }

    @Override
    public String getType() {
        return "serial";
    }

    public SerialScanner(String path, Context context) {
        this.path = path;
        // The baud rate is read once here, so later changes to SerialPortConfig do not affect this
        // instance.
        this.baudrate = SerialPortConfig.INSTANCE.getBaudrate();
    }

    @Override
    public void open() throws IOException {
        // The opened flag turns repeated open calls into no-ops, and likewise for close.
        if (!this.opened) {
            this.serialPort = new SerialPort(new File(path), baudrate, 0);
            if (this.serialPort == null) throw new NoSuchDeviceException(getName());
            this.opened = true;
            // シングルトンのScannerInstanceHolderにScannerオブジェクトをセットする。
            ScannerInstanceHolder.INSTANCE.setScanner(this);
        }
    }

    @Override
    public void close() throws IOException {
        if (this.opened) {
            this.serialPort.close();
            // クローズされたらScannerInstanceHolderからnullにリセットする
            ScannerInstanceHolder.INSTANCE.setScanner(null);
            this.opened = false;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (this.opened) {
            // Returns the stream's own count, which is -1 at end of stream; when not opened,
            // returns 0 without touching the port.
            return this.serialPort.getInputStream().read(buffer);
        }
        return 0;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Writes to an unopened scanner are silently dropped.
        if (this.opened) {
            this.serialPort.getOutputStream().write(buffer);
            this.serialPort.getOutputStream().flush();
        }
    }
}
