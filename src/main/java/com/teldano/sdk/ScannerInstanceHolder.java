/*
 * Holds the scanner that is open right now in one shared volatile field, so another thread sees
 * the latest setScanner value at once; null means no scanner is open.
 */
package com.teldano.sdk;

/**
 * 現在オープンされているスキャナ機器を保持する列挙型(singleton)クラス。<br>
 *
 * BarcodeServiceの読み取りスレッドから参照される。<br>
 */
public enum ScannerInstanceHolder {

    INSTANCE;

    private volatile Scanner scanner;

    /**
     * 現在オープンされているスキャナ機器を取得する。
     *
     * @return スキャナ機器(オープンされていない場合はnull)
     */
    public Scanner getScanner() {
        return scanner;
    }

    /**
     * 現在オープンされているスキャナ機器を設定する。
     *
     * @param scanner スキャナ機器(クローズ時はnull)
     */
    public void setScanner(Scanner scanner) {
        this.scanner = scanner;
    }
}
