/*
 * Shared serial settings, where the baud rate stays 9600 because nothing sets it.
 */
package com.teldano.sdk.serial;

/**
 * シリアルポートの設定を保持する列挙型(singleton)クラス。<br>
 *
 */
public enum SerialPortConfig {

    INSTANCE;

    private int baudrate = 9600;

    public int getBaudrate() {
        return baudrate;
    }
}
