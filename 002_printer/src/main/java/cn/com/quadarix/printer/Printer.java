/*
 * Abstract contract for a printer back end: find devices and collect them into a list, pick one by
 * position, open it, exchange raw bytes with writeDevice and readDevice, then close it. Connection
 * loss and I/O errors are reported through the two listener types set here.
 */
package cn.com.quadarix.printer;

import java.util.List;

/**
 * printer interface definition <br>
 * Encoding:UTF-8
 */
public abstract class Printer {
    public abstract boolean initDevice();// 初始化打印机

    public abstract boolean findDevice();//异步检测蓝牙打印机

    public abstract boolean stopfindDevice();//停止异步检测蓝牙打印机

    public abstract void addDevice(DeviceInfo deviceInfo);//添加蓝牙打印机，供异步检测蓝牙打印机时回调使用

    public abstract List<DeviceInfo> getDevices();//获取蓝牙打印机列表

    public abstract DeviceInfo getDevice(int position);//获取设备

    public abstract void openDevice(DeviceInfo deviceInfo);//打开设备

    public abstract int writeDevice(byte[] data, int size);//写数据

    public abstract byte[] readDevice();//读数据

    public abstract boolean closeDevice();//关闭设备

    public abstract byte getStatus();//获取打印机状态

    public abstract boolean IsConnect();

    public abstract void tryOpenDevice();//自动重连设备

    public abstract void setPrinterListener(PrinterListener printerListener);

    public abstract void setPrinterStatusListener(PrinterStatusListener printerStatusListener);
}
