/*
 * Runs MyBluetooth under Robolectric's shadowed adapter, devices and GATT, and checks what it
 * tells the game through ShadowMyBluetooth.calls. Each test launches the app afresh, which also
 * clears those calls. The helpers play the other side: connect accepts a connection and offers
 * services, scan feeds advertising records to every registered scan callback, and
 * changeAdapterState flips the adapter. pass gives real-time delays their turn before the test
 * looks.
 */
package org.cocos2dx.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppActivityLaunch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework, so the Bluetooth classes here are shadows the tests
 * can steer.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBluetoothTest {
	private static final String ADDRESS = "11:22:33:44:55:66";
	private static final String OTHER = "AA:BB:CC:DD:EE:FF";
	private static final String THIRD = "01:02:03:04:05:06";

	private final Application application = RuntimeEnvironment.getApplication();
	private ActivityController<AppActivity> controller;
	private MyBluetooth ble;
	private BluetoothAdapter adapter;
	private BluetoothGattCharacteristic write;
	private BluetoothGattCharacteristic read;

	@Before
	public void setUp() {
		controller = AppActivityLaunch.launch();
		// This is the instance AppActivity made in onCreate, as the first test checks through
		// ble.mActivity.
		ble = (MyBluetooth) MyBluetooth.getMyBluetooth();
		adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The UUIDs come from MyBluetooth's own constants, so the code recognises these as its
		// write and notify characteristics.
		write = new BluetoothGattCharacteristic(UUID.fromString(MyBluetooth.UUID_WRITE_KEY),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		read = new BluetoothGattCharacteristic(UUID.fromString(MyBluetooth.UUID_READ_KEY),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// Connecting writes ENABLE_NOTIFICATION_VALUE to this descriptor, so the tests read it
		// back to see whether notification was turned on.
		read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(MyBluetooth.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
	}

	/** Lets the code's one-second Timers run in real time, then runs what they queued. */
	private static void pass(long millis) throws InterruptedException {
		Thread.sleep(millis);
		// Advancing the looper clock by the same span also runs main-thread posts that fall due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/** The game asks for a connection; the device accepts it and offers the given characteristics. */
	private BluetoothGatt connect(BluetoothDevice device, BluetoothGattCharacteristic... offered) throws InterruptedException {
		ble.ConnectBLE(device.getAddress());
		// The first GATT on the device is the one ConnectBLE just opened.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic characteristic : offered) {
			service.addCharacteristic(characteristic);
			// Without this, enabling notification on the characteristic would fail on the shadow.
			shadowOf(gatt).allowCharacteristicNotification(characteristic);
		}
		shadowOf(gatt).addDiscoverableService(service);
		// This fires the connected state change, which starts discovery of the service added
		// above.
		shadowOf(gatt).notifyConnection(device.getAddress());
		pass(1500);
		// A second wait gives time to work scheduled while the first wait's tasks ran.
		pass(1500);
		return gatt;
	}

	/**
	 * Each record is one AD structure of length, type and data. For example, 3, 0xFF, 16, 32 has
	 * type 0xFF and data [16, 32]. The ints are cast so 0xFF fits as a byte. The closing idle runs
	 * the game calls the callback posted.
	 */
	private void scan(BluetoothDevice device, int rssi, int... record) {
		byte[] bytes = new byte[record.length];
		for (int i = 0; i < record.length; i++)
			bytes[i] = (byte) record[i];
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(device, rssi, bytes);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void changeAdapterState(boolean on) {
		MyBluetooth.openBT(on);
		// Idling before the broadcast lets openBT's posted work finish first.
		shadowOf(Looper.getMainLooper()).idle();
		application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchCreatesMyBluetoothAndBindsTheService() {
		assertSame(controller.get(), ble.mActivity);
		assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
		assertTrue(AppActivityLaunch.service.mOnConnectListener != null);
		// Launch finds the adapter off, so the prompt appears.
		assertEquals("Please turn on Bluetooth.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openBTSwitchesTheAdapterAndTheGameHearsOfIt() {
		changeAdapterState(true);
		assertTrue(adapter.isEnabled());
		changeAdapterState(false);
		assertFalse(adapter.isEnabled());
		// Each switch reaches the game once, in order.
		assertEquals(Arrays.asList("readBTONState true", "readBTONState false"), ShadowMyBluetooth.calls);
	}

	@Test
	public void scanReportsNamedDevicesUntilStopped() {
		ble.startScan();
		scan(device(ADDRESS, "Scale", BluetoothDevice.BOND_NONE), -60, 3, 0xFF, 16, 32);
		// The flags structure 2, 0x01, 0x06 is skipped, and the following 2, 0xFF, 7 gives data
		// [7].
		scan(device(OTHER, "Band", BluetoothDevice.BOND_NONE), -70, 2, 0x01, 0x06, 2, 0xFF, 7);
		// A device with no name is never reported, as the expected list shows.
		scan(device(THIRD, null, BluetoothDevice.BOND_NONE), -80, 2, 0xFF, 1);
		assertEquals(Arrays.asList("readScanState Scale " + ADDRESS + " [16, 32] -60",
				"readScanState Band " + OTHER + " [7] -70"), ShadowMyBluetooth.calls);
		ble.stopScan();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void advertisingRecordsAreWalkedToTheManufacturerData() {
		ble.startScan();
		BluetoothDevice device = device(ADDRESS, "Scale", BluetoothDevice.BOND_NONE);
		scan(device, -1, 2, 0x01, 0x06);
		scan(device, -2, 2, 0x01, 0x06, 1, 0xFF);
		scan(device, -3, 2, 0x01, 0x06, 0, 3, 0xFF, 1, 2);
		scan(device, -4, 4, 0xFF, 1, 2);
		// The cases are: no 0xFF structure gives null (-1); a length-1 0xFF structure gives empty
		// data (-2); a zero length byte ends the walk before the 0xFF structure (-3); and length 4
		// claiming three data bytes when only two follow gives null (-4).
		assertEquals(Arrays.asList("readScanState Scale " + ADDRESS + " null -1",
				"readScanState Scale " + ADDRESS + " [] -2",
				"readScanState Scale " + ADDRESS + " null -3",
				"readScanState Scale " + ADDRESS + " null -4"), ShadowMyBluetooth.calls);
	}

	@Test
	public void connectEnablesNotificationAndReportsTheDevice() throws InterruptedException {
		connect(device(ADDRESS, "Scale", BluetoothDevice.BOND_BONDED), write, read);
		assertEquals(Arrays.asList("readConnState Scale " + ADDRESS + " true"), ShadowMyBluetooth.calls);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, read.getDescriptors().get(0).getValue());
		// The service lists the connected device once notification is on.
		assertEquals(1, AppActivityLaunch.service.mHaveConnectDevices.size());
	}

	@Test
	public void sendDataWritesOnlyOnceConnected() throws InterruptedException {
		byte[] data = {1, 2, 3};
		assertFalse(ble.sendData(data, data.length, ADDRESS));
		BluetoothGatt gatt = connect(device(ADDRESS, "Scale", BluetoothDevice.BOND_BONDED), write, read);
		// Connecting has written the notification descriptor, which is the last write before any
		// sendData.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		// A busy write still returns true: the data is kept and retried later rather than dropped.
		assertTrue(ble.sendData(new byte[] {9}, 1, ADDRESS));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
		assertTrue(ble.sendData(data, data.length, ADDRESS));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// 20 ms is too short for the retry, so the later successful write is the latest.
		assertArrayEquals(data, shadowOf(gatt).getLatestWrittenBytes());
		pass(1500);
		// After the longer wait the busy data {9} has been rewritten.
		assertArrayEquals(new byte[] {9}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void notificationReachesTheGameAndIsRemembered() throws InterruptedException {
		BluetoothGatt gatt = connect(device(ADDRESS, "Scale", BluetoothDevice.BOND_BONDED), write, read);
		read.setValue(new byte[] {5, 6});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1, because index 0 is the connect report.
		assertEquals("readDataCallBack Scale " + ADDRESS + " [5, 6]", ShadowMyBluetooth.calls.get(1));
		// Data arriving from the device marks its address as having connected.
		assertTrue(application.getSharedPreferences("Datadefault", Context.MODE_PRIVATE).getBoolean(ADDRESS, false));
	}

	@Test
	public void disconnectReportsAndClosesTheDeviceAlone() throws InterruptedException {
		BluetoothGatt other = connect(device(OTHER, "Band", BluetoothDevice.BOND_BONDED), write, read);
		BluetoothGatt gatt = connect(device(ADDRESS, "Scale", BluetoothDevice.BOND_BONDED), write, read);
		ble.disConnectBLE(ADDRESS);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 2 follows the two connect reports.
		assertEquals("readConnState Scale " + ADDRESS + " false", ShadowMyBluetooth.calls.get(2));
		assertFalse(shadowOf(gatt).isConnected());
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(ble.sendData(new byte[] {1}, 1, ADDRESS));
		assertFalse(shadowOf(other).isClosed());
		// Only the named address is closed; the other keeps its GATT in the service.
		assertSame(other, AppActivityLaunch.service.findConnectedDevice(OTHER).mGatt);
	}

	@Test
	public void languageIsStoredForLaterRuns() {
		assertEquals(0, ble.getLanguage());
		ble.setLanguage(2);
		assertEquals(2, ble.getLanguage());
		// A new instance reads the language back, so it persists beyond the object.
		assertEquals(2, new MyBluetooth(controller.get()).getLanguage());
	}

	@Test
	public void connectionsWaitTheirTurnOncePerAddress() throws InterruptedException {
		connect(device(THIRD, "Watch", BluetoothDevice.BOND_BONDED), write, read);
		BluetoothDevice first = device(ADDRESS, "Scale", BluetoothDevice.BOND_BONDED);
		BluetoothDevice second = device(OTHER, "Band", BluetoothDevice.BOND_BONDED);
		ble.ConnectBLE(ADDRESS);
		// Asking again for an address whose attempt is under way opens no second GATT.
		AppActivityLaunch.service.connect(ADDRESS);
		assertEquals(1, shadowOf(first).getBluetoothGatts().size());
		// THIRD is already connected, and OTHER is asked for twice while ADDRESS is pending, so
		// nothing opens for them yet.
		ble.ConnectBLE(THIRD);
		ble.ConnectBLE(OTHER);
		ble.ConnectBLE(OTHER);
		assertTrue(shadowOf(second).getBluetoothGatts().isEmpty());
		failAttempt(first);
		// A failed attempt closes its GATT and lets the next queued address start.
		assertTrue(shadowOf(shadowOf(first).getBluetoothGatts().get(0)).isClosed());
		assertEquals(1, shadowOf(second).getBluetoothGatts().size());
		failAttempt(second);
		// The duplicate OTHER request left nothing further queued, so the count stays at one GATT.
		assertEquals(1, shadowOf(second).getBluetoothGatts().size());
		// Only THIRD counts as connected after both failures.
		assertEquals(1, AppActivityLaunch.service.mHaveConnectDevices.size());
	}

	private static void failAttempt(BluetoothDevice device) {
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// A non-zero status together with disconnected state is how a failed attempt arrives.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
	}

	@Test
	public void deviceWithoutTheReadCharacteristicIsDroppedAndScanningRestarts() throws InterruptedException {
		BluetoothGatt gatt = connect(device(ADDRESS, "Scale", BluetoothDevice.BOND_BONDED), write);
		// Lacking the notify characteristic, the device is reported as not connected and dropped.
		assertEquals(Arrays.asList("readConnState Scale " + ADDRESS + " false"), ShadowMyBluetooth.calls);
		assertFalse(shadowOf(gatt).isConnected());
		// Scanning restarts with a single callback.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void unbondedDeviceIsReportedOnceBondedAfterResume() throws InterruptedException {
		BluetoothDevice device = device(ADDRESS, "Scale", BluetoothDevice.BOND_NONE);
		connect(device, write, read);
		assertTrue(ShadowMyBluetooth.calls.isEmpty());
		// An unbonded device is neither reported nor has notification enabled.
		assertNull(read.getDescriptors().get(0).getValue());
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// Resuming after bonding takes the connection up again, and the wait lets the delayed
		// setup run.
		controller.pause().resume();
		pass(1500);
		assertEquals(Arrays.asList("readConnState Scale " + ADDRESS + " true"), ShadowMyBluetooth.calls);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, read.getDescriptors().get(0).getValue());
	}
}
