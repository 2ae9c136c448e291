/*
 * Exposes a USB printer as a process-wide Printer singleton that holds the application context.
 * Discovery, the device list and both listeners are delegated to the UsbPrinterUtil singleton.
 * Opening a device hands back a UsbDev through a UsbDevListener callback, and that UsbDev is
 * stored in mUsbDev. Status, read, write and close calls forward to that UsbDev, and they return
 * fallback values until one has been stored or after closeDevice drops it.
 */
package cn.com.quadarix.printer.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import cn.com.quadarix.printer.DeviceCode;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import java.util.List;

public class UsbPrinter extends Printer {

	private Context mContext;
	private UsbDev mUsbDev; // 设备对象

	/**
	 * Created on the first getInstance call; any context passed on later calls is ignored.
	 */
	private static UsbPrinter mSelf = null;

	protected UsbPrinter(Context context) {
		super();
		// Keeps the application context, so the singleton holds no Activity.
		mContext = context.getApplicationContext();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public static UsbPrinter getInstance(Context context) {
		if (mSelf == null) {
			mSelf = new UsbPrinter(context);
		}
		return mSelf;
	}

	/**
	 * 初始化设备
	 */
	public boolean initDevice() {
		return true;
	}

	/**
	 * 查找设备
	 */
	public boolean findDevice() {

		UsbPrinterUtil.getInstance(mContext).findDevice();

		return true;
	}

	/**
	 * 停止查找设备
	 */
	public boolean stopfindDevice() {
		return true;
	}

	/**
	 * 添加设备
	 */
	public void addDevice(DeviceInfo info) {
		UsbPrinterUtil.getInstance(mContext).addDevice(info);
	}

	/**
	 * 获取已经扫描到的设备列表
	 */
	public List<DeviceInfo> getDevices() {
		return UsbPrinterUtil.getInstance(mContext).getDevices();
	}

	/**
	 * 获取已经扫描到得设备
	 */
	public DeviceInfo getDevice(int position) {
		return UsbPrinterUtil.getInstance(mContext).getDevice(position);
	}

	public void setPrinterListener(PrinterListener lis) {
		UsbPrinterUtil.getInstance(mContext).setPrinterListener(lis);
	}

	public void setPrinterStatusListener(PrinterStatusListener lis) {
		UsbPrinterUtil.getInstance(mContext).setPrinterStatusListener(lis);
	}

	// 通过PID，VID打开设备
	public void openDevice(int productId, int vendorId) {
		// Refreshes the list first, then opens the first entry whose product and vendor IDs both
		// match; with no match, the printer listener, if one is set, receives ErrorOpen.
		UsbPrinterUtil.getInstance(mContext).findDevice();
		DeviceInfo deviceInfo = null;
		List<DeviceInfo> list = UsbPrinterUtil.getInstance(mContext).getDevices();
		if (list != null) {
			for (DeviceInfo info : list) {
				// Expects each listed entry to carry a UsbDevice as its device object.
				UsbDevice usbDevice = (UsbDevice) info.getDeviceObject();
				if ((usbDevice.getProductId() == productId) && (usbDevice.getVendorId() == vendorId)) {
					deviceInfo = info;
					break;
				}
			}
		}

		if (deviceInfo != null) {
			openDevice(deviceInfo);
		} else {
			if (UsbPrinterUtil.getInstance(mContext).getPrinterListener() != null) {
				UsbPrinterUtil.getInstance(mContext).getPrinterListener().openPrinter(PrinterType.printToUsb, DeviceCode.ErrorOpen.getCode());
			}
		}
	}

	// 根据设备的USB设备对象打开设备
	public void openDevice(DeviceInfo deviceInfo) {

		// The listener is registered before opening so the resulting UsbDev can be captured; each
		// call replaces the previous listener.
		UsbPrinterUtil.getInstance(mContext).setUsbDevListener(new UsbDevListener() {
			@Override
			public void openDevice(UsbDev usbDev) {
				UsbPrinter.this.mUsbDev = usbDev;
			}
		});

		UsbPrinterUtil.getInstance(mContext).openDevice(deviceInfo);
	}

	/**
	 * 释放设备，USB 没有需要释放的资源
	 */
	public boolean dinitDevice() {
		return true;
	}

	public void tryOpenDevice() {

	}

	public boolean IsConnect() {
		if (this.mUsbDev != null) {
			return this.mUsbDev.IsConnect();
		} else {
			return false;
		}
	}

	public String getUsbPrintName() {
		if (this.mUsbDev != null) {
			return this.mUsbDev.getUsbPrinterName();
		} else {
			return "";
		}
	}

	public byte getStatus() {
		if (this.mUsbDev != null) {
			return this.mUsbDev.getStatus();
		} else {
			return -1;
		}
	}

	public int writeDevice(byte[] outBuff, int outLength) {
		if (this.mUsbDev != null) {
			return this.mUsbDev.writeDevice(outBuff, outLength);
		} else {
			return -1;
		}
	}

	public byte[] readDevice() {
		if (this.mUsbDev != null) {
			return this.mUsbDev.readDevice();
		} else {
			// With no device this returns an empty array, but UsbDev.readDevice returns null when
			// nothing arrives, so callers should handle both.
			return new byte[0];
		}
	}

	public boolean closeDevice() {
		if (this.mUsbDev != null) {
			this.mUsbDev.closeDevice();
		}
		// Clearing the reference makes IsConnect return false, and later I/O returns fallback
		// values until another open; the method returns true in every case.
		this.mUsbDev = null;
		return true;
	}

}
