/*
 * Abstract printer contract that declares device setup and teardown, discovery start and stop,
 * access to the device list, opening, byte-level writing and reading, closing, a status query, a
 * connection check and registration of the two listener types.
 */
package cn.com.quadarix.printer;

import java.util.List;

/**
 * Holds no state or code itself, so each concrete subclass must implement every method here.
 */
public abstract class Printer implements PrinterDev {


    abstract public boolean initDevice();

    abstract public boolean findDevice();

    abstract public boolean stopfindDevice();

    abstract public void addDevice(DeviceInfo deviceInfo);

    abstract public List<DeviceInfo> getDevices();

    abstract public DeviceInfo getDevice(int pos);

    abstract public void openDevice(DeviceInfo deviceInfo);

    abstract public int writeDevice(byte[] sendbyte, int length);

    abstract public byte[] readDevice();

    abstract public boolean closeDevice();

    abstract public boolean dinitDevice();

    abstract public byte getStatus();

    abstract public boolean IsConnect();

    abstract public void setPrinterListener(PrinterListener printerListener);

    abstract public void setPrinterStatusListener(PrinterStatusListener printerStatusListener);
}
