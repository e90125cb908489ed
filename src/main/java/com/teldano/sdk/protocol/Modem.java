/*
 * Sends a file over a USB serial device using an XMODEM-style block protocol. send waits for the
 * receiver's start byte to choose CRC16 or CRC8. sendDataBlocks then reads the file in 1024-byte
 * chunks, sendBlock frames and retries each chunk, and sendEOT ends the transfer. readByte turns a
 * 2-second read timeout into -1. TransferStatus hears progress after each block write and the
 * final outcome.
 */
package com.teldano.sdk.protocol;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

class Modem {
    protected static final byte SOH = 0x01;
    protected static final byte STX = 0x02;
    protected static final byte EOT = 0x04;
    protected static final byte ACK = 0x06;
    protected static final byte NAK = 0x15;
    protected static final byte CAN = 0x18;
    protected static final byte CPMEOF = 0x1A;
    protected static final byte ST_C = 0x43;
    /**
     * Retry limit per block and for EOT; NAKs, timeouts and unknown replies all count as errors.
     */
    protected static final int MAXERRORS = 10;
    protected static final int BLOCK_TIMEOUT = 1000;
    protected static final int REQUEST_TIMEOUT = 3000;
    protected static final int WAIT_FOR_RECEIVER_TIMEOUT = 60000;
    protected static final int SEND_BLOCK_TIMEOUT = 10000;
    private final UsbSerialDevice usbSerialDevice;
    private final byte[] shortBlockBuffer;
    private final byte[] longBlockBuffer;

    protected Modem(UsbSerialDevice usbSerialDevice) {
        this.usbSerialDevice = usbSerialDevice;
        this.shortBlockBuffer = new byte[128];
        this.longBlockBuffer = new byte[1024];
    }

    /**
     * Polls until 60 seconds pass, and a -1 timeout from readByte just loops again. 'C' selects
     * CRC16 (true), NAK selects CRC8 (false), and other bytes are discarded.
     */
    protected boolean waitReceiverRequest() throws IOException {
        long deadline = System.currentTimeMillis() + WAIT_FOR_RECEIVER_TIMEOUT;
        while (System.currentTimeMillis() < deadline) {
            int c = this.readByte();
            if (c == NAK) {
                return false;
            } else if (c == ST_C) {
                return true;
            }
        }

        throw new IOException("Timeout waiting for receiver");
    }

    protected void send(File file, TransferStatus transferStatus) throws IOException {
        long filesize = file.length();
        // The file stream is closed whether the transfer succeeds or fails.
        try (DataInputStream dataStream = new DataInputStream(new FileInputStream(file))) {
            try {
                boolean useCRC16 = this.waitReceiverRequest();
                CRC crc = useCRC16 ? new CRC16() : new CRC8();
                byte[] blockBuffer = new byte[1024];
                this.sendDataBlocks(dataStream, 1, crc, blockBuffer, transferStatus, filesize);
                this.sendEOT();
                transferStatus.onComplete(true);
            } catch (Throwable e) {
                transferStatus.onComplete(false);
                throw e;
            }
        }
    }

    /**
     * Block numbers start at sectorNumber and rise by one per read; dataReaded is the running byte
     * total reported as progress.
     */
    protected void sendDataBlocks(DataInputStream dataStream, int sectorNumber, CRC crc, byte[] blockBuffer, TransferStatus transferStatus, long filesize) throws IOException {
        long dataReaded = 0L;

        int sz;
        while ((sz = dataStream.read(blockBuffer)) != -1) {
            dataReaded += sz;
            this.sendBlock(sectorNumber++, blockBuffer, sz, crc, transferStatus, filesize, dataReaded);
        }
    }

    protected void sendEOT() throws IOException {
        // Sends EOT up to MAXERRORS times; only ACK finishes, CAN aborts, and anything else
        // retries.
        for (int errorCount = 0; errorCount < MAXERRORS; ++errorCount) {
            this.sendByte(EOT);
            int c = this.readByte();
            if (c == ACK) {
                return;
            }

            if (c == CAN) {
                throw new IOException("Transmission terminated");
            }
        }

        throw new IOException("Too many errors caught, abandoning transfer");
    }

    protected void sendBlock(int sectorNumber, byte[] blockBuffer, int sz, CRC crc, TransferStatus transferStatus, long filesize, long dataReaded) throws IOException {
        // When a read returns fewer bytes than the buffer holds, the tail is filled with CPMEOF so
        // the block always goes out at full length; e.g. sz=100 fills indices 100 to 1023.
        if (sz < blockBuffer.length) {
            Arrays.fill(blockBuffer, sz, blockBuffer.length, CPMEOF);
        }

        int errorCount = 0;

        while (errorCount < MAXERRORS) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A 1024-byte buffer is framed with STX, any other size with SOH.
            if (blockBuffer.length == 1024) {
                baos.write(STX);
            } else {
                baos.write(SOH);
            }

            // write(int) keeps only the low 8 bits, so block 1 gives 0x01 then 0xFE, and block 257
            // wraps back to 0x01.
            baos.write(sectorNumber);
            baos.write(~sectorNumber);
            baos.write(blockBuffer);
            this.writeCRC(blockBuffer, crc, baos);
            baos.flush();
            this.usbSerialDevice.syncWrite(baos.toByteArray(), BLOCK_TIMEOUT);
            // Progress is reported after every send attempt, before the reply is read.
            transferStatus.onUpdate(filesize, dataReaded, errorCount, MAXERRORS);
            int c = this.readByte();
            if (c == ACK) {
                return;
            }

            if (c == CAN) {
                throw new IOException("Transmission terminated");
            }
            // NAK、タイムアウト、不明な応答はエラーとして数え、同じブロックを再送する
            ++errorCount;
        }

        // One last update carries errorCount equal to MAXERRORS before the transfer is abandoned.
        transferStatus.onUpdate(filesize, dataReaded, errorCount, MAXERRORS);
        throw new IOException("Too many errors caught, abandoning transfer");
    }

    private void writeCRC(byte[] blockBuffer, CRC crc, OutputStream os) throws IOException {
        byte[] crcBytes = new byte[crc.getCRCLength()];
        long crcValue = crc.calcCRC(blockBuffer);

        for (int i = 0; i < crc.getCRCLength(); ++i) {
            // Writes the CRC most significant byte first, so a 2-byte value 0x1234 becomes 0x12,
            // 0x34.
            crcBytes[crc.getCRCLength() - i - 1] = (byte) (crcValue >> 8 * i & 0xFF);
        }

        os.write(crcBytes);
    }

    protected void sendByte(byte c) throws IOException {
        this.usbSerialDevice.syncWrite(new byte[]{c}, 2000);
    }

    private int readByte() throws IOException {
        byte[] buffer = new byte[1];
        // 何も読めなかった(タイムアウトした)場合は-1を返す
        if (this.usbSerialDevice.syncRead(buffer, 2000) <= 0) {
            return -1;
        }
        // Masking keeps bytes 0x80 to 0xFF positive so they never collide with the -1 timeout
        // value.
        return buffer[0] & 0xFF;
    }
}
