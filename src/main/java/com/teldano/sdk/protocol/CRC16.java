/*
 * Computes the 16-bit CRC of a block one bit at a time, most significant bit first, feeding each
 * byte into the high byte of the register.
 */
package com.teldano.sdk.protocol;

/**
 * CRC-16/XMODEM (多項式0x1021、初期値0)。<br>
 *
 */
public class CRC16 implements CRC {

    @Override
    public int getCRCLength() {
        return 2;
    }

    @Override
    public long calcCRC(byte[] block) {
        int crc = 0;
        for (byte b : block) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The int shifts let bits climb above bit 15, but they never reach the lower bits, so
        // masking here gives the 16-bit result.
        return crc & 0xFFFF;
    }
}
