/*
 * Forwards tagged info and error messages straight to Android's Log.
 */
package blocks.gphone.debug;

import android.util.Log;

public class D {

	public static void i(String tag, String text) {
		Log.i(tag, text);
	}

	public static void e(String tag, String text) {
		Log.e(tag, text);
	}
}
