/*
 * Drives one USB printer connection. A caller supplies the device, the interface, an open
 * connection and the two bulk endpoints through the setters, then sets the public mIsConnect flag,
 * which every read, write and status call checks first. writeDevice sends data in bulk transfers
 * of at most 4096 bytes, readDevice takes one bulk transfer into a reusable buffer and copies it
 * out, and getStatus issues a class control request. A failed write, or a failed read while the
 * connection reports no serial, clears mIsConnect and reports a disconnect to the status listener.
 */
package cn.com.quadarix.printer.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import cn.com.quadarix.printer.DeviceCode;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

class UsbDev {
	private static final String TAG = UsbDev.class.getSimpleName();
	/**
	 * Milliseconds, as bulkTransfer takes it, so each write chunk may block for up to 300 seconds.
	 */
	private static final int mWriteTimeOut = 300000; // 发送超时
	private int mReadTimeOut = 3000; // 读取超时
	/**
	 * Only the starting size; readDevice asks for mReadBuffer.length, and setReadBufferSize
	 * reallocates the buffer whenever the size changes.
	 */
	private int mReadBufferSize = 8192; // 缓冲区字节
	/**
	 * This class only ever clears the flag; whoever opens the connection sets it true. Until then,
	 * writes return -1, reads return null and getStatus returns -1.
	 */
	public boolean mIsConnect = false;

	/**
	 * Shared by every readDevice call; the received bytes are copied out before returning, so a
	 * later read does not change an array already handed back.
	 */
	private byte[] mReadBuffer = null;
	private UsbEndpoint mUsbOutputpoint = null;
	private UsbEndpoint mUsbInputPoint = null;
	private UsbInterface mUsbInterface = null;
	private UsbDevice mUsbDevice = null;
	private UsbDeviceConnection mUsbDeviceConnection = null;

	private PrinterStatusListener mPrinterStatusListener;
	
	public UsbDev() {
		this.mReadBuffer = new byte[this.mReadBufferSize];
	}

	public UsbInterface getUsbInterface() {
		return this.mUsbInterface;
	}

	public void setUsbInterface(UsbInterface usbInterface) {
		this.mUsbInterface = usbInterface;
	}

	public UsbDeviceConnection getUsbDeviceConnection() {
		return this.mUsbDeviceConnection;
	}

	public void setUsbOutputpoint(UsbEndpoint usbOutputpoint) {
		this.mUsbOutputpoint = usbOutputpoint;
	}

	public UsbEndpoint getUsbOutputpoint() {
		return this.mUsbOutputpoint;
	}

	public void setUsbInputPoint(UsbEndpoint usbInputPoint) {
		this.mUsbInputPoint = usbInputPoint;
	}

	public UsbEndpoint getUsbInputPoint() {
		return this.mUsbInputPoint;
	}

	public void setUsbDeviceConnection(
			UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbOutputpoint, UsbEndpoint usbInputPoint) {
		this.mUsbDeviceConnection = usbDeviceConnection;
		this.mUsbOutputpoint = usbOutputpoint;
		this.mUsbInputPoint = usbInputPoint;
	}

	public void setPrinterStatusListener(PrinterStatusListener listener) {
		this.mPrinterStatusListener = listener;
	}

	public UsbDevice getUsbDevice() {
		return this.mUsbDevice;
	}

	public void setUsbDevice(UsbDevice usbDevice) {
		this.mUsbDevice = usbDevice;
	}

	public void setReadTimeOut(int timeout) {
		this.mReadTimeOut = timeout;
	}

	public void setReadBufferSize(int size) {
		this.mReadBufferSize = size;
		this.mReadBuffer = new byte[this.mReadBufferSize];
	}

	/**
	 * Runs when the object is garbage-collected, so a connection left open is still closed.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		closeDevice();
	}

	// 关闭设备并释放资源
	public void closeDevice() {
		// The interface is released before the connection is closed; mUsbInterface and mUsbDevice
		// stay set, unlike the connection and the endpoints.
		if ((this.mUsbDeviceConnection != null) && (this.mUsbInterface != null)) {
			this.mUsbDeviceConnection.releaseInterface(this.mUsbInterface);
		}
		if (this.mUsbDeviceConnection != null) {
			this.mUsbDeviceConnection.close();
		}
		this.mUsbDeviceConnection = null;
		this.mIsConnect = false;
		this.mUsbOutputpoint = null;
		this.mUsbInputPoint = null;
	}

	// 返回打印机是否处于链接状态
	public boolean IsConnect() {
		return this.mIsConnect;
	}

	// 获取打印机名称
	public String getUsbPrinterName() {
		if (IsConnect()) {
			return this.mUsbDevice.getDeviceName();
		} else {
			return "";
		}
	}

	/**
	 * 0xa1 is a device-to-host, class-specific, interface request. Only the first byte of the
	 * reply is returned, or -1 when not connected or no reply came.
	 */
	public byte getStatus() {
		if (this.mIsConnect) {
			byte receiveBuff[] = new byte[64];

			// Sends request 1 with value and index 0 into a 64-byte buffer and waits up to 5
			// seconds; a return of 0 or less counts as no reply.
			if (mUsbDeviceConnection.controlTransfer(0xa1, 1, 0, 0, receiveBuff, receiveBuff.length, 5000) <= 0) {
				return -1;
			}
			Log.d(TAG, receiveBuff[0] + "");
			return receiveBuff[0];
		} else {
			return -1;
		}
	}

	// 发送数据
	public int writeDevice(byte[] outBuff, int outLength) {
		int transBytes = -1;
		if (this.mIsConnect) {
			try {
				// Up to 4096 bytes go out in one transfer straight from outBuff, and the method
				// returns the count that transfer reports.
				if (outLength <= 4096) {// 如果全部传输
					transBytes = mUsbDeviceConnection.bulkTransfer(mUsbOutputpoint, outBuff, outLength, mWriteTimeOut);
					if (transBytes < 0) {// 如果没有传输成功，则抛出异常
						throw new Exception();
					}
				} else {// 如果分段传输
					// Larger data is split into chunks: for 10000 bytes, nums is 2 and remains is
					// 1808, giving two full 4096-byte transfers and a final one of 1808 bytes.
					int nums = outLength / 4096;// 需要传输的次数
					int remains = outLength % 4096;// 多余的字节数

					// One scratch buffer is reused for every chunk; the last transfer sends only
					// its first remains bytes, so older bytes past that point are not sent.
					byte[] temp = new byte[4096];

					for (int i = 0; i < nums; i++) {// 传输
						for (int j = 0; j < 4096; j++) {
							temp[j] = outBuff[i * 4096 + j];
						}

						transBytes = mUsbDeviceConnection.bulkTransfer(mUsbOutputpoint, temp, 4096, mWriteTimeOut);
						if (transBytes < 0) {// 如果没有传输成功，则抛出异常
							throw new Exception();
						}
					}

					for (int j = 0; j < remains; j++) {
						temp[j] = outBuff[nums * 4096 + j];
					}

					transBytes = mUsbDeviceConnection.bulkTransfer(mUsbOutputpoint, temp, remains, mWriteTimeOut);
					if (transBytes < 0) {// 如果没有传输成功，则抛出异常
						throw new Exception();
					}
					// Every chunk succeeded, so the method reports the full requested length
					// rather than the last chunk's count.
					transBytes = outLength;

				}
			} catch (Exception ex) {
				// Any negative transfer count ends up here: the flag is cleared, the listener
				// receives ErrorDisconnect, and the method returns that negative count.
				this.mIsConnect = false;
				ex.printStackTrace();
				if (this.mPrinterStatusListener != null) {
					this.mPrinterStatusListener.disconnect(PrinterType.printToUsb, DeviceCode.ErrorDisconnect.getCode());
				}
			}
		}
		return transBytes;
	}

	// 读取数据
	public byte[] readDevice() {
		Log.d(TAG, "ReadBufferSize is " + this.mReadBufferSize);

		Log.d(TAG, "ReadTimeOut is " + this.mReadTimeOut);

		byte[] inBuff = null;
		int receiveBytes = -1;

		if (this.mIsConnect) {
			// Makes one transfer only; anything beyond the buffer size waits for the next call.
			receiveBytes = mUsbDeviceConnection.bulkTransfer(mUsbInputPoint, mReadBuffer, mReadBuffer.length, mReadTimeOut);
			// Timeouts, errors and empty reads leave inBuff null, so callers get null rather than
			// an empty array.
			if (receiveBytes > 0) {// 如果接收到数据则 组合成新的数组
				inBuff = new byte[receiveBytes];
				for (int i = 0; i < receiveBytes; i++) {
					inBuff[i] = mReadBuffer[i];
				}
			}
		}

		// A failed read on its own, such as a timeout, does not count as a disconnect; the flag is
		// cleared and the listener told only when getSerial also returns null.
		if ((this.mIsConnect) && (receiveBytes < 0)
				&& (null == this.mUsbDeviceConnection.getSerial())) {
			this.mIsConnect = false;
			if (this.mPrinterStatusListener != null) {
				this.mPrinterStatusListener.disconnect(PrinterType.printToUsb, DeviceCode.ErrorDisconnect.getCode());
			}
		}
		return inBuff;
	}
}
