/*
 * Runs the Bluetooth side of the printer module as a singleton: it keeps the list of found
 * devices, runs discovery, pairs devices and opens RFCOMM serial-port sockets. The constructor
 * registers a broadcast receiver. Through it, found devices are filtered into the list, and
 * bond-state changes of the device being connected continue the connect. connect works on a daemon
 * thread. An unpaired device is paired first, and its socket is opened when the receiver sees it
 * bonded; a bonded device is passed through a Handler and connected on the thread pool. Results go
 * back through PrinterListener and ConnectionCallback.
 */
package cn.com.quadarix.printer.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import chchy.one.checkpermission.PermissionCheck;
import chchy.one.checkpermission.PermissionResult;

import cn.com.quadarix.printer.DeviceCode;
import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterType;
import cn.com.quadarix.printer.ThreadPoolUtil;
import cn.com.quadarix.printer.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class BluetoothUtil {
    private static String logTag = "BluetoothUtil";
    //单例对象
    private static BluetoothUtil instance = null;
    //上下文对象
    private Context context = null;
    //广播监听对象
    protected BluetoothReceiver receiver = null;
    //消息回调对象
    protected PrinterListener printerListener;
    //连接回调对象
    protected ConnectionCallback connectionCallback;
    //蓝牙设备列表
    protected List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    //连接用的线程
    protected Thread connectThread;
    //正在连接的设备，只处理它的配对状态变化
    protected BluetoothDevice connectDevice;
    //使用的 uuid
    protected static String sppUuidText = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * The standard Serial Port Profile UUID, used by createRfcommSocketToServiceRecord to reach
     * the printer's serial service.
     */
    public static UUID sppUuid = UUID.fromString(sppUuidText);


    //创建单例
    public static BluetoothUtil getInstance(Context context) {
        // The context of the first call decides where the receiver is registered; later contexts
        // are ignored.
        if (instance == null) {
            instance = new BluetoothUtil(context);
        }
        return instance;
    }
    
    //构造函数
    private BluetoothUtil(Context context) {
        //保证对象创建成功
        if (context.getApplicationContext() == null) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        // ACTION_FOUND feeds the device list, ACTION_BOND_STATE_CHANGED continues a pending
        // connect, and the end of discovery is reported to the printer listener.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        receiver = new BluetoothReceiver();
        this.context.registerReceiver(receiver, filter);
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Unregisters the receiver from the constructor when the instance is collected.
        if (receiver != null) {
            this.context.unregisterReceiver(receiver);
        }
    }
    
    /*
    使能蓝牙适配器
     */
    public boolean enableAdapter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns true when the adapter is already on; otherwise returns the result of enable(),
        // which only starts turning the adapter on.
        if (!bluetoothAdapter.isEnabled()) {
            return bluetoothAdapter.enable();
        }
        return true;
    }
    
    /*
    设置打印回调适配器
     */
    public void setPrinterListener(PrinterListener printerListener) {
        this.printerListener = printerListener;
    }
    
    /*
    设置打开连接回调
     */
    public void setConnectionCallback(ConnectionCallback callback) {
        this.connectionCallback = callback;
    }
    
    /*
    开始搜索
     */
    protected boolean startDiscovery() {
        Log.d("StartWirelessPrint", "innerFindDevice");
        DeviceInfo deviceInfo = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices are listed first, since the receiver skips bonded devices in
        // ACTION_FOUND. They still pass through addDevice's filter.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Clearing before the refill makes getDevices reflect only this search, so the log right
        // after it always shows zero.
        this.devices.clear();
        Log.d("StartWirelessPrint", "find device size is " + this.devices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceInfo = new DeviceInfo();
                deviceInfo.setDeviceName(device.getName());
                deviceInfo.setDeviceObject(device);
                addDevice(deviceInfo);
            }
        }
        // A running scan is cancelled so a fresh one starts; startDiscovery's result becomes the
        // method's result.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        Log.d(logTag, "bluetoothAdapter.startDiscovery");
        return bluetoothAdapter.startDiscovery();
    }
    
    /*
    检查权限
     */
    public boolean findDevice() {
        Log.d("StartWirelessPrint", "findDevice");
        // If the permission is not held, the method returns false, and discovery starts from the
        // result callback when it reports code 0.
        boolean haveLocationPermission = PermissionCheck.checkPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                new PermissionResult() {
                    @Override
                    public void permissionResult(int code) {
                        if (code == 0) {
                            startDiscovery();
                        }
                    }
                }
        );
        //如果没有权限，将权限申请交给用户处理
        if (!haveLocationPermission) {
            return false;
        }
        //如果有就开始搜索
        return startDiscovery();
    }
    
    /*
    停止搜索
     */
    public boolean stopDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isDiscovering()) {
            return bluetoothAdapter.cancelDiscovery();
        }
        return true;
    }
    
    /*
    添加新设备
     */
    public void addDevice(DeviceInfo info) {
        //判断列表中是否已存在对象
        if (devices.contains(info)) {
            // Matching entries are found through DeviceInfo's equals and skipped without a
            // callback, so a device is reported once per search.
            return;
        }
        //非调试模式下，如果不是成像类设备就不加入到设备列表
        if (!Utils.isDebugModel(context)) {
            Log.d("StartDebug", "this is Release Mode");
            // In release builds only devices whose major class is IMAGING are kept; in debug
            // builds every device is listed.
            if (((BluetoothDevice) info.getDeviceObject()).getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.IMAGING) {
                return;
            }
        }
        //将对象加入到列表
        devices.add(info);
        //回调对象处理
        if (printerListener != null) {
            // Each accepted device produces one findPrinter call with the AddDevice code.
            this.printerListener.findPrinter(PrinterType.printToBlueTooth, DeviceCode.AddDevice.getCode(), info);
        }
    }
    
    /*
    连接设备
     */
    public void connect(final DeviceInfo info, final String pin) {
        //检查上个线程是否在运行
        if (this.connectThread != null) {
            // Only one connect runs at a time. A call while the thread is alive shows a toast and
            // returns without connecting.
            if (this.connectThread.isAlive()) {
                Toast.makeText(context, "蓝牙正在连接，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            this.connectThread = null;
        }
        this.stopDiscovery();
        // Recorded so the receiver reacts only to bond changes of this device.
        this.connectDevice = (BluetoothDevice) info.getDeviceObject();
        //创建线程
        this.connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = (BluetoothDevice) info.getDeviceObject();
                // BOND_NONE starts pairing, and the receiver opens the socket once it sees
                // BOND_BONDED. BOND_BONDED goes straight to the socket through the handler. A
                // device already bonding is left here and also finishes through the receiver.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        try {
                            setPin(device.getClass(), device, pin);
                            // If the first reflective createBond returns false, createBond is
                            // looked up on BluetoothDevice and called again. Any exception in this
                            // block is reported as openPrinter -1.
                            if (!createBond(device.getClass(), device)) {
                                Method createBondMtd = BluetoothDevice.class.getMethod("createBond");
                                createBondMtd.invoke(device);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("StartDebug", "配对设备出错");
                            if (printerListener != null) {
                                printerListener.openPrinter(PrinterType.printToBlueTooth, -1);
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Message msg = new Message();
                        msg.obj = device;
                        // The handler only forwards the device; connectSocket then moves the
                        // blocking connect to the thread pool.
                        handler.sendMessage(msg);
                        break;
                    default:
                        break;
                }
            }
            
        });
        this.connectThread.setDaemon(true);
        this.connectThread.start();
    }
    
    /**
     * Bound to the looper of the thread that created this instance; it passes msg.obj on as the
     * device to connect.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            connectSocket(device);
        }
    };
    
    /*
    连接SOCKET
     */
    private void connectSocket(final BluetoothDevice device) {
        // socket.connect() blocks, so it runs on the pool rather than on the handler's or
        // receiver's thread.
        ThreadPoolUtil.getInstance().pushRunnable(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    BluetoothConnection connection = new BluetoothConnection(context);
                    // A missing Bluetooth permission shows up as SecurityException and is handled
                    // like an I/O error.
                    socket = device.createRfcommSocketToServiceRecord(sppUuid);
                    socket.connect();
                    // The fields are set only after connect succeeds, so a connection handed to
                    // the callback always holds an open socket and its device.
                    connection.device = device;
                    connection.socket = socket;
                    if (connectionCallback != null) {
                        connectionCallback.onConnected(connection);
                    }
                    if (printerListener != null) {
                        printerListener.openPrinter(PrinterType.printToBlueTooth, 0);
                    }
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                    Log.d("StartDebug", "连接设备出错");
                    // On failure the socket is closed if it was created, openPrinter gets -1 and
                    // the callback receives null.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                    if (printerListener != null) {
                        printerListener.openPrinter(PrinterType.printToBlueTooth, -1);
                    }
                    if (connectionCallback != null) {
                        connectionCallback.onConnected(null);
                    }
                }
            }
        });
    }
    
    /*
    获取设备列表
     */
    public List<DeviceInfo> getDevices() {
        // Returns the list itself, not a copy: startDiscovery clears it and addDevice appends to
        // it.
        return this.devices;
    }
    
    /*
    获取设备信息
     */
    public DeviceInfo getDevice(int index) {
        // Indexes out of range, including negative ones, return null instead of throwing.
        if (index < 0 || index >= this.devices.size()) {
            return null;
        }
        return this.devices.get(index);
    }
    
    /*
    释放蓝牙适配器
     */
    public boolean disableAdapter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            // Returns true if the adapter was already off; otherwise returns the result of the
            // disable request.
            return bluetoothAdapter.disable();
        }
        return true;
    }
    
    /*
    设置 PIN码配对
     */
    public static boolean setPin(Class btClass, BluetoothDevice btDevice, String pin) throws Exception {
        // setPin(byte[]) is looked up on btClass and given the PIN's bytes in the platform default
        // charset. Every exception is caught and logged, so the method returns true in every case.
        try {
            Method setPinMethod = btClass.getMethod("setPin", new Class[]{byte[].class});
            setPinMethod.invoke(btDevice, new Object[]{pin.getBytes()});
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /*
    配对蓝牙设备
     */
    public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        // Reflective lookup of the no-argument createBond. The Boolean result is unboxed, and
        // reflective failures propagate to the caller.
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }
    
    /*
    解除蓝牙配对
     */
    public static boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        // Same reflective pattern as createBond, calling removeBond.
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }
    
    /*
    取消配对时的用户输入
     */
    public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device) throws Exception {
        // Same reflective pattern, calling cancelPairingUserInput.
        Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
        return (Boolean) cancelPairingUserInputMethod.invoke(device);
    }
    
    /*
    取消用户的一个配对的过程
     */
    public static boolean cancelBondProcess(Class btClass, BluetoothDevice device) throws Exception {
        // Same reflective pattern, calling cancelBondProcess.
        Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
        return (Boolean) cancelBondProcessMethod.invoke(device);
    }
    
    /*
    打印可使用的方法
     */
    public static void printAllInform(Class clsShow) {
        // Logs every public method, inherited ones included, with its index, then every public
        // field, all at error level.
        try {
            // 取得所有方法
            Method[] methods = clsShow.getMethods();
            int i = 0;
            for (; i < methods.length; i++) {
                Log.e("method name", methods[i].getName() + ";and the i is:" + i);
            }
            // 取得所有公共字段
            Field[] allFields = clsShow.getFields();
            for (i = 0; i < allFields.length; i++) {
                Log.e("Field name", allFields[i].getName());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    //广播作用对象
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.v(logTag, "onReceive");
            final String action = intent.getAction();
            // Found devices that are already bonded are skipped here, because startDiscovery has
            // listed them from the bonded set.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    DeviceInfo info = new DeviceInfo();
                    info.setDeviceName(device.getName());
                    info.setDeviceObject(device);
                    addDevice(info);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes of devices that connect was not called for are not ours.
                if (!device.equals(connectDevice)) {
                    return;
                }
                // BOND_BONDED opens the socket on the pool. BOND_NONE after a pairing attempt
                // means pairing failed or was cancelled and is reported as openPrinter -1.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(logTag, "蓝牙设备完成配对");
                        connectSocket(device);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(logTag, "蓝牙设备正在配对");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.d(logTag, "蓝牙设备取消配对");
                        if (printerListener != null) {
                            printerListener.openPrinter(PrinterType.printToBlueTooth, -1);
                        }
                        break;
                    default:
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.v(logTag, "start discovery");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(logTag, "disconvery end");
                // The end of discovery is signalled as findPrinter with code -1 and no device.
                if (printerListener != null) {
                    printerListener.findPrinter(PrinterType.printToBlueTooth, -1, null);
                }
            }
        }
    }
}
