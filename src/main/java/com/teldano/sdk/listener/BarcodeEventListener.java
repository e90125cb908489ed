package com.teldano.sdk.listener;

/**
 * Receives raw scan bytes; data is null when the intent carries no "scanData" extra.
 */
public interface BarcodeEventListener {
    /**
     * データを受信したイベントを通知する。<br>
     * @param data 受信バイト配列
     */
    public void onDataReceived(byte[] data);
}
