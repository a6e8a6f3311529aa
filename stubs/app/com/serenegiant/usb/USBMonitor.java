// Stand-in for the UVCCamera library's USB device monitor (com.serenegiant.usb, saki4510t/UVCCamera).
// It works as the library does, on the platform's USB API: register() reports the devices
// UsbManager already lists, a second later as the library's first device check does, and then
// follows the ACTION_USB_DEVICE_ATTACHED / _DETACHED broadcasts (each device is reported attached
// once); requestPermission connects at once when UsbManager grants the device, otherwise asks
// UsbManager and connects or cancels on its answer. Listener calls come on the monitor's own thread.
// A run attaches a camera the way the system does: it adds the UsbDevice to UsbManager (in
// Robolectric ShadowUsbManager.addOrUpdateUsbDevice(device, true)) and sends
// ACTION_USB_DEVICE_ATTACHED with the device in UsbManager.EXTRA_DEVICE; for a detach it removes
// the device and sends ACTION_USB_DEVICE_DETACHED.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class USBMonitor
{
	public interface OnDeviceConnectListener
	{
		void onAttach(UsbDevice device);

		void onDettach(UsbDevice device);

		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		void onCancel(UsbDevice device);
	}

	/**
	 * An opened device.
	 */
	public static final class UsbControlBlock
	{
		private final UsbDevice mDevice;

		private UsbControlBlock(UsbDevice device)
		{
			mDevice = device;
		}

		public int getDeviceId()
		{
			return mDevice.getDeviceId();
		}
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final OnDeviceConnectListener mListener;
	private final String mPermissionAction;
	private final Map<Integer, UsbControlBlock> mCtrlBlocks = new HashMap<>();
	/** Ids of the devices reported attached; used on the monitor's thread only. */
	private final Set<Integer> mAttached = new HashSet<>();
	private HandlerThread mThread;
	private Handler mHandler;
	private boolean mRegistered;

	public USBMonitor(Context context, OnDeviceConnectListener listener)
	{
		mContext = context.getApplicationContext();
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mListener = listener;
		mPermissionAction = "com.serenegiant.USB_PERMISSION." + hashCode();
		mThread = new HandlerThread("USBMonitor");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	public synchronized void register()
	{
		if (mRegistered || mHandler == null) {
			return;
		}
		IntentFilter filter = new IntentFilter(mPermissionAction);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
		mRegistered = true;
		mHandler.postDelayed(mDeviceCheck, 1000);
	}

	private final Runnable mDeviceCheck = new Runnable() {
		@Override
		public void run()
		{
			for (UsbDevice device : mUsbManager.getDeviceList().values()) {
				if (mAttached.add(device.getDeviceId())) {
					mListener.onAttach(device);
				}
			}
		}
	};

	public synchronized void unregister()
	{
		if (mRegistered) {
			mRegistered = false;
			mContext.unregisterReceiver(mReceiver);
			if (mHandler != null) {
				mHandler.removeCallbacks(mDeviceCheck);
			}
		}
	}

	public synchronized void destroy()
	{
		unregister();
		synchronized (mCtrlBlocks) {
			mCtrlBlocks.clear();
		}
		if (mThread != null) {
			mThread.quitSafely();
			mThread = null;
			mHandler = null;
		}
	}

	/**
	 * Connects the device, asking UsbManager for permission first when it has none.
	 *
	 * @return true when the request failed (the listener then gets onCancel)
	 */
	public synchronized boolean requestPermission(UsbDevice device)
	{
		if (!mRegistered || device == null) {
			processCancel(device);
			return true;
		}
		if (mUsbManager.hasPermission(device)) {
			processConnect(device);
			return false;
		}
		try {
			int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
			PendingIntent intent = PendingIntent.getBroadcast(mContext, 0,
				new Intent(mPermissionAction).setPackage(mContext.getPackageName()), flags);
			mUsbManager.requestPermission(device, intent);
			return false;
		} catch (RuntimeException e) {
			processCancel(device);
			return true;
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null) {
				return;
			}
			String action = intent.getAction();
			if (mPermissionAction.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					processConnect(device);
				} else {
					processCancel(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				post(new Runnable() {
					@Override
					public void run()
					{
						if (mAttached.add(device.getDeviceId())) {
							mListener.onAttach(device);
						}
					}
				});
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				processDettach(device);
			}
		}
	};

	private void processConnect(final UsbDevice device)
	{
		post(new Runnable() {
			@Override
			public void run()
			{
				UsbControlBlock ctrlBlock;
				boolean createNew;
				synchronized (mCtrlBlocks) {
					ctrlBlock = mCtrlBlocks.get(device.getDeviceId());
					createNew = (ctrlBlock == null);
					if (createNew) {
						ctrlBlock = new UsbControlBlock(device);
						mCtrlBlocks.put(device.getDeviceId(), ctrlBlock);
					}
				}
				mListener.onConnect(device, ctrlBlock, createNew);
			}
		});
	}

	private void processCancel(final UsbDevice device)
	{
		post(new Runnable() {
			@Override
			public void run()
			{
				mListener.onCancel(device);
			}
		});
	}

	private void processDettach(final UsbDevice device)
	{
		post(new Runnable() {
			@Override
			public void run()
			{
				UsbControlBlock ctrlBlock;
				synchronized (mCtrlBlocks) {
					ctrlBlock = mCtrlBlocks.remove(device.getDeviceId());
				}
				if (ctrlBlock != null) {
					UVCCamera.disconnect(ctrlBlock);
					mListener.onDisconnect(device, ctrlBlock);
				}
				mAttached.remove(device.getDeviceId());
				mListener.onDettach(device);
			}
		});
	}

	private void post(Runnable task)
	{
		Handler handler = mHandler;
		if (handler != null) {
			handler.post(task);
		}
	}
}
