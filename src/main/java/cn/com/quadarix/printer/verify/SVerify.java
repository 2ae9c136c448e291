/*
 * Runs a device check as a fixed sequence of steps: build a command, write it, read the reply and
 * check it. Subclasses supply each step.
 */
package cn.com.quadarix.printer.verify;

public abstract class SVerify<T> {

    public boolean verify(T device) {
        byte[] cmd, rb;
        int wLength;
        boolean checked;

        cmd = buildCommand();

        wLength = writeCommand(device, cmd);
        // Only a negative length stops early; a write of zero bytes still goes on to the read.
        if (wLength < 0)
            return false;

        rb = readResponse(device);

        checked = checkResponse(rb);

        return checked;
    }

    protected abstract int writeCommand(T device, byte[] command);

    protected abstract byte[] readResponse(T device);

    protected abstract boolean checkResponse(byte[] response);

    protected abstract byte[] buildCommand();
}
