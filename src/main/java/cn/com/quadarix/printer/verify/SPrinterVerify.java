/*
 * Verifier that sends and reads nothing: writeCommand returns 0, which the parent does not treat
 * as failure, and checkResponse returns true, so verify always succeeds.
 */
package cn.com.quadarix.printer.verify;

import cn.com.quadarix.printer.PrinterDev;

public class SPrinterVerify extends SVerify<PrinterDev> {

    @Override
    protected int writeCommand(PrinterDev device, byte[] command) {
        return 0;
    }

    @Override
    protected byte[] readResponse(PrinterDev device) {
        return new byte[0];
    }

    @Override
    protected boolean checkResponse(byte[] response) {
        return true;
    }

    @Override
    protected byte[] buildCommand() {
        return new byte[0];
    }
}
