/*
 * Checks SerialPrinter's cycle on one port: 2500 written bytes come back from one readDevice.
 * After closeDevice, and before any open, writes return -1; a read before open returns null.
 */
package cn.com.quadarix.printer.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.quadarix.printer.Calls;
import cn.com.quadarix.printer.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The port is the JniNativeCallC stand-in, a loopback plug: what is written is read back. */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterTest {
    private SerialPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so each test gets a new SerialPrinter on its own Application.
        Calls.clearStatic(SerialPrinter.class, "mSelf");
        printer = SerialPrinter.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openWriteReadClose() {
        // i * 7 wraps at 256, so positions hold varying bytes and any reordering shows in the
        // comparison.
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }

        assertTrue(printer.initDevice());
        printer.openDevice(new DeviceInfo());
        // An empty DeviceInfo is enough for the serial open.
        assertTrue(printer.IsConnect());
        assertEquals(data.length, printer.writeDevice(data, data.length));
        assertArrayEquals(data, printer.readDevice());

        // After close IsConnect is false and the next write fails.
        printer.closeDevice();
        assertFalse(printer.IsConnect());
        assertEquals(-1, printer.writeDevice(data, data.length));
    }

    @Test
    public void writeAndReadBeforeOpenFail() {
        assertTrue(printer.initDevice());

        assertEquals(-1, printer.writeDevice(new byte[]{1}, 1));
        assertNull(printer.readDevice());
    }
}
