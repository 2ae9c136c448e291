/*
 * Lists attached USB devices and opens one, reporting each step to the PrinterListener as
 * printToUsb results. A device without permission gets an Opening report and a permission request,
 * and the call returns. The receiver registered in the constructor takes the user's answer and
 * either re-runs the open or reports ErrorOpen. With permission, the open applies buffer size and
 * timeout from PropertiesUtil and claims the first interface with a bulk OUT endpoint. It then
 * passes the UsbDev to the UsbDevListener and reports Opened.
 */
package cn.com.quadarix.printer.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.quadarix.printer.DeviceCode;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.tools.PropertiesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared singleton that owns the found-device list and opens USB printers. Its receiver goes on
 * opening a device once the user has granted permission for it.
 */
class UsbPrinterUtil {
	/**
	 * The PendingIntent and the receiver's filter share this action, so the permission answer
	 * reaches mPermissionReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "cn.com.quadarix.printer.USB_PERMISSION";

	private static UsbPrinterUtil mSelf = null;

	private Context mContext;
	private UsbManager mUsbManager;
	private List<DeviceInfo> mDevices = new ArrayList<DeviceInfo>(); // 设备列表
	private PrinterListener mPrinterListener;
	private PrinterStatusListener mPrinterStatusListener;
	private UsbDevListener mUsbDevListener;

	/**
	 * Not synchronized; the Context of the first call is kept and later ones are ignored.
	 */
	public static UsbPrinterUtil getInstance(Context context) {
		if (mSelf == null) {
			mSelf = new UsbPrinterUtil(context);
		}
		return mSelf;
	}

	private UsbPrinterUtil(Context context) {
		if (context.getApplicationContext() == null) {
			mContext = context;
		} else {
			mContext = context.getApplicationContext();
		}
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// Registered with the singleton, so permission answers are heard only after getInstance
		// has run.
		mContext.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
	}

	public void setPrinterListener(PrinterListener listener) {
		mPrinterListener = listener;
	}

	public PrinterListener getPrinterListener() {
		return mPrinterListener;
	}

	public void setPrinterStatusListener(PrinterStatusListener listener) {
		mPrinterStatusListener = listener;
	}

	public void setUsbDevListener(UsbDevListener listener) {
		mUsbDevListener = listener;
	}

	// 查找设备：重建列表后报告查找结束
	public void findDevice() {
		// Rebuilt on each call, so unplugged devices drop out; each entry gets an AddDevice
		// report, then DiscoveryFinish follows with no device.
		mDevices.clear();
		for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
			DeviceInfo info = new DeviceInfo();
			info.setDeviceName(usbDevice.getDeviceName());
			info.setDeviceObject(usbDevice);
			addDevice(info);
		}
		reportFind(DeviceCode.DiscoveryFinish, null);
	}

	public void addDevice(DeviceInfo info) {
		if (mDevices.contains(info)) {
			return;
		}
		mDevices.add(info);
		reportFind(DeviceCode.AddDevice, info);
	}

	public List<DeviceInfo> getDevices() {
		return mDevices;
	}

	public DeviceInfo getDevice(int position) {
		if (position < 0 || position >= mDevices.size()) {
			return null;
		}
		return mDevices.get(position);
	}

	// 打开设备，没有权限时先向用户申请
	public void openDevice(DeviceInfo info) {
		// Any failure, including a device object that is not a UsbDevice, becomes an ErrorOpen
		// report rather than an exception.
		try {
			openDevice((UsbDevice) info.getDeviceObject());
		} catch (Exception e) {
			e.printStackTrace();
			reportOpen(DeviceCode.ErrorOpen);
		}
	}

	private void openDevice(UsbDevice usbDevice) throws IOException {
		// Returns after asking; the open resumes in mPermissionReceiver once the user answers.
		if (!mUsbManager.hasPermission(usbDevice)) {
			reportOpen(DeviceCode.Opening);
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
			// FLAG_MUTABLE lets UsbManager add the device and grant extras to the broadcast;
			// setPackage keeps it within this app.
			mUsbManager.requestPermission(usbDevice,
					PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
			return;
		}
		UsbDev usbDev = new UsbDev();
		try {
			// A missing value keeps UsbDev's default; with printerConfig giving "8192" the read
			// buffer becomes 8192. A non-numeric value throws NumberFormatException, which ends as
			// ErrorOpen.
			String size = PropertiesUtil.getReadBufferSize(mContext);
			if (size != null) {
				usbDev.setReadBufferSize(Integer.parseInt(size.trim()));
			}
			String timeout = PropertiesUtil.getReadTimeOut(mContext);
			if (timeout != null) {
				usbDev.setReadTimeOut(Integer.parseInt(timeout.trim()));
			}
		} catch (IOException e) {
			// 没有 printerConfig 时使用 UsbDev 的默认值
		}

		// 使用带有批量输出端点的接口
		UsbInterface usbInterface = null;
		UsbEndpoint outputPoint = null;
		UsbEndpoint inputPoint = null;
		// Stops at the first interface with a bulk OUT endpoint. inputPoint is reset for each
		// interface, so the IN endpoint comes from that same interface, or is null if it has none.
		// Example: bulk endpoints 0x01 and 0x81 on interface 0 give OUT 0x01 and IN 0x81, and the
		// search ends.
		for (int i = 0; i < usbDevice.getInterfaceCount() && outputPoint == null; i++) {
			usbInterface = usbDevice.getInterface(i);
			inputPoint = null;
			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(j);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
					continue;
				}
				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					outputPoint = endpoint;
				} else {
					inputPoint = endpoint;
				}
			}
		}
		if (outputPoint == null) {
			throw new IOException("no bulk OUT endpoint");
		}
		UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
		if (connection == null) {
			throw new IOException("openDevice failed");
		}
		// force detaches a kernel driver holding the interface; on failure the connection is
		// closed before the throw.
		if (!connection.claimInterface(usbInterface, true)) {
			connection.close();
			throw new IOException("claimInterface failed");
		}

		usbDev.setUsbDevice(usbDevice);
		usbDev.setUsbInterface(usbInterface);
		usbDev.setUsbDeviceConnection(connection, outputPoint, inputPoint);
		usbDev.mIsConnect = true;
		// Copied at open time; a later setPrinterStatusListener does not reach this UsbDev.
		usbDev.setPrinterStatusListener(mPrinterStatusListener);
		// The UsbDev reaches its listener before Opened is reported; with no listener it is
		// dropped, yet Opened is still reported.
		if (mUsbDevListener != null) {
			mUsbDevListener.openDevice(usbDev);
		}
		reportOpen(DeviceCode.Opened);
	}

	private void reportFind(DeviceCode code, DeviceInfo info) {
		if (mPrinterListener != null) {
			mPrinterListener.findPrinter(PrinterType.printToUsb, code.getCode(), info);
		}
	}

	private void reportOpen(DeviceCode code) {
		if (mPrinterListener != null) {
			mPrinterListener.openPrinter(PrinterType.printToUsb, code.getCode());
		}
	}

	// 用户授权后继续打开设备，拒绝时报告打开出错
	private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as a refusal.
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				DeviceInfo info = new DeviceInfo();
				info.setDeviceObject(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
				// With permission granted, hasPermission now passes and this goes straight to the
				// open.
				openDevice(info);
			} else {
				reportOpen(DeviceCode.ErrorOpen);
			}
		}
	};
}
