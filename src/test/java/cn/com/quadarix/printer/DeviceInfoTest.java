/*
 * Checks that DeviceInfo equality depends on both name and device object. Also checks that a
 * Parcel round trip keeps the name and the device object's type for Bluetooth, USB and Module
 * devices.
 */
package cn.com.quadarix.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Parcel;

import cn.com.quadarix.printer.tools.Module;
import cn.com.quadarix.printer.usb.UsbPrinterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private static DeviceInfo info(String name, Object device) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceName(name);
        info.setDeviceObject(device);
        return info;
    }

    /**
     * Rewinding with setDataPosition(0) makes createFromParcel start at the first written byte;
     * the copy is returned after its name and device class are checked.
     */
    private static DeviceInfo parcelled(DeviceInfo info) {
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DeviceInfo back = DeviceInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(info.getDeviceName(), back.getDeviceName());
        assertEquals(info.getDeviceObject().getClass(), back.getDeviceObject().getClass());
        return back;
    }

    @Test
    public void equalByNameAndDevice() {
        Object device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        assertEquals(info("BT-Printer", device), info("BT-Printer", device));
        assertNotEquals(info("BT-Printer", device), info("Other", device));
        // The test expects an entry with a null name to be unequal even to itself.
        DeviceInfo unnamed = info(null, device);
        assertNotEquals(unnamed, unnamed);
    }

    @Test
    public void parcelRoundTripKeepsEachKindOfDevice() {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = UsbPrinterTest.attachPrinter(usbManager, "/dev/bus/usb/001/002", 1);
        DeviceInfo bluetooth = info("BT-Printer", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        DeviceInfo usb = info(usbDevice.getDeviceName(), usbDevice);

        // Beyond name and class, the Bluetooth and USB entries must come back equal to the
        // originals.
        assertEquals(bluetooth, parcelled(bluetooth));
        assertEquals(usb, parcelled(usb));
        // Module carries no data, so only its type can survive the trip.
        assertTrue(parcelled(info("Wifi-Printer", new Module())).getDeviceObject() instanceof Module);
    }
}
