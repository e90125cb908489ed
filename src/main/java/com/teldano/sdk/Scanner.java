package com.teldano.sdk;

import java.io.IOException;

/**
 * スキャナ機器を表すインターフェース。<br>
 *
 */
public interface Scanner {

    /**
     * 機器をオープンする。<br>
     * すでにオープンされている場合は何もしない。
     *
     * @throws IOException
     */
    void open() throws IOException;

    /**
     * 機器をクローズする。<br>
     * すでにクローズされている場合は何もしない。
     *
     * @throws IOException
     */
    void close() throws IOException;

    /**
     * 指定バッファにデータをリードする。
     *
     * @param buffer バイト配列バッファ
     * @return リードしたバイト数
     * @throws IOException
     */
    int read(byte[] buffer) throws IOException;

    /**
     * 指定バッファからデータをライトする。
     *
     * @param buffer バイト配列バッファ
     * @throws IOException
     */
    void write(byte[] buffer) throws IOException;

    /**
     * 機器名を取得する。
     *
     * @return 機器名
     */
    String getName();

    /**
     * 機器タイプを取得する。
     *
     * @return 機器タイプ
     */
    String getType();
}
