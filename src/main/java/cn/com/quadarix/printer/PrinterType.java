/*
 * Five constants naming print targets: printTonull, printToWifi, printToBlueTooth, printToUsb and
 * printToFile.
 */
package cn.com.quadarix.printer;

public enum PrinterType {
    printTonull,
    printToWifi,
    printToBlueTooth,
    printToUsb,
    printToFile
}
