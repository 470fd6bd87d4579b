/*
 * Hosts the game and gives it one MyBluetooth per activity creation, forwarding resume, pause and
 * destroy to it. The static mActivity lets the static setHaveConnected reach the private
 * "Datadefault" preferences without holding an instance.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Bundle;

import org.cocos2dx.bluetoothlegatt.MyBluetooth;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	private static AppActivity mActivity = null;
	private MyBluetooth mBluetooth = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mBluetooth = new MyBluetooth(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBluetooth.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBluetooth.onPause();
	}

	@Override
	protected void onDestroy() {
		// The Bluetooth helper is torn down first, while the activity is still whole.
		mBluetooth.onDestroy();
		super.onDestroy();
	}

	/**
	 * Remembers, under the device's address, whether it has connected.
	 */
	public static void setHaveConnected(String uuid, boolean have) {
		// This needs onCreate to have run, or mActivity is null. commit writes synchronously, so
		// the flag can be read back at once.
		mActivity.getSharedPreferences("Datadefault", Context.MODE_PRIVATE).edit().putBoolean(uuid, have).commit();
	}
}
