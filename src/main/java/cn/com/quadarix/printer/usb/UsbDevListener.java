package cn.com.quadarix.printer.usb;

/**
 * Callback that receives the UsbDev once a device has been opened.
 */
interface UsbDevListener {
	void openDevice(UsbDev usbDev);
}
