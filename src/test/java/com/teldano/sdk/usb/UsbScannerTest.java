/*
 * Tests UsbScanner on a fake device from TestUsbDevices. Without permission, open leaves the
 * scanner closed until a permission broadcast arrives with EXTRA_PERMISSION_GRANTED true, and a
 * refusal changes nothing. With permission, open succeeds at once, and written and received data
 * pass through the Robolectric connection shadow. tearDown unregisters the permission receiver and
 * clears ScannerInstanceHolder, because both are singletons shared across tests.
 */
package com.teldano.sdk.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.teldano.sdk.ScannerHelper;
import com.teldano.sdk.ScannerInstanceHolder;
import com.teldano.sdk.TestUsbDevices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class UsbScannerTest {

    private static final String NAME = "/dev/bus/usb/001/002";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UsbPermissionRequester.INSTANCE.unRegisterReceiver();
        ScannerInstanceHolder.INSTANCE.setScanner(null);
    }

    private void sendPermissionResult(UsbDevice device, boolean granted) {
        Intent intent = new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        context.sendBroadcast(intent);
        // Idling the main looper runs the registered receiver before this method returns, so the
        // caller can check isOpened right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openWithoutPermissionWaitsForGrant() {
        UsbDevice device = TestUsbDevices.add(NAME, 11734, false);
        UsbScanner scanner = (UsbScanner) ScannerHelper.INSTANCE.create(NAME, context);
        // Creating the scanner has already registered a receiver, and it is registered as not
        // exported.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).flags);
        scanner.open();
        assertFalse(scanner.isOpened());

        sendPermissionResult(device, false);
        assertFalse(scanner.isOpened());

        // The grant is recorded in the UsbManager before the broadcast, so opening the device in
        // response to it can succeed.
        TestUsbDevices.usbManager().grantPermission(device);
        sendPermissionResult(device, true);
        assertTrue(scanner.isOpened());
        assertSame(scanner, ScannerInstanceHolder.INSTANCE.getScanner());
        scanner.close();
    }

    @Test
    public void openWithPermissionThenReadWriteAndClose() throws IOException {
        TestUsbDevices.add(NAME, 11734, true);
        UsbScanner scanner = (UsbScanner) ScannerHelper.INSTANCE.create(NAME, context);
        scanner.open();
        assertTrue(scanner.isOpened());
        assertSame(scanner, ScannerInstanceHolder.INSTANCE.getScanner());
        // The private connection is taken by reflection to reach the data streams of its shadow.
        UsbDeviceConnection connection = ReflectionHelpers.getField(scanner, "usbDeviceConnection");

        scanner.write("ABC".getBytes());
        InputStream outgoing = shadowOf(connection).getOutgoingDataStream();
        // available() is enough here, because the write has finished before the stream is read.
        assertArrayEquals("ABC".getBytes(), outgoing.readNBytes(outgoing.available()));

        shadowOf(connection).writeIncomingData("4901234567894".getBytes());
        StringBuilder read = new StringBuilder();
        byte[] buffer = new byte[64];
        // Bytes come in through the stub's read thread one at a time, so one read may return only
        // part of the barcode. Ten tries bound the loop.
        for (int i = 0; i < 10 && read.length() < 13; i++) {
            read.append(new String(buffer, 0, scanner.read(buffer)));
        }
        assertEquals("4901234567894", read.toString());

        scanner.close();
        assertFalse(scanner.isOpened());
        assertNull(ScannerInstanceHolder.INSTANCE.getScanner());
        // After close, read returns 0 instead of throwing.
        assertEquals(0, scanner.read(buffer));
    }
}
