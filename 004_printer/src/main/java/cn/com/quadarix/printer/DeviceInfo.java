/*
 * Carries a device's name, a type index and the underlying device object, and lets Android pass
 * them in a Parcel. The type index picks an entry of DeviceType.values(), and both writeToParcel
 * and the Parcel constructor branch on it. Both write and read the name first, then the index,
 * then the object. Two instances count as equal when their name and object match.
 */
package cn.com.quadarix.printer;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import cn.com.quadarix.printer.tools.Module;

public class DeviceInfo implements Parcelable {

	/**
	 * Used as an index into DeviceType.values() when parcelling, so it must be a valid ordinal or
	 * both directions throw.
	 */
	protected int		mDeviceId	= 1;
	protected String	mDeviceName	= "";
	/**
	 * writeToParcel only writes a real object when this is a UsbDevice, BluetoothDevice or Module.
	 */
	protected Object	mDeviceObject = null;

	public DeviceInfo()
	{
		super();
	}
	
	protected DeviceInfo(Parcel in)
	{
		// The read order has to mirror writeToParcel exactly, or every later value is read from
		// the wrong place.
		this.mDeviceName = in.readString();
		this.mDeviceId = in.readInt();
		// The class loader is chosen from the type index, not from the written object; a type
		// other than these three reads no object and leaves mDeviceObject null.
		if(DeviceType.values()[mDeviceId] == DeviceType.Bluetooth)
		{
			this.mDeviceObject = in.readParcelable(BluetoothDevice.class.getClassLoader());
		}
		else if(DeviceType.values()[mDeviceId] == DeviceType.Wifi)
		{
			this.mDeviceObject = in.readParcelable(Module.class.getClassLoader());
		}
        else if(DeviceType.values()[mDeviceId] == DeviceType.Usb)
        {
            this.mDeviceObject = in.readParcelable(UsbDevice.class.getClassLoader());
        }
	}
	
	/**
	 * 获取打印机对象
	 */
	public Object getDeviceObject() {
		return mDeviceObject;
	}
	
	/**
	 * 设置打印机对象
	 * @param mPrintObject
	 */
	public void setDeviceObject(Object mPrintObject) {
		this.mDeviceObject = mPrintObject;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String mDeviceName) {
		this.mDeviceName = mDeviceName;
	}

	@Override
	public boolean equals(Object o) {
		// A null name or object on this side always gives false, so two infos without objects are
		// never equal.
		DeviceInfo info = o instanceof DeviceInfo ? (DeviceInfo)o : null;
		if(info == null || this.mDeviceName == null || this.mDeviceObject == null)
		{
			return false;
		}
		
		// mDeviceId is not compared, so the same name and object under different ids still count
		// as equal.
		if(!this.mDeviceName.equals(info.getDeviceName()) || !this.mDeviceObject.equals(info.getDeviceObject()))
		{
			return false;
		}
		
		return true;
	}
	
	public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mDeviceName);
		dest.writeInt(this.mDeviceId);
		// Only these three object types are written; for anything else, including null, a null
		// stands in after the id, since the reader takes one object for every type but Null.
		if(this.mDeviceObject instanceof UsbDevice)
		{
			dest.writeParcelable((UsbDevice)this.mDeviceObject, this.mDeviceId);
		}
		else if(this.mDeviceObject instanceof BluetoothDevice)
		{
			dest.writeParcelable((BluetoothDevice)this.mDeviceObject, this.mDeviceId);
		}
		else if(this.mDeviceObject instanceof Module)
		{
			dest.writeParcelable((Module)this.mDeviceObject, this.mDeviceId);
		}
		else if(DeviceType.values()[this.mDeviceId] != DeviceType.Null)
		{
			dest.writeParcelable(null, this.mDeviceId);
		}
	}
}
