/*
 * Bridges Android Bluetooth LE to native game code: results from scanning, connecting, incoming
 * data and adapter power changes are passed to native callbacks on the Cocos2dx GL thread. The
 * constructor binds BluetoothLeService, and the listeners installed in onServiceConnected drive
 * the rest. When services are discovered, the handler picks out the write and read
 * characteristics, and bonding is confirmed then or by a poll started in onResume. Only one
 * connection attempt runs at a time: other addresses wait in a queue, and a scan requested
 * meanwhile is deferred until the attempt ends. Outgoing data is queued by sendData and drained by
 * a handler loop that runs every 20 ms.
 */
package org.cocos2dx.bluetoothlegatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

@SuppressLint("NewApi")
public class MyBluetooth {
	/**
	 * Implemented natively; every call in this class is posted through
	 * Cocos2dxGLSurfaceView.queueEvent so that it runs on the GL thread.
	 */
	public static native void readScanState(String name, String uuid, byte[] data, int rssi);
	public static native void readConnState(String name, String uuid, boolean conn);
	public static native void readDataCallBack(String name, String uuid, byte[] value);
	public static native void readBTONState(boolean bton);
	
	private static final String TAG = MyBluetooth.class.getSimpleName();

	/**
	 * Standard UUID of the Client Characteristic Configuration descriptor (0x2902), which turns
	 * notifications on or off.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Compared case-insensitively against each discovered characteristic in MESSAGE_GET_SERVER.
	 */
	public final static String UUID_WRITE_KEY = "49535343-8841-43f4-a8d4-ecbe34729bb3";
	public final static String UUID_READ_KEY = "49535343-1e4d-4bd9-ba61-23c647249616";
	
	/**
	 * What codes handled by mHandler; MESSAGE_SET_POWER_ON carries its on/off choice in arg1.
	 */
	private final static int  MESSAGE_SEND_DATA 	= 1;
	private final static int  MESSAGE_POWER_ON 		= 2;
	private final static int  MESSAGE_POWER_OFF 	= 3;
	private final static int  MESSAGE_SET_POWER_ON 	= 4;
	private final static int  MESSAGE_GET_SERVER 	= 5;
	
	public Context mContext = null;
	public Context mActivity = null;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Records that a scan was requested, even while an actual scan is held back by a connection
	 * attempt.
	 */
	private boolean mScanning = false;
	/**
	 * True from ConnectBLE until the connect listener reports a result, and blocks both new
	 * attempts and scan starts.
	 */
	boolean isConnecting = false;
	/**
	 * Gates sendData: set when a connection is reported or a bonded device's read characteristic
	 * is ready, and cleared by ConnectBLE.
	 */
	boolean bleBeUsed = false;
	
	/**
	 * Set by the constructor, so the static entry points act on the most recently built instance.
	 */
	static MyBluetooth mMyBLE;

	/**
	 * FIFO of addresses waiting for the current attempt to finish; ConnectBLE adds each address at
	 * most once.
	 */
	List<String> mWaitingAddress = new ArrayList<String>();
	boolean btOn = false;
	private BluetoothLeService mBluetoothLeService;
    /**
     * Read characteristic from the latest discovery, kept so that the onResume poll can enable its
     * notifications.
     */
    private BluetoothGattCharacteristic mGattCharacteristic = null;
    /**
     * Non-null while a discovered device still awaits bonding; the onResume poll watches it and
     * clears it once bonded.
     */
    private BluetoothGatt gGatt = null;
	private Timer serverTimer = null; 
    private SharedPreferences msp = null;
	/**
	 * Built with the no-argument Handler, so messages run on the looper of the thread that
	 * constructed this object.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			  // Self-rescheduling pump: each tick sends at most one queued request and then posts
			  // itself again 20 ms later.
			  case MESSAGE_SEND_DATA: {
				  	sendDataTimer();
					sendEmptyMessageDelayed(MESSAGE_SEND_DATA, 20);
				}break;
			  case MESSAGE_SET_POWER_ON: {
				  // openBT sets arg1 to 1 to enable the adapter and to 0 to disable it.
				  if (msg.arg1 == 1) {
					  mMyBLE.mBluetoothAdapter.enable();
			      } else {
			    	    mMyBLE.mBluetoothAdapter.disable();
			      }
			}break;
			  // Runs one second after service discovery. It records the write characteristic on
			  // the device's record and enables notifications on the read side. A connection with
			  // fewer than two matches is dropped.
			  case MESSAGE_GET_SERVER: {
				  BluetoothGatt gatt  = (BluetoothGatt)msg.obj;
				  gGatt = gatt;
				  mGattCharacteristic = null;
				  BluetoothLeService.ConnectDevice device = mBluetoothLeService.findConnectedDevice(gatt.getDevice().getAddress());
				  // Counts matches of UUID_WRITE_KEY and UUID_READ_KEY; below two, the device is
				  // disconnected and scanning restarts.
				  int countOfWR = 0;
				  for ( BluetoothGattService gattService : gatt.getServices()) {
					  for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
						  //可以根据character.getProperties()返回的mask，判断特征的属性
						  String strUuid = gattCharacteristic.getUuid().toString();
						  Log.i(TAG, "uuid: " + strUuid);
						  Log.i(TAG, "THE PROPERTY: " + gattCharacteristic.getProperties());
						  if (strUuid.equalsIgnoreCase(UUID_WRITE_KEY)) {
							  //this is writeable characteristic
							  Log.i(TAG, "UUID_WRITE_KEY:  " + strUuid);
							  countOfWR++;
							  int charaProp = gattCharacteristic.getProperties();
							  // Write without response takes precedence when the property mask has
							  // both bits, and sendTimer later writes through this record.
							  if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
								  device.isNoResponse = true;
							   }
							  else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
								  device.isNoResponse = false;
							   }
							  device.mGatt = gatt;
							  device.mCharacteristic = gattCharacteristic;
							  gatt.readCharacteristic(gattCharacteristic);
						  }
						  else if (strUuid.equalsIgnoreCase("49535343-4c8a-39b3-2f49-511cff073b7e")) {
							  Log.i(TAG, "UUID_READ_KEY:  " + strUuid);
							  mBluetoothLeService.setCharacteristicNotification(gatt, gattCharacteristic, true);
						  }
						  else if (strUuid.equalsIgnoreCase(UUID_READ_KEY)) {
							  countOfWR++;
							  Log.i(TAG, "UUID_READ_KEY:  " + strUuid);
						      mGattCharacteristic = gattCharacteristic;
						    	  // Already bonded: gGatt is cleared so that onResume does not
						    	  // poll, and success is reported after one second through the
						    	  // shared connect listener, which also frees the slot for queued
						    	  // addresses.
						    	  if (checkPaired(gatt.getDevice())){
						 			  //已配对，打开通知功能
						    		  Log.i(TAG, "已配对，打开通知功能！");
						    		  gGatt = null;
						 			  mBluetoothLeService.setCharacteristicNotification(gatt, mGattCharacteristic, true);
						 			  Log.i(TAG, "返回连接成功！");
									  new Timer().schedule(new TimerTask() {
										  @Override
										  public void run() {
											  Log.i(TAG, "1秒后，打开通知功能！");
											  bleBeUsed = true;
						 			  		  Log.i(TAG, "返回连接成功！");
											  if (mBluetoothLeService.mOnConnectListener != null)
												  mBluetoothLeService.mOnConnectListener.onConnect(gatt, true);
										  }}, 1000);
						    	  }
						  }						  
					  }
				  }
				  if (countOfWR < 2)
				  {
					  disConnectBLE(gatt.getDevice().getAddress());
					  startScan();
				  }				  
			}break;
			// Both power messages forward the adapter state to native code on the GL thread.
			case MESSAGE_POWER_ON: {
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						readBTONState(true);
					}
				});
				
			}break;
			case MESSAGE_POWER_OFF: {
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						readBTONState(false);
					}
				});
			}break;
            default:
                break;
			}
		}
	};
	private ArrayList<BLEInfo> mScanDeviceList;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// If initialize fails, no listeners are installed, so no discovery, connect or data
			// events reach this class.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				return;
			}
			mBluetoothLeService.setOnGetServerListener(new BluetoothLeService.OnGetServerListener() {
				@Override
				public void onGetServer(final BluetoothGatt gatt) {
					// Waits one second on a Timer thread, then hands the GATT to mHandler so that
					// characteristic setup runs on the handler's thread.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							Message msg = mHandler.obtainMessage(MESSAGE_GET_SERVER);
							msg.obj = gatt;
							mHandler.sendMessage(msg);
						}}, 1000);
				}});
			mBluetoothLeService.setOnConnectListener(new BluetoothLeService.OnConnectListener() {
				@Override
				public void onConnect(BluetoothGatt gatt, final boolean connected) {
					final BluetoothDevice device = gatt.getDevice();
					if (mActivity != null) {
						Log.i(TAG," name" + device.getName());
						if (connected) {
							// Asks for a 128-byte MTU on each successful connection.
							mBluetoothLeService.setMTU(gatt, 128);
							Log.i(TAG, "connected uuid" + device.getAddress());
						}
						else
							Log.i(TAG, "disconnected uuid" + device.getAddress());
						bleBeUsed = connected;
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								readConnState(device.getName(), device.getAddress(), connected);
							}
						});
					}
					// Releases the connection slot and starts the next queued address, skipping
					// any that is already connected or connecting. If none starts, scanning that
					// was requested during the attempt starts now.
					isConnecting = false;
					while (!isConnecting && mWaitingAddress.size() > 0)
					{
						String strAddress = mWaitingAddress.get(0);
						mWaitingAddress.remove(0);
						 BluetoothLeService.ConnectDevice connectDevice = mBluetoothLeService.findConnectedDevice(strAddress);
				  		if (connectDevice == null){ 
							  ConnectBLE(strAddress);
				  		}
					}
					if (!isConnecting && mScanning) {
						scanLeDevice(true);
					}
				}});
			mBluetoothLeService.setOnDataAvailableListener(new BluetoothLeService.OnDataAvailableListener() {
				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					 
				}
				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
					final String name = gatt.getDevice().getName();
					final String uuid = gatt.getDevice().getAddress();
					final byte[] data = characteristic.getValue();
					char[] cData = new char[data.length];
					// Flags the sending address through AppActivity on every notification, even
					// when mActivity is null.
					AppActivity.setHaveConnected(uuid, true);
					for (int i=0; i<data.length; i++) {
						cData[i] = (char) data[i];
						Log.i("readDataFromBLE", "data:" + data[i] + " cData:" + cData[i]);
					}
					// Bytes 3 and 4 are logged only when the payload is longer than four bytes.
					if (cData.length > 4)
						Log.i(TAG,"接收到数据:" + cData[3] + "," + cData[4]);
					if (mActivity != null) {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								readDataCallBack(name, uuid, data);
							}
						});
					}
				}});
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Keeps the state receiver registered at most once; onDestroy unregisters it only when this
	 * flag is set.
	 */
	private boolean bRegist = false;
	private Timer checkPairedTimer = null;
	/**
	 * Ticks of the onResume bonding poll, reset whenever a new poll starts.
	 */
	private int checkPairedCount = 0;
	// Device scan callback.
	byte BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			if (mActivity != null) {
				Log.i(TAG, "name : " + device.getName());
				Log.i(TAG, "uuid : " + device.getAddress());
				// Unnamed devices are never reported. data may be null when the advertisement has
				// no 0xFF structure.
				if (device.getName() == null)
					return;

				final byte[] data = adv_report_parse((byte) 0xFF, scanRecord);
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						readScanState(device.getName(), device.getAddress(), data, rssi);
					}
				});
			}
		}
	};
	
	public ArrayList<SendRequest> mMsgArray  = null;
	
	public class BLEInfo {
		private String mName = null;
		private String mAddress = null;

		public BLEInfo(BluetoothDevice device) {
			mName = device.getName();
			mAddress = device.getAddress();
		}
	}

	/**
	 * Walks advertising data as [length][type][length-1 payload bytes] structures and returns a
	 * copy of the first payload of the given type, or null. Example: {02,01,06,03,FF,0A,0B} skips
	 * the type-01 structure (index becomes 3), matches FF there and returns {0A,0B}.
	 */
	private byte[] adv_report_parse(byte type, byte[] data) {
		int index = 0;
		int length = data.length;
		while (index + 1 < length) {
			byte len = data[index];
			// A zero length (padding) stops the walk. Lengths of 0x80 or more read as negative
			// bytes and stop it as well.
			if (len <= 0)
				break;
			// Stops when a structure would run past the end of the array.
			if (index + len >= length)
				break;

			if (data[index + 1] == type && len > 0) {
				byte[] out = new byte[len-1];
				for (int i = 0; i < len-1; i++) {
					out[i] = data[index + 2 + i];
				}
				return out;
			}

			index += len + 1;

		}
		return null;
	}

	/**
	 * Only adapter on/off changes are delivered to mGattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * The same context serves as both mContext and mActivity. Service listeners are installed
	 * later, when the asynchronous bind completes.
	 */
	public MyBluetooth(Context context) {
		mMyBLE = this;
		mContext = context;
		mActivity = context;
		msp = mActivity.getSharedPreferences("Datadefault", Context.MODE_PRIVATE);
		
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			// Without an adapter it returns before the queues exist, the send pump starts or the
			// service is bound.
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {		
			btOn = false;
			Log.i("蓝牙没有打开","请打开蓝牙");
			Toast.makeText(mActivity.getApplicationContext(),"Please turn on Bluetooth.",Toast.LENGTH_SHORT).show();
		}else{
			btOn = true;
		}
		mScanDeviceList = new ArrayList<BLEInfo>();
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SEND_DATA));
	    mMsgArray = new ArrayList<SendRequest>();
	    Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
	    mActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns the last constructed instance, or null before any exists.
	 */
	public static Object getMyBluetooth() {
		return mMyBLE;
	}

	/**
	 * Does nothing until an instance exists; the enable or disable call runs on that instance's
	 * handler thread.
	 */
	public static void openBT(boolean on){
		if(mMyBLE != null){
			Message msg = mMyBLE.mHandler.obtainMessage(MESSAGE_SET_POWER_ON);
			msg.arg1=0;
			if (on) msg.arg1 =1;
			mMyBLE.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * While a connection attempt is running, enabling only sets mScanning; the connect listener
	 * starts the deferred scan. Disabling always stops and clears the flag.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mScanning = true;
			if (!isConnecting)
				mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	/**
	 * offset counts bytes already taken from data; sendDataTimer takes everything left, so each
	 * request goes out in one write.
	 */
	private class SendRequest {
		public String address = null;
		public byte[] data = null;
		public int offset = 0;

		public SendRequest(byte[] data, String address) {
			this.data = data;
			this.address = address;
			this.offset = 0;
		}
	}
	
	/**
	 * Starting an attempt also stops scanning and clears mScanning, so only scans requested during
	 * the attempt resume afterwards.
	 */
	public void ConnectBLE(String address) {
		if (isConnecting)
		{
			if (!mWaitingAddress.contains(address))
				mWaitingAddress.add(address);
		}else{
			scanLeDevice(false);
			isConnecting = true;
			bleBeUsed = false;
			mBluetoothLeService.connect(address);
		}
	}
	
	boolean checkPaired(BluetoothDevice device) {
		boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
		Log.i(TAG, "蓝牙配对状态：" + paired);
		return paired;
	}

	public void disConnectBLE(String address){
		mBluetoothLeService.disconnect(address);
	}

	public int getLanguage() {
		// Reads from the "Datadefault" preferences and gives 0 when nothing is stored.
		return msp.getInt("languageuserdata", 0);
	}
	
	public void onDestroy() {
		if (bRegist)
			mContext.unregisterReceiver(mGattUpdateReceiver);
		// Unbinds the service that the constructor bound.
		mContext.unbindService(mServiceConnection);
	}

	public void onPause() {
		Log.i(TAG, "onPause");
		if (mBluetoothLeService != null)
			mBluetoothLeService.onPause();
	}
	
	public void onResume() {
		if (!bRegist) {
			mContext.registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter());
			bRegist = true;
		}
		Log.i(TAG, "onResume... gGatt=" + gGatt);

		// Cancels any earlier poll first so that only one timer watches gGatt.
		if (checkPairedTimer != null) {
			checkPairedTimer.cancel();
			checkPairedTimer = null;
		}
		// Polls once a second, starting after one second, for the device found in
		// MESSAGE_GET_SERVER to become bonded. If it is bonded and still connected,
		// notifications are enabled and the connection is reported. The counter is checked before
		// it is incremented, so the timeout branch first runs on about the twelfth tick. It then
		// disconnects the device and rescans.
		if (gGatt != null) {
			checkPairedCount = 0;
			checkPairedTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// With gGatt already null the task only increments the counter.
					if (gGatt != null) {
						String strAddress = gGatt.getDevice().getAddress();
						if (checkPaired(gGatt.getDevice())) {
							BluetoothLeService.ConnectDevice device = mBluetoothLeService.findConnectedDevice(strAddress);
							if (device != null) {
								if (device.connectState == BluetoothLeService.STATE_CONNECTED){
									mBluetoothLeService.setCharacteristicNotification(gGatt, mGattCharacteristic, true);
									if(mBluetoothLeService.mOnConnectListener != null) 
										mBluetoothLeService.mOnConnectListener.onConnect(gGatt, true);
								}
							}
							// Cleared whether or not the device was still connected, so a bonded
							// device is handled once.
							gGatt = null;
							checkPairedTimer.cancel();
							checkPairedTimer = null;
						}
						else if (checkPairedCount > 10){
							BluetoothLeService.ConnectDevice  connectDevice =  mBluetoothLeService.findConnectedDevice(strAddress);
							if (connectDevice != null)
								disConnectBLE(connectDevice.mAddress);
							startScan();
							checkPairedTimer.cancel();
							checkPairedTimer = null;
						}
					}
					checkPairedCount++;
				}
			};
			checkPairedTimer.schedule(task, 1000, 1000);
		}
		if (mBluetoothLeService != null)
			mBluetoothLeService.onResume();
	}
	
	// Queues data for sending while the connection is usable
	public boolean sendData(byte[] data, int len, String address)
	{
		if (bleBeUsed)
		{
			SendRequest request = new SendRequest(data, address);
			mMsgArray.add(request);
		}
		return bleBeUsed;
	}
	
	/**
	 * Takes the head request and copies its unsent bytes. It writes them if the address has a
	 * connected record with a write characteristic, otherwise they are dropped, since the request
	 * is removed once its offset reaches the end either way.
	 */
	void sendDataTimer() {
		if (mMsgArray.size() > 0) {
			SendRequest request = mMsgArray.get(0);
			byte[] data = request.data;
			String strAddress = request.address;
			int dataLen = data.length - request.offset;
			byte[] sendData = new byte[dataLen];
			System.arraycopy(data, request.offset, sendData, 0, dataLen);

			request.offset += dataLen;

			final BluetoothLeService.ConnectDevice device = mBluetoothLeService.findConnectedDevice(strAddress);
			if (device != null) {
				if (device.mCharacteristic != null) {
					device.mCharacteristic.setValue(sendData);
					Log.i(TAG, "发送数据长度: " + sendData.length);
					for (int i=0; i<sendData.length; i++)
						Log.i(TAG, "发送数据: " +  sendData[i]);
					sendTimer(device);
				}
			}
			if (request.offset >= data.length)
				mMsgArray.remove(0);
		}
	}

	void sendTimer(final BluetoothLeService.ConnectDevice device)
	{
		// Retries every second, with this call's data, until writeCharacteristic accepts it, with
		// no limit on attempts.
		final byte[] sendData = device.mCharacteristic.getValue();
		boolean value = device.mGatt.writeCharacteristic(device.mCharacteristic);
		Log.i(TAG, "发送数据: " + value);
		if (!value){
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					device.mCharacteristic.setValue(sendData);
					sendTimer(device);
				}}, 1000);
		}
	}
	
	public void setLanguage(int lan)	{
		SharedPreferences.Editor editor = msp.edit();
		editor.putInt("languageuserdata", lan);
		// commit writes synchronously; its result is ignored.
		editor.commit();
	}
	/**
	 * Clears the device list before requesting a scan, which is deferred if a connection attempt
	 * is running.
	 */
	public void startScan() {
		mScanDeviceList.clear();
		scanLeDevice(true);
	}

	public void stopScan() {
		scanLeDevice(false);
	}
	
    /**
     * On each adapter state change it clears the static instance's device list, updates btOn and,
     * when mActivity is set, reports the new state to native code.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				Log.d("BluetoothReceiver", "BluetoothReceiver enable " + mBluetoothAdapter.isEnabled());
				if(mBluetoothAdapter.isEnabled()){
					mMyBLE.mScanDeviceList.clear();
					btOn = true;
					if (mActivity == null) return;
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							readBTONState(true);
						}
					});
				}else {
					mMyBLE.mScanDeviceList.clear();
					btOn = false;
					if (mActivity == null) return;
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							readBTONState(false);
						}
					});
				}
			}
		}
	};
}
