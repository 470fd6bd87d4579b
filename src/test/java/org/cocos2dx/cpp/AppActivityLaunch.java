/*
 * Prepares each run. It clears the recorded game calls and creates BluetoothLeService. It then
 * registers the service's binder so that binding to that component is answered with this instance.
 * Finally it builds AppActivity through create, start and resume and drains the main looper. The
 * binder is registered before the activity is built because the tests expect a bound connection
 * right after launch.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.bluetoothlegatt.BluetoothLeService;
import org.cocos2dx.bluetoothlegatt.ShadowMyBluetooth;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part, binding the real BluetoothLeService as Android does for the
 * declared service, and launches AppActivity. The tests launch the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityLaunch {
	/**
	 * Static, so tests can inspect the service's connection state and call it directly.
	 */
	public static BluetoothLeService service;

	public static ActivityController<AppActivity> launch() {
		// The list is static and outlives each test, so stale calls would break exact comparisons.
		ShadowMyBluetooth.calls.clear();
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(application, BluetoothLeService.class);
		service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothLeService.class), service.onBind(intent));
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Draining the looper delivers the service connection and any work posted during startup.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() {
		launch();
		// Prints what launching alone produced, such as the Bluetooth prompt and any game calls.
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("Calls to the game: " + ShadowMyBluetooth.calls);
	}
}
