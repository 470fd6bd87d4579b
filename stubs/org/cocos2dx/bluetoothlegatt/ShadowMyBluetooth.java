// Stand-in for the game's native library, which is not here: a Robolectric shadow of
// MyBluetooth's native methods that records and logs each call the game would receive.
package org.cocos2dx.bluetoothlegatt;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MyBluetooth.class)
public class ShadowMyBluetooth {
	public static final List<String> calls = new ArrayList<String>();

	private static void record(Object... args) {
		StringBuilder line = new StringBuilder();
		for (Object arg : args) {
			if (line.length() > 0)
				line.append(' ');
			line.append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : String.valueOf(arg));
		}
		calls.add(line.toString());
		Log.i("ShadowMyBluetooth", line.toString());
	}

	@Implementation
	protected static void readScanState(String name, String uuid, byte[] data, int rssi) {
		record("readScanState", name, uuid, data, rssi);
	}

	@Implementation
	protected static void readConnState(String name, String uuid, boolean conn) {
		record("readConnState", name, uuid, conn);
	}

	@Implementation
	protected static void readDataCallBack(String name, String uuid, byte[] value) {
		record("readDataCallBack", name, uuid, value);
	}

	@Implementation
	protected static void readBTONState(boolean bton) {
		record("readBTONState", bton);
	}
}
