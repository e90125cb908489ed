/*
 * Drives XModem1K.send on one side and plays the receiver on the other, through Robolectric's USB
 * connection shadows. The sender runs on a single-thread executor. The test reads the bytes it
 * writes from the connection's outgoing pipe and feeds replies into the UsbRequest's incoming
 * pipe; both pipes are taken from private fields by reflection. A 1500-byte file makes two 1K
 * blocks, so the tests can check framing, padding, CRC, a resend after NAK, cancel and the error
 * limit. The TransferStatus callbacks record progress and the final result.
 */
package com.teldano.sdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import com.felhr.usbserial.UsbSerialDevice;
import com.teldano.sdk.TestUsbDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XModem1KTest {

    /**
     * Control bytes that the test sends back in the receiver's role.
     */
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;
    private static final byte ST_C = 0x43;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private UsbDeviceConnection connection;
    private UsbSerialDevice usbSerialDevice;
    private PipedInputStream outgoing;
    private PipedInputStream incoming;
    private File file;
    /**
     * 1500 bytes make one full 1024-byte block plus 476 bytes that need padding in a second block.
     */
    private final byte[] content = new byte[1500];
    private long lastDataReaded;
    private int maxErrorCount;
    /**
     * A Boolean rather than a boolean, so that null shows onComplete was never called, as distinct
     * from a false result.
     */
    private Boolean completed;

    private final TransferStatus status = new TransferStatus() {
        @Override
        public void onUpdate(long fileSize, long dataReaded, int errorCount, int maxErrors) {
            lastDataReaded = dataReaded;
            // Keeps the highest errorCount any update reported, not the last one.
            maxErrorCount = Math.max(maxErrorCount, errorCount);
        }

        @Override
        public void onComplete(boolean result) {
            completed = result;
        }
    };

    @Before
    public void setUp() throws IOException {
        UsbDevice device = TestUsbDevices.add("/dev/bus/usb/001/002", 11734, true);
        connection = TestUsbDevices.usbManager().openDevice(device);
        usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);
        assertTrue(usbSerialDevice.syncOpen());
        // The sender's writes can be read back from this pipe. The field is private in the shadow,
        // so it is read by reflection.
        outgoing = ReflectionHelpers.getField(shadowOf(connection), "outgoingDataPipedInputStream");
        UsbRequest request = ReflectionHelpers.getField(usbSerialDevice, "request");
        // The test keeps this pipe so answer can wake a reader that is waiting on it.
        incoming = ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedInputStream");
        // Byte i holds i mod 256, so every position in both blocks has a known value.
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), content);
    }

    @After
    public void tearDown() {
        sender.shutdownNow();
        usbSerialDevice.close();
    }

    // 送信側は1つのスレッドで続けて動かす(Robolectricのパイプは書き手のスレッドが終わると読めなくなる)
    // 受信側はCRC-16での送信を'C'で要求する
    private Future<Void> startSend() {
        Future<Void> task = sender.submit(() -> {
            new XModem1K(usbSerialDevice).send(file, status);
            return null;
        });
        answer(ST_C);
        return task;
    }

    // Robolectricのパイプは書き込みを読み手に知らせず1秒ずつ待たせるため、テスト側で相手を起こす
    private byte[] readOutgoing(int length) throws Exception {
        byte[] data = new byte[length];
        // Fails the test if the wanted bytes have not all arrived within 10 s.
        long end = System.currentTimeMillis() + 10000;
        for (int count = 0; count < length; ) {
            // The sender's write may be waiting on this stream's monitor for room in the pipe,
            // with a timed wait. The notify wakes it at once instead.
            synchronized (outgoing) {
                outgoing.notifyAll();
            }
            int available = outgoing.available();
            if (available > 0) {
                // Reads only what is already available, so the loop never blocks and the deadline
                // check stays in control.
                count += outgoing.read(data, count, Math.min(available, length - count));
            } else {
                assertTrue("nothing sent", System.currentTimeMillis() < end);
                Thread.sleep(1);
            }
        }
        return data;
    }

    private void answer(byte answer) {
        // Queues one reply byte. The notify then wakes a reader waiting on the incoming pipe
        // instead of leaving it until its timed wait ends.
        shadowOf(connection).writeIncomingData(new byte[]{answer});
        synchronized (incoming) {
            incoming.notifyAll();
        }
    }

    private byte[] receiveBlock(byte answer) throws Exception {
        // 1029 bytes make one XModem-1K block: STX, the block number, its complement, 1024 data
        // bytes and a 2-byte CRC.
        byte[] block = readOutgoing(1029);
        answer(answer);
        return block;
    }

    private static int crcOf(byte[] block) {
        // The CRC takes the last two bytes of the block, high byte first.
        return (block[1027] & 0xFF) << 8 | (block[1028] & 0xFF);
    }

    @Test
    public void sendsBlocksResendsOnNakAndEndsWithEot() throws Exception {
        Future<Void> task = startSend();
        // The NAK makes the sender repeat the first block, and the next assertion compares that
        // copy byte for byte before ACKing it.
        byte[] first = receiveBlock(NAK);
        assertArrayEquals(first, receiveBlock(ACK));
        byte[] second = receiveBlock(ACK);
        // After the last block is ACKed, the sender writes a single EOT (0x04) and needs one more
        // ACK to finish.
        assertArrayEquals(new byte[]{0x04}, readOutgoing(1));
        answer(ACK);
        task.get(10, TimeUnit.SECONDS);

        // The header is STX (0x02), block 1 and its one's complement 0xFE.
        assertArrayEquals(new byte[]{0x02, 1, (byte) 0xFE}, Arrays.copyOf(first, 3));
        assertArrayEquals(Arrays.copyOfRange(content, 0, 1024), Arrays.copyOfRange(first, 3, 1027));
        assertEquals(0xC2E0, crcOf(first));
        assertArrayEquals(new byte[]{0x02, 2, (byte) 0xFD}, Arrays.copyOf(second, 3));
        assertArrayEquals(Arrays.copyOfRange(content, 1024, 1500), Arrays.copyOfRange(second, 3, 479));
        // The second block carries 476 real bytes (1500 - 1024) followed by 548 bytes of 0x1A
        // padding.
        byte[] padding = new byte[1024 - 476];
        Arrays.fill(padding, (byte) 0x1A);
        assertArrayEquals(padding, Arrays.copyOfRange(second, 479, 1027));
        assertEquals(0x069C, crcOf(second));
        assertEquals(1500, lastDataReaded);
        // The single NAK shows up as an error count of 1.
        assertEquals(1, maxErrorCount);
        assertEquals(Boolean.TRUE, completed);
    }

    @Test
    public void cancelOrTooManyErrorsAbandonTransfer() throws Exception {
        Future<Void> task = startSend();
        // A CAN in place of ACK ends the transfer with an IOException and calls onComplete(false).
        receiveBlock(CAN);
        assertSendFails(task, "Transmission terminated");
        assertEquals(Boolean.FALSE, completed);

        // Reset, so the second part cannot pass on the false left by the first part.
        completed = null;
        task = startSend();
        // Ten bad replies in a row, alternating NAK with the unexpected byte 'X', make the sender
        // abandon the transfer.
        for (int i = 0; i < 10; i++) {
            receiveBlock(i % 2 == 0 ? NAK : (byte) 'X');
        }
        assertSendFails(task, "Too many errors caught, abandoning transfer");
        assertEquals(Boolean.FALSE, completed);
    }

    private static void assertSendFails(Future<Void> task, String message) {
        // Future.get wraps the sender's IOException in an ExecutionException, so the test checks
        // the cause and its message.
        ExecutionException e = assertThrows(ExecutionException.class, () -> task.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof IOException);
        assertEquals(message, e.getCause().getMessage());
    }
}
