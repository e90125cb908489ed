/*
 * Checks ScannerHelper against Robolectric's UsbManager, filled by TestUsbDevices. The device list
 * merges serial port paths with USB devices of the configured vendor, sorted by name, and create
 * picks the scanner class from the path. tearDown restores vendor 11734 and unregisters the
 * permission receiver, so later tests start from the same shared singletons.
 */
package com.teldano.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android_serialport_api.SerialPortFinder;

import com.teldano.sdk.serial.SerialScanner;
import com.teldano.sdk.usb.UsbConfig;
import com.teldano.sdk.usb.UsbPermissionRequester;
import com.teldano.sdk.usb.UsbScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ScannerHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UsbConfig.INSTANCE.setVendor(11734);
        UsbPermissionRequester.INSTANCE.unRegisterReceiver();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Scanner scanner : ScannerHelper.INSTANCE.listAllDevice(context)) {
            names.add(scanner.getName());
        }
        return names;
    }

    @Test
    public void listAllDeviceGivesSerialPortsAndVendorUsbDevicesSortedByName() {
        // The devices are added out of order and one has another vendor, so the assertion checks
        // both the sorting and the vendor filter.
        TestUsbDevices.add("/dev/bus/usb/001/003", 11734, false);
        TestUsbDevices.add("/dev/bus/usb/001/001", 11734, false);
        TestUsbDevices.add("/dev/bus/usb/001/002", 1234, false);
        // A TreeSet puts the expected names in natural String order, which the assertion then
        // requires of listAllDevice. The serial part comes from SerialPortFinder, so it depends on
        // the host's /proc/tty/drivers.
        TreeSet<String> expected = new TreeSet<>(Arrays.asList(new SerialPortFinder().getAllDevicesPath()));
        expected.addAll(Arrays.asList("/dev/bus/usb/001/001", "/dev/bus/usb/001/003"));
        assertEquals(new ArrayList<>(expected), names());

        // A null vendor lifts the filter, so the vendor 1234 device now appears as well.
        UsbConfig.INSTANCE.setVendor(null);
        expected.add("/dev/bus/usb/001/002");
        assertEquals(new ArrayList<>(expected), names());
    }

    @Test
    public void createChoosesScannerByPath() {
        TestUsbDevices.add("/dev/bus/usb/001/001", 11734, false);
        assertTrue(ScannerHelper.INSTANCE.create("/dev/ttyS0", context) instanceof SerialScanner);
        assertTrue(ScannerHelper.INSTANCE.create("/dev/bus/usb/001/001", context) instanceof UsbScanner);
        // A USB-style path that names no added device throws instead of giving a scanner.
        assertThrows(NoSuchDeviceException.class, () -> ScannerHelper.INSTANCE.create("/dev/bus/usb/009/009", context));
        assertThrows(IllegalArgumentException.class, () -> ScannerHelper.INSTANCE.create(null, context));
    }
}
