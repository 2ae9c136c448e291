/*
 * Tells whether the running app is debuggable by testing the FLAG_DEBUGGABLE bit of its
 * ApplicationInfo flags.
 */
package cn.com.quadarix.printer;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Utils {

    /**
     * 是否为调试模式：应用可调试 (FLAG_DEBUGGABLE) 时为 true。
     */
    public static boolean isDebugModel(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
