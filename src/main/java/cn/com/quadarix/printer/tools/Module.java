/*
 * A Parcelable with no state: writeToParcel writes nothing and CREATOR returns a new Module
 * without reading, so a parcel round trip keeps only the type.
 */
package cn.com.quadarix.printer.tools;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wifi 设备对象，DeviceInfo 以它作为 Wifi 打印机的 deviceObject 并随之打包。
 */
public class Module implements Parcelable {

	public static final Parcelable.Creator<Module> CREATOR = new Parcelable.Creator<Module>() {

		@Override
		public Module createFromParcel(Parcel source) {
			return new Module();
		}

		@Override
		public Module[] newArray(int size) {
			return new Module[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
