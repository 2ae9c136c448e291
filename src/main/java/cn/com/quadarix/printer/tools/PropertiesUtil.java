/*
 * Reads printer settings from the asset named printerConfig, loading it once into a static
 * Properties that both getters share; each getter returns the raw string, or null when its key is
 * absent.
 */
package cn.com.quadarix.printer.tools;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
	private static Properties properties = null;
	private static String readBufferSizeKey = "printer.readcache.size";
	private static String readTimeoutKey = "printer.read.timeout";

	/**
	 * Synchronized so concurrent first calls load the asset only once; an IOException from opening
	 * or parsing reaches the caller.
	 */
	private synchronized static Properties loadProperties(Context context) throws IOException {
		if (properties == null) {
			Properties loaded = new Properties();
			try (InputStream inputStream = context.getAssets().open("printerConfig")) {
				loaded.load(inputStream);
			}
			// Cached only once loaded, so a failed load is tried again on the next call.
			properties = loaded;
		}
		return properties;
	}

	public static String getReadBufferSize(Context context) throws IOException {
		return loadProperties(context).getProperty(readBufferSizeKey);
	}

	public static String getReadTimeOut(Context context) throws IOException {
		return loadProperties(context).getProperty(readTimeoutKey);
	}
}
