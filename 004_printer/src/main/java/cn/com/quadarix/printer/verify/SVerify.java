/*
 * Fixes the order of a verification: build data, send it, read the reply, check it, with
 * subclasses supplying each step.
 */
package cn.com.quadarix.printer.verify;

public abstract class SVerify<T> {

	/**
	 * 返回：true -- 验证成功	false--验证失败
	 */
	public boolean verify(T dev) {
		boolean bRet = true;
		byte[] srcData = getSrcData();
		int sLength = sendData(dev, srcData);
		// Only a negative count counts as a failed send, so zero bytes written still goes on to
		// read and check.
		if(sLength < 0)
		{
			bRet = false;
		}
		else{
			byte[] recvData = readData(dev);
			bRet = checkData(recvData);
		}
		
		return bRet;
	}
	
	/**
	 * 发送数据
	 */
	protected abstract int sendData(T dev, byte[] sendData);
	
	/**
	 * 接收数据
	 */
	protected abstract byte[] readData(T dev);
	
	/**
	 * 检查数据
	 */
	protected abstract boolean checkData(byte[] recvData);
	
	/**
	 * 获取发送数据
	 */
	protected abstract byte[] getSrcData();
}
