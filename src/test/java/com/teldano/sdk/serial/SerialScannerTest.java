/*
 * Opens SerialScanner on a plain temporary file through the SerialPort stub. It checks that open
 * and close set and clear the shared ScannerInstanceHolder entry, that read returns the file
 * content and that write appends to it. It also checks that a missing device fails on open without
 * registering the scanner.
 */
package com.teldano.sdk.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.teldano.sdk.Scanner;
import com.teldano.sdk.ScannerHelper;
import com.teldano.sdk.ScannerInstanceHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SerialScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void openReadWriteCloseOnDeviceFile() throws IOException {
        File device = folder.newFile("ttyTEST");
        Files.write(device.toPath(), "4901234567894".getBytes());
        Scanner scanner = new SerialScanner(device.getPath(), RuntimeEnvironment.getApplication());

        scanner.open();
        assertSame(scanner, ScannerInstanceHolder.INSTANCE.getScanner());
        byte[] buffer = new byte[64];
        // One read gets all 13 bytes, because the file already holds them and the buffer is
        // larger.
        int length = scanner.read(buffer);
        assertEquals("4901234567894", new String(buffer, 0, length));
        scanner.write("ACK".getBytes());
        scanner.close();

        assertNull(ScannerInstanceHolder.INSTANCE.getScanner());
        // The written bytes land after the 13 bytes already read, because the file channel keeps
        // one position for both reading and writing.
        assertEquals("4901234567894ACK", new String(Files.readAllBytes(device.toPath())));
    }

    @Test
    public void openFailsOnMissingDevice() {
        Scanner scanner = ScannerHelper.INSTANCE.create("/dev/ttyTELDANO_MISSING", RuntimeEnvironment.getApplication());
        // FileChannel.open without CREATE throws for a missing path, so open fails and the holder
        // stays null.
        assertThrows(IOException.class, scanner::open);
        assertNull(ScannerInstanceHolder.INSTANCE.getScanner());
    }
}
