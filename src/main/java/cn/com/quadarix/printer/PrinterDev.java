/*
 * Raw byte link to a printer: writes a buffer and reads a reply.
 */
package cn.com.quadarix.printer;

public interface PrinterDev {
    int writeDevice(byte[] buffer, int length);
    byte[] readDevice();
}
