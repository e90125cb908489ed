/*
 * Checks end to end that BarcodeService reads a serial scanner and broadcasts each scan to a
 * BarcodeReceiver registered as not exported. It also checks that delivery stops after destroy and
 * that the receiver ignores intents with another action. Broadcasts reach the receiver only when
 * the main looper is idled, so the test pumps the looper itself.
 */
package com.teldano.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.teldano.sdk.Scanner;
import com.teldano.sdk.listener.BarcodeReceiver;
import com.teldano.sdk.serial.SerialScanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class BarcodeServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final StringBuilder received = new StringBuilder();

    /**
     * Idles the main looper every 50 ms until 13 characters (one barcode) have arrived or millis
     * run out. The final idle means a wait of 0 still delivers whatever is already queued.
     */
    private void deliverBroadcasts(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && received.length() < 13) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceBroadcastsScanDataToReceiverUntilDestroyed() throws Exception {
        File device = folder.newFile("ttyTEST");
        Files.write(device.toPath(), "4901234567894".getBytes());
        Scanner scanner = new SerialScanner(device.getPath(), context);
        scanner.open();
        BarcodeReceiver receiver = new BarcodeReceiver(data -> received.append(new String(data)), context);
        // The first registered receiver is the BarcodeReceiver, with the RECEIVER_NOT_EXPORTED
        // flag.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).flags);
        ServiceController<BarcodeService> service = Robolectric.buildService(BarcodeService.class).create();

        deliverBroadcasts(5000);
        assertEquals("4901234567894", received.toString());

        service.destroy();
        // The first pause lets reading stop before new data is appended, and the second leaves
        // time for any late read. The unchanged text then shows that none happened.
        Thread.sleep(400);
        Files.write(device.toPath(), "4912345678904".getBytes(), StandardOpenOption.APPEND);
        Thread.sleep(700);
        deliverBroadcasts(0);
        assertEquals("4901234567894", received.toString());

        // An intent with another action must not reach the callback, even though it carries a
        // scanData extra.
        receiver.onReceive(context, new Intent("android.intent.action.OTHER").putExtra("scanData", new byte[]{'X'}));
        assertEquals("4901234567894", received.toString());
        scanner.close();
    }
}
