/*
 * Pairs a device object of any type with a display name, and treats two instances as equal when
 * both fields match.
 */
package cn.com.quadarix.printer;

public class DeviceInfo {
    protected Object mDeviceObject;
    protected String mDeviceName = "";

    public DeviceInfo() {

    }

    public Object getDeviceObject() {
        return mDeviceObject;
    }

    public void setDeviceObject(Object mDeviceObject) {
        this.mDeviceObject = mDeviceObject;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    @Override
    public boolean equals(Object o) {
        DeviceInfo deviceInfo = o instanceof DeviceInfo ? (DeviceInfo) o : null;
        // A null name or device object on this instance makes the result false, even when the
        // instance is compared with itself.
        if (deviceInfo == null || mDeviceName == null || mDeviceObject == null)
            return false;
        return (mDeviceName.equals(deviceInfo.getDeviceName()) && mDeviceObject.equals(deviceInfo.getDeviceObject()));
    }
}
