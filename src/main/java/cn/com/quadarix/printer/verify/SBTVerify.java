/*
 * Checks a printer by sending a fixed eight-byte header followed by bytes taken from the current
 * time, then comparing the reply with another byte sequence built from the same time. buildCommand
 * stores the expected reply in a field, so it must run before checkResponse; the parent's verify
 * method keeps that order.
 */
package cn.com.quadarix.printer.verify;

import android.util.Log;

import cn.com.quadarix.printer.PrinterDev;

import java.util.Date;

public class SBTVerify extends SVerify<PrinterDev> {
    private final static String TAG = SBTVerify.class.getSimpleName();

    private final static byte[] HEADER = {0x1B, 0x7C, 0x00, 0x07, 0x00, (byte) 0xFF, 0x00, (byte) 0x7F};
    /**
     * Written by every buildCommand call and read by checkResponse, so each verification replaces
     * the previous expected reply.
     */
    private byte[] expected;

    @Override
    protected int writeCommand(PrinterDev device, byte[] command) {
        int wLength = device.writeDevice(command, command.length);
        Log.d(TAG, "wLength = " + wLength);
        return wLength;
    }

    @Override
    protected byte[] readResponse(PrinterDev device) {
        byte[] rBuffer = null;

        // Polls up to five times and sleeps 200 ms after each empty read, so it waits about one
        // second at most and returns null if every read was null.
        for (int i = 0; i < 5; i++) {
            rBuffer = device.readDevice();

            if (rBuffer != null)
                break;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return rBuffer;
    }

    @Override
    protected boolean checkResponse(byte[] buffer) {
        // A null reply, or one whose length differs, fails at once; otherwise every byte must
        // match.
        if (buffer == null || expected.length != buffer.length) {
            return false;
        }
        int n = expected.length;
        for (int i = 0; i < n; i++) {
            if (expected[i] != buffer[i])
                return false;
        }
        return true;
    }

    @Override
    protected byte[] buildCommand() {
        Date date = new Date();
        // Joins the digits of hour, day, month, two-digit year and century into one decimal
        // number, which is then written in hexadecimal.
        long current = Long.parseLong(String.format("%tH%td%tm%ty%tC", date, date, date, date, date));
        String val2 = String.format("%x", current);
        byte[] exp = new byte[val2.length() / 2];
        // Each pair of hex digits becomes one byte; for example, hex 1234 gives the bytes 0x12 and
        // 0x34.
        for (int i = 0; i < exp.length; i++){
            exp[i] = (byte) Integer.valueOf(val2.substring(i * 2, (i + 1) * 2).replace("\r\n\t", ""), 16).intValue();
        }
        expected = exp;

        // The command payload uses the same date fields in reverse order: century, year, month,
        // day, hour.
        current = Integer.parseInt(String.format("%tC%ty%tm%td%tH", date, date, date, date, date));
        val2 = String.format("%x", current);
        byte byte2[] = new byte[val2.length() / 2];
        for (int i = 0; i < byte2.length; i++) {
            byte2[i] = (byte) Integer.valueOf(val2.substring(i * 2, (i + 1) * 2).replace("\r\n\r", ""), 16).intValue();
        }

        // The command is the header followed by the payload bytes.
        byte[] command = new byte[HEADER.length + byte2.length];
        for (int i = 0; i < HEADER.length; i++) {
            command[i] = HEADER[i];
        }
        for (int i = 0; i < byte2.length; i++) {
            command[i + HEADER.length] = byte2[i];
        }
        return command;
    }
}
