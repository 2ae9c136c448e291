/*
 * Single callback reporting a disconnect, with its printer type and integer reason.
 */
package cn.com.quadarix.printer;

public interface PrinterStatusListener {
    void disconnect(PrinterType printerType, int reason);
}
