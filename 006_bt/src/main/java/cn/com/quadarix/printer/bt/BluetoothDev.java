/*
 * Holds one RFCOMM link to a printer: once mBluetoothDevice is set, TryBlueToothSocket opens the
 * socket, and writeDevice and readDevice move bytes over its streams. IsConnect drops the socket
 * reference whenever it finds the link down, so any call here may clear the shared fields. On a
 * write or read failure, the status listener hears a disconnect only if IsConnect confirms the
 * link is gone.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BluetoothDev {
	public BluetoothSocket mDevSocket;
	public BluetoothDevice mBluetoothDevice;
	private int maxTimeout = 16;
	private Context mContext;
	private PrinterStatusListener mPrinterStatusListener;

	public BluetoothDev(Context context) {
		mContext = context;
	}

	@Override
	protected void finalize() throws Throwable {
		closeDevice();
		super.finalize();
	}

	public boolean closeDevice() {

		// Every path that completes returns true; the socket is closed here only if IsConnect
		// finds it live, since IsConnect itself closes or drops a dead one.
		boolean bRet = false;
		if (mDevSocket != null) {
			try {
				if (IsConnect()) {
					mDevSocket.close();
				} else
					bRet = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mDevSocket = null;
				mBluetoothDevice = null;
			}
			bRet = true;
		} else {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 判断是否连接
	 */
	public boolean IsConnect() {
		// True only when both references are set and the socket reports connected; every other
		// case ends in the catch, which nulls mDevSocket.
		boolean bRet = true;
		try {
			if (mBluetoothDevice == null) {
				bRet = false;
				throw new Exception();
			}
			if (mDevSocket == null) {
				bRet = false;
				throw new Exception();
			} else {
				if (!mDevSocket.isConnected()) {
					bRet = false;
					mDevSocket.close();
					throw new Exception();
				}
			}
		} catch (Exception ie) {
			ie.printStackTrace();
			mDevSocket = null;
			bRet = false;
		}
		return bRet;

	}

	public void setPrinterStatusListener(
			PrinterStatusListener printerStatusListener) {
		mPrinterStatusListener = printerStatusListener;
	}

	public boolean TryBlueToothSocket() {

		boolean bRet = true;
		try {
			try {
				if (!IsConnect()) {
					// Runs only when not connected, so a live socket is kept and true is returned;
					// mBluetoothDevice must already be set.
					mDevSocket = mBluetoothDevice
							.createRfcommSocketToServiceRecord(BluetoothUtil.gUUID);
					mDevSocket.connect();
					bRet = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				bRet = false;
			}
		} catch (Throwable e) {
			bRet = false;
		}

		return bRet;
	}

	public int writeDevice(byte[] data, int length) {

		int writeLength = length;

		try {
			OutputStream out = mDevSocket.getOutputStream();
			// Writes in 4096-byte chunks: length 10000 gives n 2 and m 1808, so two full writes,
			// then 1808 bytes from offset 8192.
			if (length <= 4096) {
				out.write(data, 0, length);
			} else {
				int n = length / 4096;
				int m = length % 4096;
				for (int i = 0; i < n; i++) {
					out.write(data, i * 4096, 4096);
				}
				out.write(data, n * 4096, m);
				writeLength = length;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			writeLength = -1;
			if (!IsConnect())
				if(mPrinterStatusListener != null){
					mPrinterStatusListener.disconnect(PrinterType.printToBlueTooth, 0);
				}
		}
		return writeLength;
	}

	public byte[] readDevice() {
		byte[] buff = null;
		int length = 0;
		try {

			InputStream in = mDevSocket.getInputStream();

			int timeout = 0;
			int available = 0;

			// Polls every 250 ms at most maxTimeout (16) times, about 4 seconds, and returns null
			// if nothing arrives.
			while ((available = in.available()) == 0) {

				if (timeout >= maxTimeout)
					break;

				timeout++;
				Thread.sleep(250);
			}

			if (available > 0) {
				buff = new byte[available];
				length = in.read(buff);

			}

		} catch (Exception e) {

			e.printStackTrace();
			buff = null;
			if (!IsConnect()){
				if(mPrinterStatusListener != null){
					mPrinterStatusListener.disconnect(PrinterType.printToBlueTooth, 0);
				}
			}
		}
		return buff;
	}

	public byte getStatus() {
		return -1;
	}
}
