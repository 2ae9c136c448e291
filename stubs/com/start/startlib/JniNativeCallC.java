// Stand-in for com.start.startlib.JniNativeCallC, the serial port's JNI driver (a device). It works
// as a loopback plug: what is written to a handle is read back from it.
package com.start.startlib;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class JniNativeCallC {

	// 每个打开的句柄上等待读取的数据
	private static final Map<Integer, ByteArrayOutputStream> gPending = new HashMap<Integer, ByteArrayOutputStream>();

	private static int gNextFd = 1;

	/**
	 * Returns a positive handle; path and baudrate do not matter to a loopback plug.
	 */
	public int SerialPortOpen(String path, int baudrate) {
		synchronized (gPending) {
			gPending.put(gNextFd, new ByteArrayOutputStream());
			return gNextFd++;
		}
	}

	/**
	 * Returns the count written, or -1 for an unknown or closed handle.
	 */
	public int SerialPortWrite(int fd, byte[] data, int len) {
		synchronized (gPending) {
			ByteArrayOutputStream pending = gPending.get(fd);
			if (pending == null)
				return -1;
			pending.write(data, 0, len);
			return len;
		}
	}

	/**
	 * Returns up to len pending bytes at once, 0 when none are pending (the timeout is not
	 * waited), or -1 for an unknown or closed handle.
	 */
	public int SerialPortRead(int fd, byte[] buf, int len, int timeout) {
		synchronized (gPending) {
			ByteArrayOutputStream pending = gPending.get(fd);
			if (pending == null)
				return -1;
			byte[] all = pending.toByteArray();
			int n = Math.min(len, all.length);
			System.arraycopy(all, 0, buf, 0, n);
			pending.reset();
			pending.write(all, n, all.length - n);
			return n;
		}
	}

	/**
	 * Returns 0, or -1 for an unknown or closed handle.
	 */
	public int SerialPortClose(int fd) {
		synchronized (gPending) {
			return gPending.remove(fd) == null ? -1 : 0;
		}
	}
}
