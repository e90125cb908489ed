/*
 * Adds every byte as an unsigned value and keeps the low 8 bits, so bytes 0xFF and 0x02 give 0x101
 * and then 0x01.
 */
package com.teldano.sdk.protocol;

/**
 * XModemの8ビットチェックサム (全バイトの和の下位8ビット)。<br>
 *
 */
public class CRC8 implements CRC {

    @Override
    public int getCRCLength() {
        return 1;
    }

    @Override
    public long calcCRC(byte[] block) {
        long sum = 0;
        for (byte b : block) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }
}
