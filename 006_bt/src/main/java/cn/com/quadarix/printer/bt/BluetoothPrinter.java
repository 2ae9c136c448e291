/*
 * Exposes the Printer operations over Bluetooth through one lazily created instance that keeps the
 * application context. Discovery, device lists, pairing and adapter on/off are delegated to the
 * BluetoothUtil singleton, while reads and writes go to the BluetoothDev held in mBluetoothDev.
 * openDevice registers a callback before asking BluetoothUtil to connect, and that callback
 * installs the new BluetoothDev and hands it the status listener.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * 蓝牙连接打印机设备
 * 
 */
public class BluetoothPrinter extends Printer {

	protected  Context mContext;

	protected  OutputStream outputStream;
	protected  BluetoothDev mBluetoothDev;
	protected  File mTestFile;
	/**
	 * Shared instance created on the first getInstance call; later calls return it and ignore
	 * their context argument.
	 */
	protected static BluetoothPrinter mSelf;

	public static BluetoothPrinter getInstance(Context context) {
		if(mSelf == null){
			mSelf = new BluetoothPrinter(context);
		}
		return mSelf;
	}

	protected PrinterListener mPrinterListener = null;
	protected PrinterStatusListener mPrinterStatusListener = null;
	
	/**
	 * Pairing PIN passed to BluetoothUtil.openDevice; because it is static, changing it affects
	 * every later open.
	 */
	public static String gStartBluetoothDevicePin = "1234";

	private BluetoothPrinter(Context context) {
		// Keeps the application context when there is one, and falls back to the given context
		// otherwise.
		if (context.getApplicationContext() == null) {
			mContext = context;
		} else {
			mContext = context.getApplicationContext();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public boolean initDevice() {
		return BluetoothUtil.getInstace(mContext).openBluetooth();
	}

	public void setPrinterListener(PrinterListener printerListener) {
		mPrinterListener = printerListener;
		BluetoothUtil.getInstace(mContext).setPrinterListener(printerListener);
	}

	public void setPrinterStatusListener(
			PrinterStatusListener printerStatusListener) {
		// Only stored here; a BluetoothDev receives it when the openDevice callback fires, so set
		// this before calling openDevice.
		mPrinterStatusListener = printerStatusListener;
	}

	@Override
	public boolean findDevice() {
		Log.d("StartWirelessPrint", "findDevice");
		return BluetoothUtil.getInstace(mContext).findDevice();
	}

	@Override
	public boolean stopfindDevice() {
		return BluetoothUtil.getInstace(mContext).stopfindDevice();
	}

	@Override
	public void openDevice(DeviceInfo deviceinfo) {
		// Registered before the open call so that the callback can deliver the device; a null
		// device is ignored.
		BluetoothUtil.getInstace(mContext).setBluetoothDevListener(
				new BluetoothDevListener() {
					@Override
					public void openDevice(BluetoothDev bluetoothdev) {
						if (bluetoothdev != null) {
							mBluetoothDev = bluetoothdev;
							mBluetoothDev.setPrinterStatusListener(
									mPrinterStatusListener);
						}
					}
				});
		// The previous connection is closed and dropped first, so read and write report failure
		// until the callback supplies the new device.
		if (mBluetoothDev != null) {
			mBluetoothDev.closeDevice();
			mBluetoothDev = null;
		}
		BluetoothUtil.getInstace(mContext).openDevice(deviceinfo, gStartBluetoothDevicePin);
	}

	@Override
	public boolean IsConnect() {
		if (mBluetoothDev == null) {
			return false;
		}
		return mBluetoothDev.IsConnect();
	}

	@Override
	public List<DeviceInfo> getDevices() {
		return BluetoothUtil.getInstace(mContext).getDevices();
	}

	@Override
	public void addDevice(DeviceInfo deviceinfo) {
		BluetoothUtil.getInstace(mContext).addDevice(deviceinfo);
	}

	@Override
	public DeviceInfo getDevice(int position) {
		return BluetoothUtil.getInstace(mContext).getDevice(position);
	}

	public void CloseBlueToothSocket() throws IOException {
		if (mBluetoothDev != null) {
			mBluetoothDev.closeDevice();
			mBluetoothDev = null;
		}
	}

	@Override
	public int writeDevice(byte[] data, int length) {
		// Without a device this returns -1, the same value BluetoothDev returns for a failed
		// write.
		if (mBluetoothDev == null) {
			return -1;
		}
		return mBluetoothDev.writeDevice(data, length);
	}

	@Override
	public byte[] readDevice() {
		if (mBluetoothDev == null) {
			return null;
		}
		return mBluetoothDev.readDevice();
	}

	@Override
	public boolean closeDevice() {
		// Unlike CloseBlueToothSocket, this keeps mBluetoothDev, whose IsConnect then reports
		// false because closing cleared its references; with no device it returns true.
		if (mBluetoothDev != null) {
			return mBluetoothDev.closeDevice();
		}
		return true;
	}

	@Override
	public boolean dinitDevice() {
		return BluetoothUtil.getInstace(mContext).closeBluetooth();
	}

	/**
	 * These static pairing helpers pass straight through to BluetoothUtil and propagate its
	 * exceptions.
	 */
	public static boolean autoBond(Class btClass, BluetoothDevice device,
			String strPin) throws Exception {
		return BluetoothUtil.autoBond(btClass, device, strPin);
	}

	public static boolean createBond(Class btClass, BluetoothDevice device)
			throws Exception {
		return BluetoothUtil.createBond(btClass, device);
	}

	public static boolean removeBond(Class btClass, BluetoothDevice btDevice)
			throws Exception {

		return BluetoothUtil.removeBond(btClass, btDevice);
	}

	public static boolean cancelPairingUserInput(Class btClass,
			BluetoothDevice device) throws Exception {
		return BluetoothUtil.cancelPairingUserInput(btClass, device);
	}

	public static boolean cancelBondProcess(Class btClass, BluetoothDevice device)
			throws Exception {
		return BluetoothUtil.cancelBondProcess(btClass, device);
	}

	/**输出对象的属性及其值
	 */
	public static void printAllInform(Class clsShow) {
		BluetoothUtil.printAllInform(clsShow);
	}

	/**
	 * Returns -1 when no device is held; BluetoothDev.getStatus also returns -1.
	 */
	public byte getStatus() {
		if (mBluetoothDev == null) {
			return -1;
		}
		return mBluetoothDev.getStatus();
	}
}
