/*
 * Turns every path reported by SerialPortFinder into a SerialScanner, without opening or probing
 * any of them.
 */
package com.teldano.sdk.serial;

import android.content.Context;

import android_serialport_api.SerialPortFinder;

import com.teldano.sdk.Scanner;
import com.teldano.sdk.ScannerFinder;

import java.util.ArrayList;
import java.util.List;

public class SerialScannerFinder implements ScannerFinder {

    private Context context;

    public SerialScannerFinder(Context context) {
        this.context = context;
    }

    @Override
    public List<Scanner> list() {
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        // シリアルデバイスのパス一覧を取得する
        String[] devices = serialPortFinder.getAllDevicesPath();
        List<Scanner> scanners = new ArrayList<Scanner>();
        // The list has one scanner per returned path, so an empty path array gives an empty list.
        for (String path : devices) {
            scanners.add(new SerialScanner(path, context));
        }
        return scanners;
    }
}
