/*
 * Wraps one Bluetooth RFCOMM socket and its device, which BluetoothUtil fills in after a
 * successful connect and hands over through ConnectionCallback. Writes go out in 4096-byte chunks.
 * Reads poll the input stream until bytes arrive or the wait limit runs out. After a failed write
 * or read, the link is checked, and if it is gone the status listener is told of the disconnect.
 * Closing clears the socket and device, so a closed connection then reports as not connected.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cn.com.quadarix.printer.PrinterStatusListener;
import cn.com.quadarix.printer.PrinterType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
蓝牙的连接类
 */
class BluetoothConnection {
    private Context context = null;
    /**
     * Receives the disconnect notice from write and read. While it is null, a lost link is not
     * reported to anyone.
     */
    private PrinterStatusListener statusListener = null;

    /**
     * Public, and set directly by BluetoothUtil only after socket.connect() succeeds. write and
     * read use socket directly, so both fields must be set before they are called.
     */
    public BluetoothDevice device = null;
    public BluetoothSocket socket = null;
    
    public BluetoothConnection(final Context context) {
        this.context = context;
    }
    
    /**
     * Closes the socket when the object is garbage collected, for the case where close was never
     * called.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }
    
    //关闭蓝牙连接
    public boolean close() {
        // Both fields are cleared in finally, so even a failed close leaves the object
        // disconnected. The method returns true in every case.
        if (this.socket != null) {
            try {
                // The socket is closed only when checkConnected confirms the link; otherwise
                // checkConnected has already dropped the socket reference.
                if(checkConnected()) {
                    this.socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                this.socket = null;
                this.device = null;
            }
        }
        return true;
    }
    
    //检测蓝牙连接状态
    public boolean checkConnected() {
        boolean ret = true;
        // A missing device, a missing socket or a socket reporting not connected all end in the
        // catch, which returns false and sets socket to null.
        try {
            if(this.device == null) {
                throw new Exception();
            }
            if(socket == null || !socket.isConnected()) {
                socket.close();
                throw new Exception();
            }
        }catch (Exception e) {
            e.printStackTrace();
            ret = false;
            socket = null;
        }
        return ret;
    }
    
    //设置状态回调对象
    public void setStatusListener(final PrinterStatusListener listener) {
        this.statusListener = listener;
    }

    //写入蓝牙数据
    public int write(final byte[] data, final int len) {
        // Returns len on success and -1 on any exception.
        int ret = len;
        try {
            final OutputStream outStream = this.socket.getOutputStream();
            if(len<=4096) {
                outStream.write(data, 0, len);
            }else {//当数据太大的时候分包处理
                // For len 10000, times is 2 and lastLen is 1808: two 4096-byte writes at offsets 0
                // and 4096 are followed by one 1808-byte write at offset 8192.
                int times = len / 4096;
                int lastLen = len % 4096;
                for(int i=0;i<times;i++) {
                    outStream.write(data, i*4096, 4096);
                }
                outStream.write(data,times*4096,lastLen);
            }
        } catch (Exception e) {
            // If the link is still up, the -1 is returned without notifying anyone; only a lost
            // link reaches the status listener.
            ret = -1;
            e.printStackTrace();
            //检测蓝牙是否掉线
            if(checkConnected()) {
                return ret;
            }
            if (this.statusListener != null) {
                this.statusListener.disconnect(PrinterType.printToBlueTooth, 0);
            }
        }
        return ret;
    }
    
    /**
     * With the 250 ms sleep in read, 16 retries wait about 4 seconds for the first bytes.
     */
    private int maxWaitRetries = 16;//等待数据的最大次数
    //读取蓝牙打印机数据，具体使用的时候做相应的修改
    public byte[] read() {
        byte[] buffer = null;
        try {
            final InputStream inStream = this.socket.getInputStream();
            int available = 0;
            int retries = 0;
            // available() is polled again each round; the loop stops as soon as any byte is
            // buffered or retries reaches maxWaitRetries.
            while ((available = inStream.available()) == 0 && retries < this.maxWaitRetries) {
                retries++;
                Thread.sleep(250);
            }
            // Only the bytes available at that moment are read, so a longer reply can span several
            // read calls. Null means nothing arrived in time or an error occurred.
            if (available > 0) {
                buffer = new byte[available];
                inStream.read(buffer);
            }
        } catch (Exception e) {
            // As in write, the listener hears of a disconnect only when checkConnected finds the
            // link down.
            buffer = null;
            e.printStackTrace();
            //检测蓝牙是否掉线
            if(checkConnected()) {
                return buffer;
            }
            if (this.statusListener != null) {
                this.statusListener.disconnect(PrinterType.printToBlueTooth, 0);
            }
        }
        return buffer;
    }
    
    /*
    获取打印机状态
     */
    public byte getStatus() {
        // Always returns -1; nothing is queried from the printer.
        return -1;
    }
}
