/*
 * stubs/: USBシリアルドライバライブラリ(com.felhr.usbserial)の代替。
 * CDC ACM機器として、最初のインターフェースのバルクIN/OUTエンドポイントで読み書きし、
 * 回線設定はSET_LINE_CODINGで送る。
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbSerialDevice implements UsbSerialInterface {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_OUT = 0x21;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<Byte>();
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest request;
    private volatile boolean reading;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int parity;
    private int stopBits = STOP_BITS_1;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // This stub always returns a CDC-style device. The real library chooses a driver by vendor
        // and product id and returns null for an unsupported device.
        return new UsbSerialDevice(device, connection);
    }

    /**
     * 最初のインターフェースを確保し、バルクIN/OUTエンドポイントを探して受信を始める。
     *
     * @return 確保できた場合true
     */
    public boolean syncOpen() {
        // The real CDC driver also sends an initial line coding and control line state when it
        // opens. This stub sends nothing until a setter is called.
        if (device.getInterfaceCount() == 0) return false;
        usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) return false;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        if (inEndpoint == null || outEndpoint == null) return false;
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        reading = true;
        new Thread(this::readLoop, "UsbSerialDevice-read").start();
        return true;
    }

    // INエンドポイントを1バイトずつ読み、syncReadが取り出すキューに入れる。
    private void readLoop() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        while (reading) {
            buffer.clear();
            if (!request.queue(buffer) || connection.requestWait() != request) break;
            received.add(buffer.get(0));
        }
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    /**
     * CDC ACMではフロー制御の設定として送るものはない。
     */
    public void setFlowControl(int flowControl) {
    }

    private void setLineCoding() {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOP_BITS_1 ? 0 : stopBits), (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQUEST_TYPE_OUT, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, CONTROL_TIMEOUT);
    }

    public int syncWrite(byte[] buffer, int timeout) {
        return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
    }

    /**
     * 受信済みのバイトを読む。最初の1バイトはtimeoutミリ秒まで待つ。
     *
     * @return 読んだバイト数(何も来なければ0)
     */
    public int syncRead(byte[] buffer, int timeout) {
        int count = 0;
        try {
            Byte first = received.poll(timeout, TimeUnit.MILLISECONDS);
            if (first == null) return 0;
            buffer[count++] = first;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        Byte next;
        while (count < buffer.length && (next = received.poll()) != null) {
            buffer[count++] = next;
        }
        return count;
    }

    public void close() {
        reading = false;
        if (request != null) request.close();
        if (usbInterface != null) connection.releaseInterface(usbInterface);
        connection.close();
    }
}
