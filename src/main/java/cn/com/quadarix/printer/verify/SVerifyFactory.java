/*
 * Chooses the verifier for a device type: Bluetooth gets SPrinterVerify, and every other type,
 * including Null, gets null.
 */
package cn.com.quadarix.printer.verify;

import android.content.Context;

import cn.com.quadarix.printer.DeviceType;

public class SVerifyFactory {

    public static SVerify producerVerify(Context context, DeviceType type) {
        if (type == DeviceType.Bluetooth) {
            return new SPrinterVerify();
        }
        return null;
    }


}
