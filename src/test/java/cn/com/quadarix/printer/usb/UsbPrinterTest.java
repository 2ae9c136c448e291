package cn.com.quadarix.printer.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.quadarix.printer.Calls;
import cn.com.quadarix.printer.DeviceCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest {
    static final int VENDOR_ID = 0x0483;
    static final int PRODUCT_ID = 0x5720;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final Calls listener = new Calls();
    private final List<String> calls = listener.lines;
    private UsbPrinter printer;

    @Before
    public void setUp() throws Exception {
        Calls.clearStatic(UsbPrinter.class, "mSelf");
        Calls.clearStatic(UsbPrinterUtil.class, "mSelf");
        printer = UsbPrinter.getInstance(context);
        printer.setPrinterListener(listener);
        printer.setPrinterStatusListener(listener);
    }

    /** Attaches a printer with one bulk OUT and one bulk IN endpoint, and grants permission for it. */
    static UsbDevice attachPrinter(UsbManager usbManager, String name) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void openByProductAndVendorIdConnects() {
        attachPrinter(usbManager, "/dev/bus/usb/001/002");

        printer.openDevice(PRODUCT_ID, VENDOR_ID);

        assertTrue(calls.contains("open printToUsb " + DeviceCode.Opened.getCode()));
        assertTrue(printer.IsConnect());
        assertEquals("/dev/bus/usb/001/002", printer.getUsbPrintName());
    }
}
