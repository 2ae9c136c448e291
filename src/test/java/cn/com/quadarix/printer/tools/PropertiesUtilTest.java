/*
 * Checks that PropertiesUtil returns both printerConfig values as strings, which UsbPrinterUtil
 * trims and parses into the read buffer size and read timeout.
 */
package cn.com.quadarix.printer.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertiesUtilTest {

    @Test
    public void readsBothValuesFromPrinterConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("8192", PropertiesUtil.getReadBufferSize(context));
        assertEquals("3000", PropertiesUtil.getReadTimeOut(context));
    }
}
