/*
 * Runs the Bluetooth, USB and serial printers in turn through init, find, open, write, read and
 * close, printing each return value and each listener callback. For Bluetooth, the adapter's
 * shadow holds a bonded device of the printer class. The run pumps the main looper until the link
 * is up, and an echo thread on the socket's shadow sends back whatever is written. For USB, a
 * device is registered with permission already granted, and the UsbPrinterEnd shadow keeps each
 * bulk OUT byte and replays it on bulk IN reads. The serial part needs no setup, since its port
 * hands back what it is sent.
 */
package cn.com.quadarix.printer.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.bt.BluetoothPrinter;
import cn.com.quadarix.printer.serial.SerialPrinter;
import cn.com.quadarix.printer.usb.UsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Uses the library as an app would, under Robolectric as the Android host: mvn -B test -Pexample.
 * The host's part makes a bonded Bluetooth imaging printer and an attached USB printer that
 * answer what they are sent; the serial port is the loopback stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterExample.UsbPrinterEnd.class)
public class PrinterExample {
    /**
     * attachUsbPrinter builds the device with these IDs and the USB openDevice call names it by
     * them, product ID first.
     */
    private static final int VENDOR_ID = 0x0483;
    private static final int PRODUCT_ID = 0x5720;

    /** The USB printer's end: it keeps what it receives and answers a read with it. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterEnd {
        /**
         * Static, so every connection the shadow serves writes into one buffer, which holds all
         * bytes sent over bulk OUT in the run.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Offset in received of the next byte a bulk IN read hands back.
         */
        static int answered;

        /**
         * Always succeeds, so the claim step of the USB open does not close the connection and
         * fail.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        /**
         * Example: after "Hello, USB printer\n" (19 bytes) goes out, a read asking for 64 bytes
         * gets min(64, 19 - 0) = 19 bytes and answered becomes 19; a further read gets 0.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The direction comes from the endpoint address: attachUsbPrinter makes 0x01 OUT and
            // 0x81 IN.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                received.write(buffer, 0, length);
                return length;
            }
            byte[] pending = received.toByteArray();
            int n = Math.min(length, pending.length - answered);
            System.arraycopy(pending, answered, buffer, 0, n);
            answered += n;
            return n;
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrinterListener listener = new PrinterListener() {
            @Override
            public void findPrinter(PrinterType type, int result, DeviceInfo info) {
                // The report that ends a search carries no device, hence the null check.
                System.out.println("  findPrinter(" + type + ", " + result + ", " + (info == null ? null : info.getDeviceName()) + ")");
            }

            @Override
            public void openPrinter(PrinterType type, int result) {
                System.out.println("  openPrinter(" + type + ", " + result + ")");
            }
        };

        // The host: a bonded Bluetooth imaging printer, the location permission granted.
        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(btDevice).setName("BT-Printer");
        // A device of this class is listed as a printer; BluetoothPrinterTest shows a
        // headset-class device left out.
        shadowOf(btDevice).setBluetoothClass(new BluetoothClass(0x0680));
        shadowOf(btDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(btDevice));
        // Without this permission findDevice returns false and lists nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        System.out.println("== Bluetooth");
        BluetoothPrinter bt = BluetoothPrinter.getInstance(app);
        bt.setPrinterListener(listener);
        System.out.println("initDevice: " + bt.initDevice());
        System.out.println("findDevice: " + bt.findDevice() + ", printers: " + bt.getDevices().size());
        bt.openDevice(bt.getDevice(0));
        // The link is made off the calling thread; this waits up to 500 rounds of idling the main
        // looper and sleeping 10 ms.
        for (int i = 0; i < 500 && !bt.IsConnect(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("IsConnect: " + bt.IsConnect());
        // Started once the link exists and before the write, so the line sent below comes back for
        // readDevice.
        echo(shadowOf(btDevice.createRfcommSocketToServiceRecord(UUID.randomUUID())));
        byte[] line = "Hello, Bluetooth printer\n".getBytes();
        System.out.println("writeDevice: " + bt.writeDevice(line, line.length));
        System.out.print("readDevice: " + new String(bt.readDevice()));
        System.out.println("closeDevice: " + bt.closeDevice());

        System.out.println("== USB");
        attachUsbPrinter((UsbManager) app.getSystemService(Application.USB_SERVICE));
        UsbPrinter usb = UsbPrinter.getInstance(app);
        usb.setPrinterListener(listener);
        // The device was added with permission granted, so this open needs no permission request.
        usb.openDevice(PRODUCT_ID, VENDOR_ID);
        System.out.println("IsConnect: " + usb.IsConnect() + ", name: " + usb.getUsbPrintName());
        line = "Hello, USB printer\n".getBytes();
        System.out.println("writeDevice: " + usb.writeDevice(line, line.length));
        // The bytes the shadow took in over bulk OUT, decoded with the default charset.
        System.out.print("the printer received: " + UsbPrinterEnd.received);
        System.out.print("readDevice: " + new String(usb.readDevice()));
        System.out.println("closeDevice: " + usb.closeDevice());

        System.out.println("== Serial");
        SerialPrinter serial = SerialPrinter.getInstance(app);
        System.out.println("initDevice: " + serial.initDevice());
        // An empty DeviceInfo is enough to open the serial port.
        serial.openDevice(new DeviceInfo());
        System.out.println("IsConnect: " + serial.IsConnect());
        line = "Hello, serial printer\n".getBytes();
        System.out.println("writeDevice: " + serial.writeDevice(line, line.length));
        System.out.print("readDevice: " + new String(serial.readDevice()));
        serial.closeDevice();
        System.out.println("IsConnect after closeDevice: " + serial.IsConnect());
    }

    /** The Bluetooth printer's end: it answers each byte it receives with the same byte. */
    private static void echo(ShadowBluetoothSocket socket) {
        // The library's writes arrive on this stream, and what is written to answer is what its
        // readDevice gets.
        InputStream received = socket.getOutputStreamSink();
        OutputStream answer = socket.getInputStreamFeeder();
        Thread printer = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                // read blocks until data comes; the loop ends at end of stream, and a closed pipe
                // throws into the catch.
                for (int n; (n = received.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            } catch (Exception e) {
                // the link is closed
            }
        });
        // As a daemon, the thread does not keep the JVM running after the test.
        printer.setDaemon(true);
        printer.start();
    }

    private static void attachUsbPrinter(UsbManager usbManager) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // One bulk OUT and one bulk IN endpoint with 64-byte packets, the pair UsbPrinterUtil
        // looks for.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "maker",
                "printer", "1.0", new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        // The second argument grants permission, so UsbManager.hasPermission is true for this
        // device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }
}
