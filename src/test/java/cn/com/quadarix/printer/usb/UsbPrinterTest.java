/*
 * Robolectric tests drive UsbPrinter against a shadowed UsbManager and UsbDeviceConnection.
 * attachPrinter registers a fake printer with the manager, the PrinterConnection shadow plays the
 * printer's side of every transfer through static fields, and the listener's lines are compared
 * with expected event strings. setUp resets the singletons and the shadow state before each test,
 * so no device, connection or reply carries over. The tests cover discovery, opening with and
 * without permission, bulk and control transfers, closing and disconnect reporting.
 */
package cn.com.quadarix.printer.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.com.quadarix.printer.Calls;
import cn.com.quadarix.printer.DeviceCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.PrinterConnection.class)
public class UsbPrinterTest {
    /**
     * The fake device carries these IDs, and openDevice is asked to match them; NAME is its device
     * path, which getUsbPrintName must return after opening.
     */
    static final int VENDOR_ID = 0x0483;
    static final int PRODUCT_ID = 0x5720;
    static final String NAME = "/dev/bus/usb/001/002";

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final Calls listener = new Calls();
    /**
     * Aliases the listener's list so assertions read the recorded events directly.
     */
    private final List<String> calls = listener.lines;
    private UsbPrinter printer;

    /**
     * The printer's end of the connection: keeps what is sent to the OUT endpoint, answers the IN
     * endpoint from queued replies (0 bytes when none), and fails every bulk transfer once unplugged.
     */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnection {
        /**
         * The tests reach these through the class rather than a shadow instance, so setUp must
         * reset them. received collects all OUT data in order, and replies is consumed one entry
         * per IN transfer. readTimeout records the timeout of the latest IN transfer.
         */
        static ByteArrayOutputStream received;
        static Queue<byte[]> replies;
        static byte status;
        static boolean unplugged;
        static int readTimeout;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Checked before the direction so that both writes and reads fail with -1, which
            // failedTransferReportsDisconnect relies on.
            if (unplugged) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                received.write(buffer, 0, length);
                return length;
            }
            readTimeout = timeout;
            byte[] reply = replies.isEmpty() ? new byte[0] : replies.remove();
            // A reply longer than the buffer is cut to the buffer length and its rest is dropped.
            // For example, a 9000-byte reply into an 8192-byte buffer yields 8192.
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, n);
            return n;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            // Answers any control request with the single byte in status; getStatus must return
            // it, for example 0x12.
            buffer[0] = status;
            return 1;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing both singletons makes getInstance build a fresh printer bound to this test's
        // context, instead of one still holding an earlier test's device.
        Calls.clearStatic(UsbPrinter.class, "mSelf");
        Calls.clearStatic(UsbPrinterUtil.class, "mSelf");
        PrinterConnection.received = new ByteArrayOutputStream();
        PrinterConnection.replies = new ArrayDeque<>();
        PrinterConnection.unplugged = false;
        printer = UsbPrinter.getInstance(context);
        printer.setPrinterListener(listener);
        printer.setPrinterStatusListener(listener);
    }

    /** Attaches a printer with one bulk OUT and one bulk IN endpoint, and grants permission for it. */
    public static UsbDevice attachPrinter(UsbManager usbManager, String name, int productId) {
        // Endpoint 0x81 has the USB IN direction bit (0x80) set and 0x01 does not, so the printer
        // finds one bulk IN and one bulk OUT endpoint, each with a 64-byte packet size.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        // Passing true also grants permission, so openDevice can connect without asking.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void open() {
        attachPrinter(usbManager, NAME, PRODUCT_ID);
        printer.openDevice(PRODUCT_ID, VENDOR_ID);
        assertTrue(printer.IsConnect());
    }

    @Test
    public void findListsEachAttachedDeviceOnce() {
        attachPrinter(usbManager, NAME, PRODUCT_ID);
        attachPrinter(usbManager, "/dev/bus/usb/001/003", PRODUCT_ID + 1);
        String added = "find printToUsb " + DeviceCode.AddDevice.getCode() + " ";

        assertTrue(printer.findDevice());
        // Adding a device that is already listed must not grow the list or send a third AddDevice
        // event; the size check below holds this.
        printer.addDevice(printer.getDevice(0));

        // Compared as sets because the two devices may be reported in either order.
        assertEquals(new HashSet<>(Arrays.asList(added + NAME, added + "/dev/bus/usb/001/003")),
                new HashSet<>(calls.subList(0, 2)));
        assertEquals(Arrays.asList("find printToUsb " + DeviceCode.DiscoveryFinish.getCode()), calls.subList(2, calls.size()));
        assertEquals(2, printer.getDevices().size());
        // An index past the end yields null rather than throwing.
        assertNull(printer.getDevice(2));
    }

    @Test
    public void openByProductAndVendorIdConnects() {
        attachPrinter(usbManager, NAME, PRODUCT_ID);

        // No attached device matches this product ID, so the open must fail with ErrorOpen.
        printer.openDevice(PRODUCT_ID + 1, VENDOR_ID);
        assertTrue(calls.contains("open printToUsb " + DeviceCode.ErrorOpen.getCode()));
        assertFalse(printer.IsConnect());

        printer.openDevice(PRODUCT_ID, VENDOR_ID);
        assertTrue(calls.contains("open printToUsb " + DeviceCode.Opened.getCode()));
        assertTrue(printer.IsConnect());
        assertEquals(NAME, printer.getUsbPrintName());
    }

    @Test
    public void openWithoutPermissionAsksAndGoesOnOnlyWhenGranted() {
        UsbDevice device = attachPrinter(usbManager, NAME, PRODUCT_ID);
        // With permission revoked, openDevice must ask for it and report Opening instead of
        // connecting.
        shadowOf(usbManager).revokePermission(device, context.getPackageName());
        // The printer's receiver answers this action. Each putExtra below replaces the granted
        // flag on the same Intent.
        Intent answer = new Intent("cn.com.quadarix.printer.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device);

        printer.openDevice(PRODUCT_ID, VENDOR_ID);
        assertTrue(calls.contains("open printToUsb " + DeviceCode.Opening.getCode()));
        context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("open printToUsb " + DeviceCode.ErrorOpen.getCode()));
        assertFalse(printer.IsConnect());

        // The manager's permission is granted again before the granted answer is sent, so the
        // later open also passes the manager's check.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("open printToUsb " + DeviceCode.Opened.getCode()));
        assertTrue(printer.IsConnect());
    }

    @Test
    public void writeReadStatusAndClose() {
        open();
        // 10000 bytes is far above the 64-byte packet size. The i * 7 pattern varies byte by byte,
        // so the array comparison catches lost, repeated or reordered chunks.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        PrinterConnection.replies.add(new byte[]{0x10, 0x20});
        PrinterConnection.status = 0x12;

        assertEquals(data.length, printer.writeDevice(data, data.length));
        assertArrayEquals(data, PrinterConnection.received.toByteArray());
        assertArrayEquals(new byte[]{0x10, 0x20}, printer.readDevice());
        assertEquals(0x12, printer.getStatus());

        assertTrue(printer.closeDevice());
        assertFalse(printer.IsConnect());
        // After closing, a read gives an empty array and a write gives -1.
        assertEquals(0, printer.readDevice().length);
        assertEquals(-1, printer.writeDevice(data, 1));
    }

    @Test
    public void readTakesBufferSizeAndTimeOutFromPrinterConfig() {
        open();
        PrinterConnection.replies.add(new byte[9000]);

        // The 8192-byte buffer and the 3000 ms timeout are the values that the printer is expected
        // to take from its config.
        assertEquals(8192, printer.readDevice().length);
        assertEquals(3000, PrinterConnection.readTimeout);
    }

    @Test
    public void failedTransferReportsDisconnect() {
        open();
        PrinterConnection.unplugged = true;

        // A failed bulk transfer must both return -1 and send ErrorDisconnect, leaving the printer
        // marked as not connected.
        assertEquals(-1, printer.writeDevice(new byte[]{1, 2, 3}, 3));
        assertTrue(calls.contains("disconnect printToUsb " + DeviceCode.ErrorDisconnect.getCode()));
        assertFalse(printer.IsConnect());
    }
}
