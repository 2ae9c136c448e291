/*
 * Lists the transports a printer can use, with Null meaning none.
 */
package cn.com.quadarix.printer;

public enum DeviceType {
    Null,//无
    Bluetooth,//蓝牙
    Wifi,
    Usb;
}
