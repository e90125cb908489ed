/*
 * Runs a background thread for the service's lifetime that polls whichever scanner is currently
 * held in ScannerInstanceHolder and broadcasts each non-empty read as an intent. onCreate starts
 * the thread, and onDestroy clears the shared volatile flag so the loop ends after its current
 * pass. The service cannot be bound.
 */
package com.teldano.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.teldano.sdk.Scanner;
import com.teldano.sdk.ScannerInstanceHolder;

import java.io.IOException;

public class BarcodeService extends Service {

    /**
     * Receivers filter on this action, and the bytes arrive in the "scanData" byte-array extra.
     */
    public static final String BARCODESCANNER_SCANDATA = "android.intent.action.teldano.barcodescanner.scandata";
    /**
     * Volatile so the reader thread sees the false that onDestroy writes from the main thread.
     */
    private volatile boolean isRunning = true;
    private ReadThread mReadThread;

    public BarcodeService() {
    }


    private class ReadThread extends Thread {

        /**
         * Interruption is swallowed, so only isRunning can end the loop.
         */
        public void trySleep(long ms) {
            try {
                sleep(ms);
            } catch (InterruptedException e) {
            }
        }


        @Override
        public void run() {

            while (isRunning) {

                try {
                    // Fetched on every pass, so a scanner opened or closed after the service
                    // starts is picked up; null means nothing is open and the pass only sleeps.
                    Scanner scanner = ScannerInstanceHolder.INSTANCE.getScanner();
                    if (scanner != null) {
                        byte[] buff = new byte[1024];
                        int length = scanner.read(buff);
                        if (length > 0) {
                            // Trimmed copy, so a 13-byte read broadcasts a 13-byte array rather
                            // than the 1024-byte buffer.
                            byte[] result = new byte[length];
                            System.arraycopy(buff, 0, result, 0, length);
                            onDataReceived(result);
                        }
                    }
                    trySleep(300);
                } catch (IOException e) {
                    Log.e("service", e.getMessage());
                }
            }


        }
    }

    protected void onDataReceived(byte[] barcode) {
        Intent in = new Intent(BARCODESCANNER_SCANDATA);
        in.putExtra("scanData", barcode);
        sendBroadcast(in);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            this.mReadThread = new ReadThread();
            this.mReadThread.start();

        } catch (Exception e) {
            Log.d("BarcodeService", "" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        this.isRunning = false;
        super.onDestroy();
    }
}
