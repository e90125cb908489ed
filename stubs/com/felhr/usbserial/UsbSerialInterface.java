/*
 * stubs/: USBシリアルドライバライブラリ(com.felhr.usbserial)の代替。呼ばれる定数のみ。
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int FLOW_CONTROL_OFF = 0;
}
