package com.teldano.sdk;

import java.util.List;

/**
 * デバイスを探索して一覧取得するクラスのインターフェース。
 *
 */
public interface ScannerFinder {

    /**
     * 探索された機器の一覧を返す。
     * @return 機器のリスト
     */
    List<Scanner> list();
}
