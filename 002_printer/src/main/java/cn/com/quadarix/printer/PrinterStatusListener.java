package cn.com.quadarix.printer;

/**
 * Title: PrinterStatusListener <br>
 * Description: printer device status callback interface <br>
 */
public interface PrinterStatusListener {
    /**
     * The printer type tells one listener which printer reported.
     */
    public abstract void disconnect(PrinterType printerType, int status);//断开连接回调

    public abstract void iostatus(PrinterType printerType, int resp, boolean isIoExp);//异常回调
}
