/*
 * Only Bluetooth gets a verifier, the no-op SPrinterVerify, and every other type gets null.
 */
package cn.com.quadarix.printer.verify;

import android.content.Context;

import cn.com.quadarix.printer.DeviceType;

public class SVerifyFactory {
	public static SVerify producerVerify(Context context, DeviceType devType) {
		if(devType == DeviceType.Bluetooth)
		{
			return new SPrinterVerify();
		}
		return null;
	}
}
