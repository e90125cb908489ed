/*
 * Walks through the SDK as an app would. It lists the scanners, opens a temporary file holding two
 * CRLF-ended barcodes as a serial scanner, registers a BarcodeReceiver and starts BarcodeService
 * under Robolectric. The loop runs until both barcodes have arrived or about 5 s have passed. Then
 * the service is destroyed before the scanner is closed.
 */
package com.teldano.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.teldano.sdk.listener.BarcodeReceiver;
import com.teldano.sdk.serial.SerialScanner;
import com.teldano.sdk.service.BarcodeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SDKの使用例。アプリの役とAndroidの役をRobolectric上で行う。<br>
 * mvn -q test -Dtest=ScanExample で実行する。
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Scanner scanner : ScannerHelper.INSTANCE.listAllDevice(context)) {
            System.out.println("scanner: " + scanner.getType() + " " + scanner.getName());
        }

        // スキャナの代わりに、バーコード2件を持つファイルを開く
        File device = File.createTempFile("ttyEXAMPLE", null);
        device.deleteOnExit();
        Files.write(device.toPath(), "4901234567894\r\n4912345678904\r\n".getBytes());
        Scanner scanner = new SerialScanner(device.getPath(), context);
        scanner.open();

        // アプリはレシーバでバーコードを受け取り、Androidがサービスを起動する
        List<String> barcodes = new ArrayList<>();
        new BarcodeReceiver(data -> {
            // Splitting on CRLF lets one delivery hold several barcodes, and String.split drops
            // the empty piece that would follow the last CRLF.
            for (String barcode : new String(data).split("\r\n")) {
                System.out.println("barcode: " + barcode);
                barcodes.add(barcode);
            }
        }, context);
        ServiceController<BarcodeService> service = Robolectric.buildService(BarcodeService.class).create();
        // Runs at most 100 rounds of 50 ms. Each idle runs the broadcasts queued on the main
        // looper, and that is the only way the receiver callback gets called here.
        for (int i = 0; i < 100 && barcodes.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        service.destroy();
        scanner.close();
    }
}
