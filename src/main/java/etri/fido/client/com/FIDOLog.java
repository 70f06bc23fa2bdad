/*
 * Writes prefixed log lines "[FIDOClient][SimpleName] message" only while printable is true, and
 * printable stays false until setLogable(true) is called.
 */
package etri.fido.client.com;

import com.vp.fido.util.Logger;

public class FIDOLog {
	public final static String LOGPREFIX = "[FIDOClient]";
	public static boolean printable = false;
	
	public static void p(Class<?> cz, String m)
	{
		// p logs at verbose level under the tag "etri", while i and d use the tag "vp".
		if(printable)
			Logger.v("etri", new StringBuilder(LOGPREFIX).append("[").append(cz.getSimpleName()).append("] ").append(m).toString());
	}
	public static void i(Class<?> cz, String m)
	{
		if(printable)
			Logger.i("vp", new StringBuilder(LOGPREFIX).append("[").append(cz.getSimpleName()).append("] ").append(m).toString());
	}
	public static void d(Class<?> cz, String m)
	{
		if(printable)
			Logger.d("vp", new StringBuilder(LOGPREFIX).append("[").append(cz.getSimpleName()).append("] ").append(m).toString());
	}
	
	public static void setLogable(boolean printable){
		FIDOLog.printable = printable;
	}
}
