package cn.com.quadarix.printer.serial;

import android.content.Context;

import cn.com.quadarix.printer.DeviceInfo;
import cn.com.quadarix.printer.Printer;
import cn.com.quadarix.printer.PrinterListener;
import cn.com.quadarix.printer.PrinterStatusListener;

import com.start.startlib.JniNativeCallC;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: SerialPrinter.java
 * @Description: 串口打印机接口
 */
public class SerialPrinter  extends Printer{
	
	// 静态变量mSelf
	private static SerialPrinter mSelf;
	
	// 上下文
	private Context mContext;
	
	// 串口文件路径
	private static String gSerialPath = "/dev/ttyS3";
	
	// 串口波特率
	private static int gSerialBaudrate = 9600;
	
	// 串口操作句柄 
	private int mFD = -1;
	
	// 串口操作超时时间
	private static int gTimeOut = 30000;
	
	// 封装串口jni接口JniNativeCallC对象
	private JniNativeCallC mNativeCallC;
	
	/**
	 * Only the context from the first call is kept; later calls return the same instance.
	 */
	public static SerialPrinter getInstance(Context context) {
		if (mSelf == null) {
			mSelf = new SerialPrinter(context);
		}
		return mSelf;
	}
	
	/**
	 * @Title: SerialPrinter
	 * @Description: SerialPrinter的初始化
	 * @param context
	 */
	private SerialPrinter(Context context) {
		// The application context is kept so the long-lived singleton does not hold an Activity.
		if (context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		mContext = context; 
	}
	
	/**
	 * @Title: initDevice
	 * @Description: 初始化打印机
	 * @return 成功或失败
	 * @see cn.com.quadarix.printer.Printer#initDevice()
	 */
	@Override
	public boolean initDevice() {
		// This must run before any openDevice call, because those calls use mNativeCallC.
		mNativeCallC = new JniNativeCallC();
		return true;
	}

	/**
	 * @Title: findDevice
	 * @Description: 查找打印机设备
	 * @return
	 * @see cn.com.quadarix.printer.Printer#findDevice()
	 */
	@Override
	public boolean findDevice() {
		return false;
	}

	/**
	 * @Title: stopfindDevice
	 * @Description: 停止查找设备
	 * @return
	 * @see cn.com.quadarix.printer.Printer#stopfindDevice()
	 */
	@Override
	public boolean stopfindDevice() {
		return false;
	}

	/**
	 * @Title: addDevice
	 * @Description: 添加设备
	 * @param dev
	 * @see cn.com.quadarix.printer.Printer#addDevice(cn.com.quadarix.printer.DeviceInfo)
	 */
	@Override
	public void addDevice(DeviceInfo dev) {

	}

	/**
	 * @Title: getDevice
	 * @Description: 获取指定位置的设备
	 * @param position
	 * @return
	 * @see cn.com.quadarix.printer.Printer#getDevice(int)
	 */
	@Override
	public DeviceInfo getDevice(int position) {
		return null;
	}

	/**
	 * @Title: getDevices
	 * @Description: 获取多个设备列表
	 * @return
	 * @see cn.com.quadarix.printer.Printer#getDevices()
	 */
	@Override
	public List<DeviceInfo> getDevices() {
		return null;
	}

	/**
	 * void openDevice
	 * 打开指定的串口设备串口路径：/dev/ttyS3 ;波特率9600
	 */
	void openDevice()
	{
		// Write, read and IsConnect treat only a positive handle as an open port.
		mFD = mNativeCallC.SerialPortOpen(gSerialPath, gSerialBaudrate);
	}
	
	/**
	 * void openDevice
	 * 打开指定的串口设备 路径由用户自己配置，波特率也是由用户自己配置
	 * @param serialPath 串口路径
	 * @param serialBaudrate 波特率
	 */
	void openDevice(String serialPath, int serialBaudrate)
	{
		mFD = mNativeCallC.SerialPortOpen(serialPath, serialBaudrate);
	}
	
	/**
	 * @Title: openDevice
	 * @Description: 打开设备
	 * @param dev
	 * @see cn.com.quadarix.printer.Printer#openDevice(cn.com.quadarix.printer.DeviceInfo)
	 */
	@Override
	public void openDevice(DeviceInfo dev) {
		openDevice();
	}

	/**
	 * @Title: closeDevice
	 * @Description: 关闭串口设备
	 * @return
	 * @see cn.com.quadarix.printer.Printer#closeDevice()
	 */
	@Override
	public boolean closeDevice() {
		if(mFD>0)
			mNativeCallC.SerialPortClose(mFD);
		mFD = -1;
			
		return true;
	}

	/**
	 * @Title: writeDevice
	 * @Description: 发送命令
	 * @param data
	 * @param len
	 * @return
	 * @see cn.com.quadarix.printer.Printer#writeDevice(byte[], int)
	 */
	@Override
	public int writeDevice(byte[] data, int len) {
		// Returns -1 without writing when no port is open.
		if(mFD>0)
			return mNativeCallC.SerialPortWrite(mFD, data, len);
		else
			return -1;
	}
 
	/**
	 * @Title: readDevice
	 * @Description: 读取串口返回数据，直到读取超时或无数据
	 * @return 读取到的数据，串口未打开时为null
	 * @see cn.com.quadarix.printer.Printer#readDevice()
	 */
	@Override
	public byte[] readDevice(){
		int n = 0;
		int len = 1024;
		int i=0;
		byte[] buff = null;
		
		// A handle of zero or less counts as not open, and null is returned. An open port that
		// yields no data returns an empty array instead.
		if(mFD>0)
		{
			buff = new byte[len];
		
			List<Byte> byteList = new ArrayList<Byte>();
			while(true)
			{
				// The same buffer is reused on every pass, so only its first n bytes are copied
				// each time.
				// Each read waits up to gTimeOut for data, and the loop stops only when a read
				// returns zero or less. Bytes arriving in chunks of 1024, 1024 and 452 give a
				// 2500-byte result once the next read returns nothing.
				n = mNativeCallC.SerialPortRead(mFD, buff, len, gTimeOut);
				if(n<=0)
					break;
				
				for(i=0; i<n; i++)
				{
					byteList.add(buff[i]);
				}
			}
			
			// The collected bytes are copied into an array of exactly the received length.
			buff = new byte[byteList.size()];
			for(i=0; i<byteList.size(); i++)
			{
				buff[i]=byteList.get(i);
			}
		}
		return buff;
		
	}

	/**
	 * @Title: dinitDevice
	 * @Description: 销毁设备
	 * @return
	 * @see cn.com.quadarix.printer.Printer#dinitDevice()
	 */
	@Override
	public boolean dinitDevice() {
		return false;
	}

	/**
	 * @Title: getStatus
	 * @Description: 获取当前状态
	 * @return
	 * @see cn.com.quadarix.printer.Printer#getStatus()
	 */
	@Override
	public byte getStatus() {
		return 0;
	}

	/**
	 * @Title: setPrinterListener
	 * @Description: 打印发现设备监听器
	 * @param printerFind
	 * @see cn.com.quadarix.printer.Printer#setPrinterListener(cn.com.quadarix.printer.PrinterListener)
	 */
	@Override
	public void setPrinterListener(PrinterListener printerFind) {

	}

	/**
	 * @Title: setPrinterStatusListener
	 * @Description: 打印机状态监听器
	 * @param printerStatusListener
	 * @see cn.com.quadarix.printer.Printer#setPrinterStatusListener(cn.com.quadarix.printer.PrinterStatusListener)
	 */
	@Override
	public void setPrinterStatusListener(
			PrinterStatusListener printerStatusListener) {

	}

	/**
	 * @Title: IsConnect
	 * @Description: 打印机连接状态
	 * @return
	 * @see cn.com.quadarix.printer.Printer#IsConnect()
	 */
	@Override
	public boolean IsConnect() {
		//如果打开成功,返回true;
		return mFD > 0;
	}
}
