/*
 * Describes one printer endpoint as a display name, a connection kind stored as a DeviceType
 * ordinal, and the platform object behind it, and lets Android pass it between components as a
 * Parcel. The Parcel layout is name, then type, then one parcelable chosen by type, so the
 * constructor and writeToParcel must keep the same order.
 */
package cn.com.quadarix.printer;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import cn.com.quadarix.printer.tools.Module;

/**
 * Title: DeviceInfo <br>
 * Description: Bluetooth/Wifi/Usb device information. <br>
 */
public class DeviceInfo implements Parcelable {

    protected String deviceName = "";
    /**
     * Stored as an ordinal and read back through DeviceType.values(), so reordering that enum
     * changes how stored values decode; a value outside its range throws when decoded.
     */
    protected int deviceType = DeviceType.Bluetooth.ordinal();
    protected Object deviceObject;

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>(){

		@Override
		public DeviceInfo createFromParcel(Parcel source) {
			return new DeviceInfo(source);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
    	
    };

    public DeviceInfo() {};
    
    /**
     * Reads fields in the order writeToParcel writes them; for any type other than Bluetooth, Wifi
     * or Usb no object is read and deviceObject stays null.
     */
    protected DeviceInfo(Parcel in) {
		this.deviceName = in.readString();
        this.deviceType = in.readInt();
        
        if (DeviceType.values()[deviceType] == DeviceType.Bluetooth) {
            this.deviceObject = in.readParcelable(BluetoothDevice.class.getClassLoader());
        }
        else if (DeviceType.values()[deviceType] == DeviceType.Wifi) {
            this.deviceObject = in.readParcelable(Module.class.getClassLoader());
        }
        else if (DeviceType.values()[deviceType] == DeviceType.Usb) {
            this.deviceObject = in.readParcelable(UsbDevice.class.getClassLoader());
        }
	}

	public Object getDeviceObject() {
		return deviceObject;
	}
	
	public void setDeviceObject(Object object) {
		this.deviceObject = object;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public void setDeviceName(String name) {
		this.deviceName = name;
	}
	
	@Override
	public boolean equals(Object obj) {
        DeviceInfo di = obj instanceof DeviceInfo ? (DeviceInfo) obj : null;
		if (di == null || deviceName == null || deviceObject == null) {
            return false;
		}
        if (!deviceName.equals(di.getDeviceName()) || !deviceObject.equals(di.getDeviceObject())) {
            return false;
		}
		return true;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceName);
        out.writeInt(deviceType);

        if (deviceObject instanceof UsbDevice) {
            out.writeParcelable((UsbDevice) deviceObject, deviceType);
        } else if (deviceObject instanceof BluetoothDevice) {
            out.writeParcelable((BluetoothDevice) deviceObject, deviceType);
        } else if (deviceObject instanceof Module) {
            out.writeParcelable((Module) deviceObject, deviceType);
        } else if (DeviceType.values()[deviceType] != DeviceType.Null) {
            // The reader takes one object for this type, so a null stands in for a missing one.
            out.writeParcelable(null, deviceType);
        }
    }
}
