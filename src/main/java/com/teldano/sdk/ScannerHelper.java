/*
 * Singleton factory that turns a device path into a Scanner and lists every attached scanner.
 * create picks the implementation by path prefix. Serial paths become a SerialScanner directly.
 * Any other path must be a key in the UsbManager device list to become a UsbScanner. listAllDevice
 * merges the results of the serial and USB finders into one list sorted by name.
 */
package com.teldano.sdk;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.teldano.sdk.serial.SerialScanner;
import com.teldano.sdk.serial.SerialScannerFinder;
import com.teldano.sdk.usb.UsbScanner;
import com.teldano.sdk.usb.UsbScannerFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * スキャナ機器オブジェクトを生成するファクトリーとなる列挙型(singleton)クラス。<br>
 *
 */
public enum ScannerHelper {

    INSTANCE;

    /**
     * スキャナ機器オブジェクトを生成する。<br>
     * pathが"/dev/tty"から始まる場合はserialデバイスとして扱う。<br>
     * それ以外の場合はUsbManagerのデバイス一覧に含まれるusbデバイス名として扱う。<br>
     *
     * @param path serial or usbのデバイスパス
     * @return スキャナ機器オブジェクト
     */
    public Scanner create(String path, Context context) {
        if(path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }

        // serialの場合
        if (path.startsWith("/dev/tty")) {
            // Nothing here checks that the serial port exists, so any path such as /dev/ttyS9
            // yields a SerialScanner.
            return new SerialScanner(path, context);
        } else {
            // usbの場合
            // android.hardware.usb.UsbManagerからのAPIで機器名を取得して一致するものがあるかを比較する。
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // A non-serial path such as /dev/bus/usb/001/002 succeeds only if it exactly matches a
            // key in the current USB device map.
            if(usbManager.getDeviceList().containsKey(path)) {
                return new UsbScanner(path, context);
            }
        }

        // Reached only for non-serial paths that are absent from the USB device map.
        throw new NoSuchDeviceException(path);
    }


    /**
     * 端末に接続されている全てのスキャナ機器を取得する。<br>
     * (serialデバイスとusbデバイスが混在した一覧となる)<br>
     *
     * @return スキャナ機器一覧
     */
    public List<Scanner> listAllDevice(Context context) {
        List<Scanner> serialScanners = new SerialScannerFinder(context).list();
        List<Scanner> usbScanners = new UsbScannerFinder(context).list();

        List<Scanner> list = new ArrayList<>();
        list.addAll(serialScanners);
        list.addAll(usbScanners);
        // 名前でソート
        Collections.sort(list, new Comparator<Scanner>() {
            @Override
            public int compare(Scanner s1, Scanner s2) {
                // Plain String ordering, so /dev/ttyS10 sorts before /dev/ttyS2.
                return s1.getName().compareTo(s2.getName());
            }
        });

        return list;
    }
}
