package cn.com.quadarix.printer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records each listener call as a line, such as "open printToUsb 200", for a test to check. */
public class Calls implements PrinterListener, PrinterStatusListener {
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void findPrinter(PrinterType type, int result, DeviceInfo info) {
        lines.add("find " + type + " " + result + (info == null ? "" : " " + info.getDeviceName()));
    }

    @Override
    public void openPrinter(PrinterType type, int result) {
        lines.add("open " + type + " " + result);
    }

    @Override
    public void disconnect(PrinterType type, int reason) {
        lines.add("disconnect " + type + " " + reason);
    }

    /** Singletons outlive each test's Application: a test clears them to start with fresh ones. */
    public static void clearStatic(Class<?> type, String field) throws ReflectiveOperationException {
        Field self = type.getDeclaredField(field);
        self.setAccessible(true);
        self.set(null, null);
    }
}
