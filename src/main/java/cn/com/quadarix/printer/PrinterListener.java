/*
 * Callback interface reporting find and open results, each tagged with a PrinterType.
 */
package cn.com.quadarix.printer;

public interface PrinterListener {
    void findPrinter(PrinterType printerType, int result, DeviceInfo deviceInfo);

    void openPrinter(PrinterType printerType, int result);
}
