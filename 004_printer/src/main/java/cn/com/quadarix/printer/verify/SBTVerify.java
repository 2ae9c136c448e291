/*
 * Checks a printer by a time-based challenge and reply. getSrcData sends a fixed header followed
 * by the current time as century, year, month, day and hour. It also stores the expected reply
 * key, built from the same time in the order hour, day, month, year, century. sendData writes the
 * bytes, readData polls for an answer, and checkData compares the answer with the stored key byte
 * for byte. getSrcData must run before checkData, because it sets Verify_key; SVerify.verify calls
 * them in that order.
 */
package cn.com.quadarix.printer.verify;

import android.util.Log;

import cn.com.quadarix.printer.PrinterDev;

import java.util.Date;

public class SBTVerify extends SVerify<PrinterDev> {

	private static final String TAG = SBTVerify.class.getSimpleName();
	private static final byte[] SEND_DATA = {0x1B, 0x7C, 0x00, 0x07, 0x00, (byte)0xFF, 0x00, 0x7F};
    private byte[] Verify_key;

	@Override
	protected int sendData(PrinterDev dev, byte[] sendData) {
		int wLength = 0;
		wLength = dev.writeDevice(sendData, sendData.length);
		Log.d(TAG, "wLength = " + wLength);
		return wLength;
	}
	
	@Override
	protected byte[] readData(PrinterDev dev) {
		byte[] recvData = null;
		// Tries at most five reads and sleeps 200 ms after each empty one, so it waits about one
		// second before giving up with null.
		for(int i = 0; i < 5; i++)
		{
			recvData = dev.readDevice();
			if(recvData != null)
			{
				break;
			}
			else
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return recvData;
	}

	@Override
	protected boolean checkData(byte[] recvData) {
		// A null reply, or one whose length differs from the key, fails at once.
		if(recvData != null && (Verify_key.length == recvData.length))
		{
			int length = Verify_key.length;
			for(int i = 0; i < length; i++)
			{
				if(Verify_key[i] != recvData[i])
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	@Override
	protected byte[] getSrcData() {

        Date date = new Date();
        //获取时分日月年
        String keyDate = String.format("%tH%td%tm%ty%tC", date, date, date, date, date);
        // The ten hour-first digits are parsed as a long; for example 1405032420 becomes hex
        // 53bf17e4 and so the key bytes 0x53, 0xBF, 0x17, 0xE4.
        long ikeyDate = Long.parseLong(keyDate);
        String keyHexDate = String.format("%x", ikeyDate);
        // The count rounds down, so a hex string of odd length loses its last digit.
        int count = keyHexDate.length()/2;
        Verify_key = new byte[count];
        for(int i = 0; i < count; i++)
        {
            Verify_key[i] = (byte)Integer.valueOf(keyHexDate.substring(i*2, (i+1)*2).replace("\r\n\t", ""), 16).intValue();
        }
        //返回值
        String strDate = String.format("%tC%ty%tm%td%tH", date, date, date, date, date);
        int iDate = Integer.parseInt(strDate);
		String hexDate = String.format("%x", iDate);
		count  = hexDate.length()/2;
		byte[] time_data = new byte[count];
		for(int i = 0; i < count; i++)
		{
			time_data[i] = (byte)Integer.valueOf(hexDate.substring(i*2, (i+1)*2).replace("\r\n\r", ""), 16).intValue();
		}
		// The command is the eight header bytes followed by the time bytes.
		byte[] srcData = new byte[SEND_DATA.length+time_data.length];
		for(int i = 0; i < SEND_DATA.length; i++)
		{
			srcData[i] = SEND_DATA[i];
		}
		for(int j = 0; j < time_data.length; j++)
		{
			srcData[j+SEND_DATA.length] = time_data[j];
		}
		return srcData;
	}

}
