/*
 * Exposes the Bluetooth transport through the Printer interface as a process-wide singleton.
 * Discovery, the device list, adapter power and pairing are delegated to the BluetoothUtil
 * singleton. The active BluetoothConnection arrives asynchronously through the ConnectionCallback
 * registered in openDevice. Write, read and status calls go to that connection and return -1 or
 * null while none is held. The static bond helpers forward reflective pairing calls to
 * BluetoothUtil.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;

import java.io.IOException;
import java.util.List;

/*
 蓝牙的操作类
 */
public class BluetoothPrinter extends Printer {
    //单例模式
    protected static BluetoothPrinter instance = null;
    
    /*
    启动蓝牙打印默认的PIN码
     */
    public static String gStartBluetoothDevicePin = "1234";
    //上下文对象
    protected Context context = null;
    //蓝牙连接对象
    protected BluetoothConnection connection = null;
    //消息回调对象
    protected PrinterListener printerListener = null;
    //状态回调对象
    protected PrinterStatusListener statusListener = null;
    
    /*
    创建单例
     */
    public static BluetoothPrinter getInstance(final Context context) {
        // Once the instance exists, the context passed on later calls is ignored.
        if (instance == null) {
            instance = new BluetoothPrinter(context);
        }
        return instance;
    }
    
    /*
    构造函数
     */
    private BluetoothPrinter(final Context context) {
        // The application context is preferred, so the singleton does not hold a shorter-lived
        // context. The given context is kept only when no application context is available.
        if (context.getApplicationContext() == null) { //保证对象创建成功
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        
        super.finalize();
    }
    
    /*
    用户初始化蓝牙设备
     */
    @Override
    public boolean initDevice() {
        // Returns true when the adapter is already on; otherwise returns the result of the enable
        // request.
        return BluetoothUtil.getInstance(this.context).enableAdapter();
    }
    
    /*
    设置打印结果适配器
     */
    @Override
    public void setPrinterListener(final PrinterListener printerListener) {
        this.printerListener = printerListener;
        // Also handed to BluetoothUtil, which reports found devices, the end of discovery and open
        // results through it.
        BluetoothUtil.getInstance(this.context).setPrinterListener(printerListener);
    }
    
    /*
    设置状态回调适配器
     */
    public void setPrinterStatusListener(final PrinterStatusListener statusListener) {
        // Read when each new connection arrives in openDevice's callback. A connection already
        // held keeps the listener it was given.
        this.statusListener = statusListener;
    }
    
    /*
    搜索蓝牙设备
     */
    @Override
    public boolean findDevice() {
        Log.d("StartWirelessPrint", "findDevice");
        // Returns false when location permission is missing. In that case discovery starts from
        // the permission result callback when it reports code 0.
        return BluetoothUtil.getInstance(this.context).findDevice();
    }
    
    /*
    停止搜索
     */
    public boolean stopfindDevice() {
        return BluetoothUtil.getInstance(this.context).stopDiscovery();
    }
    
    /*
    打开蓝牙设备
     */
    @Override
    public void openDevice(final DeviceInfo info) {
        // Registered before connecting because the connect finishes on another thread. A null
        // connection, sent on socket failure, leaves the field unset.
        BluetoothUtil.getInstance(this.context).setConnectionCallback(new ConnectionCallback() {
            @Override
            public void onConnected(BluetoothConnection connection) {
                if (connection != null) {
                    BluetoothPrinter.this.connection = connection;
                    BluetoothPrinter.this.connection.setStatusListener(statusListener);
                }
            }
        });
        //关闭已有连接后连接设备
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
        // Returns at once. The outcome arrives through the callback above and through the printer
        // listener's openPrinter with 0 or -1.
        BluetoothUtil.getInstance(this.context).connect(info, gStartBluetoothDevicePin);
        
    }
    
    @Override
    public boolean IsConnect() {
        // checkConnected also drops a dead socket from the connection.
        if (this.connection == null) {
            return false;
        }
        return this.connection.checkConnected();
    }
    
    /*
    获取已找到的设备列表
     */
    @Override
    public List<DeviceInfo> getDevices() {
        return BluetoothUtil.getInstance(this.context).getDevices();
    }
    
    /*
    添加查找到的蓝牙设备
     */
    public void addDevice(DeviceInfo info) {
        // Goes through the same duplicate check and device-class filter as devices found by
        // discovery.
        BluetoothUtil.getInstance(this.context).addDevice(info);
    }
    
    /*
    获取从列表中获取某个对象
     */
    @Override
    public DeviceInfo getDevice(final int index) {
        // Returns null for an out-of-range index.
        return BluetoothUtil.getInstance(this.context).getDevice(index);
    }
    
    /*
    关闭 Socket
     */
    public void CloseBlueToothSocket() throws IOException {
        // Unlike closeDevice, this also drops the connection reference, so writeDevice and
        // readDevice then see no connection.
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }
    
    /*
    向蓝牙设备写数据
     */
    @Override
    public int writeDevice(final byte[] data, final int size) {
        // Returns -1 without a connection; otherwise returns the connection's byte count or -1.
        if (this.connection == null) {
            return -1;
        }
        return this.connection.write(data, size);
    }
    
    /*
    从设备中读取数据
     */
    @Override
    public byte[] readDevice() {
        if (this.connection == null) {
            return null;
        }
        return this.connection.read();
    }
    
    /**
     * Closes the socket but keeps the connection object, so IsConnect then reports false through
     * checkConnected.
     */
    public boolean closeDevice() {
        if (this.connection != null) {
            return this.connection.close();
        }
        return true;
    }
    
    /*
    释放蓝牙设备
     */
    public boolean dinitDevice() {
        // Turns the adapter off if it is on; returns true if it was already off.
        return BluetoothUtil.getInstance(this.context).disableAdapter();
    }
    
    /**
     * Forwards to BluetoothUtil.setPin, which only sets the PIN and returns true even when the
     * reflective call fails.
     */
    public static boolean autoBond(Class btClass, BluetoothDevice btDevice, String pin) throws Exception {
        return BluetoothUtil.setPin(btClass, btDevice, pin);
    }
    
    /**
     * This and the next three helpers call the hidden BluetoothDevice method of the same name
     * through BluetoothUtil. A missing method reaches the caller as an exception.
     */
    public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        return BluetoothUtil.createBond(btClass, btDevice);
    }
    
    public static boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        return BluetoothUtil.removeBond(btClass, btDevice);
    }
    
    public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice btDevice) throws Exception {
        return BluetoothUtil.cancelPairingUserInput(btClass, btDevice);
    }
    
    public static boolean cancelBondProcess(Class btClass, BluetoothDevice btDevice) throws Exception {
        return BluetoothUtil.cancelBondProcess(btClass, btDevice);
    }
    
    public static void printAllInform(Class clsShow) {
        BluetoothUtil.printAllInform(clsShow);
    }
    
    @Override
    public byte getStatus() {
        // Without a connection this returns -1; the connection's getStatus also returns -1.
        if (this.connection == null) {
            return -1;
        }
        return this.connection.getStatus();
    }
}
