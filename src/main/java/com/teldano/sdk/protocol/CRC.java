/*
 * Checksum contract that Modem uses: the byte width, and the value computed over one block.
 */
package com.teldano.sdk.protocol;

public interface CRC {
    public int getCRCLength();

    public long calcCRC(byte[] block);
}
