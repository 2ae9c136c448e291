/*
 * Tests BluetoothPrinter against Robolectric's Bluetooth shadows. It covers which devices a search
 * lists, the location-permission gate, and I/O over a shadow RFCOMM socket. It also covers bonding
 * before connecting, a dropped link and the SBTVerify challenge. Each test starts from fresh
 * singletons and a Calls recorder, so assertions compare the exact sequence of listener reports.
 * Opening finishes on another thread, so tests pump the main looper until the expected report
 * appears.
 */
package cn.com.quadarix.printer.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import cn.com.quadarix.printer.Calls;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.DeviceType;
import cn.com.quadarix.printer.verify.SBTVerify;
import cn.com.quadarix.printer.verify.SVerifyFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final int IMAGING_PRINTER = 0x0680;
    private static final int AUDIO_HEADSET = 0x0404;

    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Calls listener = new Calls();
    private final List<String> calls = listener.lines;
    private BluetoothPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Both static instances are cleared, so neither BluetoothPrinter nor BluetoothUtil keeps a
        // previous test's context, listener or connection.
        Calls.clearStatic(BluetoothPrinter.class, "instance");
        Calls.clearStatic(BluetoothUtil.class, "instance");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        printer = BluetoothPrinter.getInstance(context);
        printer.setPrinterListener(listener);
        // Calls implements both listeners, so disconnect reports land in the same list as find and
        // open reports.
        printer.setPrinterStatusListener(listener);
    }

    private BluetoothDevice device(String address, String name, int deviceClass, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static DeviceInfo info(BluetoothDevice device) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceName(device.getName());
        info.setDeviceObject(device);
        return info;
    }

    private void broadcast(String action, BluetoothDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper runs the library's receivers before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the listener has heard the call, for up to five seconds. */
    private void awaitCall(String call) throws InterruptedException {
        // calls is a synchronized list because the open thread appends to it while this loop reads
        // it.
        for (int i = 0; i < 500 && !calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(calls + " lacks " + call, calls.contains(call));
    }

    /**
     * A bonded printer connects without a bonding step; this returns once the open report has
     * arrived.
     */
    private BluetoothDevice openBondedPrinter() throws InterruptedException {
        BluetoothDevice device = device("00:11:22:33:44:55", "BT-Printer", IMAGING_PRINTER, BluetoothDevice.BOND_BONDED);
        printer.openDevice(info(device));
        awaitCall("open printToBlueTooth 0");
        return device;
    }

    @Test
    public void findListsBondedAndFoundImagingDevices() {
        BluetoothDevice bonded = device("00:11:22:33:44:55", "BT-Printer", IMAGING_PRINTER, BluetoothDevice.BOND_BONDED);
        BluetoothDevice headset = device("00:11:22:33:44:66", "Headset", AUDIO_HEADSET, BluetoothDevice.BOND_BONDED);
        BluetoothDevice found = device("00:11:22:33:44:77", "New-Printer", IMAGING_PRINTER, BluetoothDevice.BOND_NONE);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded, headset)));

        assertTrue(printer.initDevice());
        assertTrue(printer.findDevice());
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        // A second ACTION_FOUND for the same device adds no entry and no report.
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        // A class other than IMAGING_PRINTER is not listed.
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:88", "Phone", 0x020C, BluetoothDevice.BOND_NONE));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);

        // findDevice itself reports the bonded printer, the broadcast reports the found one, and
        // the end of discovery comes as -1 with no device name.
        assertEquals(Arrays.asList("find printToBlueTooth 0 BT-Printer", "find printToBlueTooth 0 New-Printer",
                "find printToBlueTooth -1"), calls);
        assertEquals(2, printer.getDevices().size());
        assertEquals(found, printer.getDevice(1).getDeviceObject());
        // An index past the end gives null, not an exception.
        assertNull(printer.getDevice(2));
        assertTrue(printer.stopfindDevice());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void findWithoutLocationPermissionListsNothing() {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setBondedDevices(Collections.singleton(
                device("00:11:22:33:44:55", "BT-Printer", IMAGING_PRINTER, BluetoothDevice.BOND_BONDED)));

        // Even a bonded printer is not listed, and nothing is reported.
        assertFalse(printer.findDevice());
        assertTrue(printer.getDevices().isEmpty());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void openWritesReadsAndCloses() throws Exception {
        // Before any init or open, a write fails with -1.
        assertEquals(-1, printer.writeDevice(new byte[]{1}, 1));
        assertTrue(printer.initDevice());
        openBondedPrinter();
        assertTrue(printer.IsConnect());
        // The shadow of the socket the printer opened gives the far end of both streams.
        ShadowBluetoothSocket socket = shadowOf(printer.connection.socket);

        // i * 7 wraps at 256, so the bytes vary and a lost or reordered chunk fails the
        // comparison; i = 37 gives 259, stored as 3.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        DataInputStream sink = new DataInputStream(socket.getOutputStreamSink());
        // The far end reads on its own thread while writeDevice sends; readFully waits for all
        // 10000 bytes however the write is split.
        FutureTask<byte[]> received = new FutureTask<>(() -> {
            byte[] bytes = new byte[data.length];
            sink.readFully(bytes);
            return bytes;
        });
        new Thread(received).start();
        assertEquals(data.length, printer.writeDevice(data, data.length));
        assertArrayEquals(data, received.get());

        // Bytes fed here are what the printer sends back; readDevice returns just the three
        // available.
        socket.getInputStreamFeeder().write(new byte[]{0x10, 0x20, 0x30});
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30}, printer.readDevice());

        assertTrue(printer.closeDevice());
        assertFalse(printer.IsConnect());
        // Closing the socket again after closeDevice must not throw.
        printer.CloseBlueToothSocket();
        assertEquals(-1, printer.writeDevice(data, 1));
        assertTrue(printer.dinitDevice());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void openOfUnbondedPrinterBondsThenConnects() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:77", "New-Printer", IMAGING_PRINTER, BluetoothDevice.BOND_NONE);
        // Lets the shadow's createBond succeed, so the open can bond the device.
        shadowOf(device).setCreatedBond(true);

        printer.openDevice(info(device));
        // Bonding runs off the test thread; this polls the bond state for up to five seconds
        // without pumping the looper.
        for (int i = 0; i < 500 && device.getBondState() != BluetoothDevice.BOND_BONDED; i++) {
            Thread.sleep(10);
        }
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        // The pin set during bonding is the library's gStartBluetoothDevicePin.
        assertArrayEquals(BluetoothPrinter.gStartBluetoothDevicePin.getBytes(), shadowOf(device).getPin());
        // Another device's bond change is no news of this printer.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                device("00:11:22:33:44:66", "Headset", AUDIO_HEADSET, BluetoothDevice.BOND_NONE));
        // Bonding alone reports nothing; the open waits for this device's bond broadcast.
        assertTrue(calls.isEmpty());

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        awaitCall("open printToBlueTooth 0");
        assertTrue(printer.IsConnect());

        // The printer's bond falling to BOND_NONE is reported as an open result of -1.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        assertTrue(calls.contains("open printToBlueTooth -1"));
    }

    @Test
    public void lostLinkReportsDisconnect() throws Exception {
        openBondedPrinter();

        // The link drops: the far end of the stream goes, and the socket with it.
        shadowOf(printer.connection.socket).getOutputStreamSink().close();
        printer.connection.socket.close();

        // By the time the write returns -1, the disconnect has been reported and IsConnect is
        // false.
        assertEquals(-1, printer.writeDevice(new byte[]{1, 2, 3}, 3));
        assertTrue(calls.contains("disconnect printToBlueTooth 0"));
        assertFalse(printer.IsConnect());
    }

    /**
     * Plays a printer that reads one verify command and answers it: right, with the time in the
     * command reordered as SBTVerify expects; otherwise with other bytes, or not at all.
     */
    private Thread farEndAnswers(String how, List<byte[]> commands) {
        // Taken before the thread starts, from the socket of the current connection.
        ShadowBluetoothSocket socket = shadowOf(printer.connection.socket);
        Thread farEnd = new Thread(() -> {
            try {
                // A verify command is 12 bytes, the last four carrying the time value.
                byte[] command = new byte[12];
                new DataInputStream(socket.getOutputStreamSink()).readFully(command);
                commands.add(command);
                // Bytes 8 to 11 are read as a big-endian int, made unsigned by the mask and
                // written as ten decimal digits.
                String d = String.format("%010d", ByteBuffer.wrap(command, 8, 4).getInt() & 0xFFFFFFFFL);
                // The five digit pairs are reversed, read as a decimal number and written in hex.
                // Example: a value of 10 gives "0000000010", reversed "1000000000", hex
                // "3b9aca00", answer bytes 3B 9A CA 00.
                String hex = Long.toHexString(Long.parseLong(
                        d.substring(8) + d.substring(6, 8) + d.substring(4, 6) + d.substring(2, 4) + d.substring(0, 2)));
                byte[] answer = new byte[hex.length() / 2];
                for (int i = 0; i < answer.length; i++) {
                    answer[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
                if (how.equals("wrong")) {
                    // One changed byte makes the answer wrong.
                    answer[0]++;
                }
                // "none" sends nothing, so verify has to fail without an answer.
                if (!how.equals("none")) {
                    socket.getInputStreamFeeder().write(answer);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        farEnd.start();
        return farEnd;
    }

    @Test
    public void sbtVerifyPassesOnlyTheRightAnswer() throws Exception {
        openBondedPrinter();
        List<byte[]> commands = new ArrayList<>();

        // Each round starts a far end for one command, and the answer it gives decides that verify
        // call.
        farEndAnswers("right", commands);
        assertTrue(new SBTVerify().verify(printer));
        farEndAnswers("wrong", commands);
        assertFalse(new SBTVerify().verify(printer));
        farEndAnswers("none", commands);
        assertFalse(new SBTVerify().verify(printer));

        // The fixed first eight bytes of the first command sent.
        assertArrayEquals(new byte[]{0x1B, 0x7C, 0x00, 0x07, 0x00, (byte) 0xFF, 0x00, 0x7F},
                Arrays.copyOf(commands.get(0), 8));
    }

    @Test
    public void factoryGivesAPassingVerifierForBluetoothOnly() {
        // No far end is running here, so the Bluetooth verifier from the factory passes without
        // any answer; Usb gets no verifier.
        assertTrue(SVerifyFactory.producerVerify(context, DeviceType.Bluetooth).verify(printer));
        assertNull(SVerifyFactory.producerVerify(context, DeviceType.Usb));
    }
}
