/*
 * Verifies nothing: it sends and reads nothing, and checkData accepts any reply, so verify always
 * returns true, since 0 is not negative.
 */
package cn.com.quadarix.printer.verify;

import cn.com.quadarix.printer.PrinterDev;

public class SPrinterVerify extends SVerify<PrinterDev> {

	@Override
	protected int sendData(PrinterDev dev, byte[] sendData) {
		return 0;
	}

	@Override
	protected byte[] readData(PrinterDev dev) {
		return new byte[0];
	}

	@Override
	protected boolean checkData(byte[] recvData) {
		return true;
	}

	@Override
	protected byte[] getSrcData() {
		return new byte[0];
	}

}
