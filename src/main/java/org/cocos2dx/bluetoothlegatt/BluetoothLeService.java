/*
 * An Android bound service that keeps BLE GATT connections to several devices at once, each
 * tracked as a ConnectDevice entry keyed by MAC address in one shared list. A client binds, gets
 * the instance through LocalBinder and must call initialize() before connect(), which reuses a
 * live entry or opens a new GATT link. The GATT callback then starts service discovery, marks the
 * entry connected once services arrive, and forwards discovery, read and notification events to
 * three optional listeners. A disconnect event tells the connect listener and closes that
 * address's entry, and unbinding closes every entry.
 */
package org.cocos2dx.bluetoothlegatt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public static final String UUID_READ_KEY = "49535343-1e4d-4bd9-ba61-23c647249616";
	public static final String UUID_WRITE_KEY = "49535343-8841-43f4-a8d4-ecbe34729bb3";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Copy-on-write, so the for-each loops here iterate a snapshot and do not throw when the GATT
	 * callback thread adds or removes entries meanwhile; removals during a loop are not seen by
	 * that loop.
	 */
	public CopyOnWriteArrayList<ConnectDevice> mHaveConnectDevices = new CopyOnWriteArrayList<ConnectDevice>();

	/**
	 * Every new ConnectDevice starts as STATE_DISCONNECTED, and findConnectedDevice skips entries
	 * in this state, so such entries are invisible to lookups.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	private OnDataAvailableListener mOnDataAvailableListener = null;
	public OnConnectListener mOnConnectListener = null;
	private OnGetServerListener mOnGetServerListener = null;

	/**
	 * The standard Client Characteristic Configuration descriptor UUID;
	 * setCharacteristicNotification writes every descriptor rather than looking this one up.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery is started before the bookkeeping below, so it runs even when the method
			// returns early for a known gatt.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				gatt.discoverServices();


				//如果存在这个mac地址则取出来进行处理
				ConnectDevice cDev = findConnectedDevice(gatt.getDevice().getAddress());
				if (cDev == null) {
					//如果还没有这个的话直接加新的进入
					cDev = new ConnectDevice(gatt);
					//下面是如果这个设备之前已经存在而且指向的gatt信息是一致的话就直接返回
				} else if (cDev.mGatt == gatt) {
					Log.i(TAG, "same GATT server.");
					return;
				} else {
					// An older link for this address exists, so it is closed and removed first to
					// keep one live entry per address.
					Log.i(TAG, "defirent GATT server.");
					//关闭掉当前地址的旧连接
					closeDevice(gatt.getDevice().getAddress());
					cDev = new ConnectDevice(gatt);
				}
				cDev.connectState = STATE_CONNECTED;
				mHaveConnectDevices.add(cDev);

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// The listener is told before the entry is closed, so it still gets a gatt that
				// has not been closed yet.
				if (mOnConnectListener != null) {
					mOnConnectListener.onConnect(gatt, false);
				}

				closeDevice(gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			
			Log.w(TAG, "onServicesDiscovered received: " + status);
			// Only a successful discovery updates the list; this is where an entry created by
			// connect() moves from CONNECTING to CONNECTED, and any other gatt for the address is
			// closed and replaced.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				//如果获取到的service为空直接返回吧
				if (gatt.getServices() == null) {
					return;
				}
				//获取连接对设备的地址
				ConnectDevice cDev = findConnectedDevice(gatt.getDevice().getAddress());
				if (cDev != null) {
					//gatt就是指向这个地址连接成功生成后的实例化对象
					if (cDev.mGatt == gatt) {
						cDev.connectState = STATE_CONNECTED;
						Log.i(TAG, "same");
					} else {
						Log.i(TAG, "difrent");
						closeDevice(gatt.getDevice().getAddress());
						cDev = new ConnectDevice(gatt);
						cDev.connectState = STATE_CONNECTED;
						mHaveConnectDevices.add(cDev);
					}
				} else {
					cDev = new ConnectDevice(gatt);
					cDev.connectState = STATE_CONNECTED;
					mHaveConnectDevices.add(cDev);
				}
				if (mOnGetServerListener != null) {
					mOnGetServerListener.onGetServer(gatt);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.w(TAG, "onCharacteristicRead");
			// Failed reads are dropped silently, while change notifications below are always
			// forwarded.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				
				if (mOnDataAvailableListener != null) {	
					mOnDataAvailableListener.onCharacteristicRead(gatt,
							characteristic, status);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.w(TAG, "onCharacteristicChanged");
			if (mOnDataAvailableListener != null) {	
				mOnDataAvailableListener.onCharacteristicChanged(gatt,characteristic);
			}
		}
	};

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Gives in-process clients the service object; getService is package-private, so only callers
	 * in this package can reach it.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Returns the first entry, connected or still connecting, whose address matches strMac. A null
	 * or empty strMac skips the address check, so it returns the first such entry of any address.
	 */
	public ConnectDevice findConnectedDevice(String strMac) {
		//mHaveConnectDevices 是已经生成连接的设备数据将内容进行输出
		for (ConnectDevice cDev : mHaveConnectDevices) {
			//判断连接MAC地址是否同样或者对应的连接时否建立连接成功
			if(strMac != null && strMac.length() != 0 )
			{
				// compareTo is an exact, case-sensitive match, so "aa:bb:..." does not find an
				// entry stored as "AA:BB:...".
				if(cDev.mAddress.compareTo(strMac) != 0 )
				{
					continue;
				}
			}
			//此为MAC地址相同而且连接状态为已建立连接或正在连接状态
			if (cDev.connectState != STATE_DISCONNECTED) {
				return cDev;
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes every GATT link and empties the list, so no connection outlives the
		// last client.
		closeAll();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		//如果ble管理器是空就去建立一个
		if (mBluetoothManager == null) {
			//获取系统的蓝牙服务
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		//获取蓝牙适配器
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Service has no such lifecycle callbacks, so these run only when a caller invokes them; they
	 * do nothing beyond logging.
	 */
	public void onResume() {
		Log.i(TAG, "onResume");
	}
	public void onPause() {
	}

	/**
	 * mtu is the wanted payload size; 3 bytes of ATT header are added, e.g. 244 becomes
	 * requestMtu(247). Values of 20 or less, the default payload, return false without a request,
	 * as does any device below Lollipop where requestMtu is absent. True only means the request
	 * was sent.
	 */
	public boolean setMTU(BluetoothGatt gatt,final int mtu)
	{
		Log.d("BLE", "setMTU "+mtu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(mtu > 20)
			{
				boolean ret = gatt.requestMtu(mtu+3);
				Log.d("BLE", "requestMTU "+mtu+" ret="+ret);
				return ret;
			}
			return false;
		}else{
			return false;
		}
	}

	public void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,boolean enabled) {

		// Needs initialize() to have succeeded; otherwise nothing is subscribed.
		if (mBluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		boolean isenable = gatt.setCharacteristicNotification(characteristic,enabled);
		Log.i(TAG, "设置接收的服务uuid......["+isenable+"]" + characteristic.getUuid().toString());
		// Runs only when the local subscription succeeded. It writes ENABLE_NOTIFICATION_VALUE, or
		// DISABLE_NOTIFICATION_VALUE when enabled is false, to every descriptor of the characteristic.
		if(isenable) {
			List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
			if(descriptors != null) {
				if (descriptors.size() > 0) {
					for (BluetoothGattDescriptor descriptor : descriptors) {
						descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
				}
			}
		}
	}

	/**
	 * One GATT link per entry; its public fields are read and changed directly by the service and
	 * cleared when the link is closed.
	 */
	public static class ConnectDevice {
		public String mName = null;
		public String mAddress = null;
		public BluetoothGatt mGatt = null;
		public BluetoothGattCharacteristic mCharacteristic = null;
		public boolean isNoResponse = false;
		public int connectState = STATE_DISCONNECTED;
		
		/**
		 * Used by connect(), which fills the fields itself before connectGatt returns the gatt.
		 */
		public ConnectDevice() {

		}

		public ConnectDevice(BluetoothGatt gatt) {
			mGatt = gatt;
			mName = mGatt.getDevice().getName();
			mAddress = mGatt.getDevice().getAddress();
		}
	}

	public void disconnect(String strAddress) {
		for (ConnectDevice cDev : mHaveConnectDevices) {
			// Entries are matched by exact address; the first match with a gatt is disconnected
			// and the loop stops, while a match without one is logged and the search goes on.
			if (cDev.mAddress.compareTo(strAddress) != 0) {

				continue;
			}

			if (cDev.mGatt != null) {
				cDev.mGatt.disconnect();
				break;
			}
			Log.e("disconnect err", "cDev.mGatt == null");
		}
		// The disconnected callback then tells the listener and closes this device alone.
	}

	public void closeDevice(String strAddress) {
		// Closes the entry for this address that is connected or still connecting.
		ConnectDevice cDev = findConnectedDevice(strAddress);
		// Entries already in STATE_DISCONNECTED are not found, so they are neither closed nor
		// removed.
		if (cDev != null) {
			if (cDev.mGatt != null) {
				//关闭并且释放对资源的调用
				cDev.mName = null;
				// The fields are cleared before removal, so any caller still holding this object
				// sees it as released.
				cDev.mAddress = null;
				cDev.mGatt.close();
				cDev.mGatt = null;
				cDev.mCharacteristic = null;
			}
			// ConnectDevice does not override equals, so this removes this exact object; it is
			// removed even when it had no gatt.
			mHaveConnectDevices.remove(cDev);
		}
	}

	public void closeAll() {
		// Each gatt is closed directly without a disconnect call, so no disconnected callback is
		// expected, and the list is emptied afterwards.
		for (ConnectDevice cDev : mHaveConnectDevices) {
			if (cDev.mGatt != null) {
				//关闭并且释放对资源的调用
				cDev.mName = null;
				cDev.mAddress = null;
				cDev.mGatt.close();
				cDev.mGatt = null;
				cDev.mCharacteristic = null;
			}
		}
		mHaveConnectDevices.clear();
	}

	@SuppressWarnings("deprecation")
	public boolean connect(final String strAddress) {
		if (mBluetoothAdapter == null || strAddress == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		ConnectDevice cDev = findConnectedDevice(strAddress);
		// A live entry with a gatt is reused: if already connected, only the listener is told,
		// with true; if still connecting, connect() is retried on the same gatt.
		if (cDev != null && cDev.mGatt != null) {
			if(cDev.connectState == STATE_CONNECTED){
				if (mOnConnectListener != null){
					mOnConnectListener.onConnect(cDev.mGatt, true);
				}
			}else {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
				cDev.connectState = STATE_CONNECTING;
				cDev.mGatt.connect();
			}
			return true;
		}
		//通过MAC地址获取设备对象抽象
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(strAddress);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
		//connectGatt这个方法就是直接建立ble和手机之间的连接
		Log.i(TAG,"开始连接");
		// The else branch is reached for a found entry whose gatt is null; it gets a new gatt
		// while keeping its place in the list.
		if (cDev == null) {
			cDev = new ConnectDevice();
			cDev.mName = device.getName();
			cDev.mAddress = strAddress;
			//建立连接获取gatt
			cDev.mGatt = device.connectGatt(this, false, mGattCallback);
			cDev.connectState = STATE_CONNECTING;
			mHaveConnectDevices.add(cDev);
		} else {
			cDev.mGatt = device.connectGatt(this, false, mGattCallback);
			cDev.connectState = STATE_CONNECTING;
		}
		
		return true;
	}

	public void setNotificationForCharacteristic(BluetoothGatt gatt,
			BluetoothGattCharacteristic charac, boolean enabled) {
	}


	// OnListener 
	public interface OnDataAvailableListener {
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status);

		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic);
	}

	public void setOnDataAvailableListener(
			OnDataAvailableListener onDataAvailableListener) {
		this.mOnDataAvailableListener = onDataAvailableListener;
	}

	// ConnectListener
	public interface OnConnectListener {
		public void onConnect(BluetoothGatt gatt, boolean connected);
	}

	public void setOnConnectListener(OnConnectListener onConnectListener) {
		this.mOnConnectListener = onConnectListener;
	}

	/**
	 * Called after each successful discovery whose service list is non-null, once the entry is
	 * marked connected.
	 */
	public interface OnGetServerListener {
		public void onGetServer(BluetoothGatt gatt);
	}

	public void setOnGetServerListener(OnGetServerListener onGetServerListener) {
		this.mOnGetServerListener = onGetServerListener;
	}
}
