/*
 * Callback interface that receives each DeviceInfo passed to onFindDevice.
 */
package cn.com.quadarix.printer;

import android.support.annotation.Keep;

@Keep public interface OnDeviceFoundListener {

	void onFindDevice(DeviceInfo deviceInfo);
	

}
