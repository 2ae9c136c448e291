/*
 * Lets BluetoothUtil hand a finished connection, or null on failure, to its owner.
 */
package cn.com.quadarix.printer.bt;

/*
定义蓝牙连接回调接口
 */
interface ConnectionCallback {
    
    void onConnected(BluetoothConnection connection);
}
