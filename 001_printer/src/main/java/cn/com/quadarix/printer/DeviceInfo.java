package cn.com.quadarix.printer;

/**
 * Pairs a display name with the underlying device handle for one found printer.
 */
public class DeviceInfo {
    protected String deviceName = "";
    protected Object deviceObject;

    /**
     * @return 返回 deviceObject
     */
    public Object getDeviceObject() {
        return deviceObject;
    }

    /**
     * @param deviceObject 要设置的 deviceObject
     */
    public void setDeviceObject(Object deviceObject) {
        this.deviceObject = deviceObject;
    }

    /**
     * @return 返回 deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @param deviceName 要设置的 deviceName
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public boolean equals(Object o) {
        DeviceInfo deviceInfo = o instanceof DeviceInfo ? (DeviceInfo) o : null;
        // Equal only when both name and device object match; an argument that is no DeviceInfo
        // or a null field here always gives false.
        if (deviceInfo != null &&deviceName != null&&deviceObject!=null) {
            if (deviceName.equals(deviceInfo.getDeviceName()) && deviceObject.equals(deviceInfo.getDeviceObject()))
                return true;
            else
                return false;
        } else
            return false;
    }
}
