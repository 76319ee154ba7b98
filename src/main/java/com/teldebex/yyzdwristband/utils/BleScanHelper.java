/*
 * Runs Bluetooth LE scans across Android API levels and posts each sighting to the caller's
 * Handler as a BLEMSGTYPE message carrying a ScanDeviceBean. From API 21 it uses
 * BluetoothLeScanner with prebuilt settings and optional filters; below that it uses the adapter's
 * startLeScan callback. The expected order is construction, then optionally initScanFilter and
 * setCallbackIntent, then scanBluetoothDevice, which arms a timeout, and finally stopScan or that
 * timeout. mScanning blocks a second start while a scan is active, and either end of a scan clears
 * it and posts BLESTOPSCAN.
 */
package com.teldebex.yyzdwristband.utils;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.bean.ScanDeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanHelper {

    protected BluetoothAdapter bluetoothAdapter;
    private ScanSettings mScanSettings;
    private List<ScanFilter> mScanFilterList;
    /**
     * True from a start until stopScan or the timeout runs; scanBluetoothDevice does nothing while
     * it is set.
     */
    private boolean mScanning = false;
    /**
     * Default scan length in milliseconds (20 s), used by the no-argument scanBluetoothDevice().
     */
    private long scanTime = 20000;
    private Handler mHandler;
    private BluetoothLeScanner mBLEScanner;
    private MyApplocation myApplocation;
    private PendingIntent callbackIntent;
    private Runnable scanTimeoutRunnable;
    private Map<String,BluetoothGatt> connectDeviceMap = new HashMap<>();
    private LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
	/**
	 * Handler message codes: BLEMSGTYPE carries one ScanDeviceBean in obj, while BLESTOPSCAN
	 * carries nothing and marks the end of a scan.
	 */
	public static int BLEMSGTYPE = 200;
	public static int BLESTOPSCAN = 201;
	/**
	 * The 16-bit service 0xFFF0 written in the Bluetooth base UUID form, used as the default scan
	 * filter.
	 */
	private static final String serviceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";

	public BleScanHelper(MyApplocation context,Handler mHandler){
		this.myApplocation = context;
		this.mHandler = mHandler;
		this.bluetoothAdapter = context.getBluetoothAdapter();
		initScanSettings();
		initBluetoothCallBack();
	}

	private void initScanSettings(){
		// The scan settings class exists only from API 21; older devices scan with startLeScan.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23, report every matching advertisement rather than only the first
			// sighting, and match even weak or rarely seen signals.
			builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
			builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
		}
		// A report delay of zero makes the scanner deliver each result at once through
		// onScanResult rather than in batches.
		if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
			builder.setReportDelay(0);
		}
		mScanSettings = builder.build();
	}


	private void initBluetoothCallBack(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					Log.i("BluetoothCallBack", "onScanResult :" + result);
					// Name, MAC address, signal strength and raw advertising bytes are copied into
					// the bean that the Handler receives.
					ScanDeviceBean scanDeviceBean = new ScanDeviceBean(result.getDevice().getName()
							,result.getDevice().getAddress(),result.getRssi(),result.getScanRecord().getBytes());
					Message msg = new Message();
					msg.what = BLEMSGTYPE;
					msg.obj = scanDeviceBean;
					mHandler.sendMessage(msg);
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);
					// Batched results are only logged; nothing is posted to the Handler for them.
					Log.i("BluetoothCallBack", "onBatchScanResults:" + results);
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					// A failure is only logged and mScanning stays true, so isScanning reports
					// true until the timeout or stopScan runs.
					Log.i("BluetoothCallBack", "onScanFailed error:" + errorCode);
				}
			};
		}else{
			mLeScanCallback = new LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					ScanDeviceBean scanDeviceBean = new ScanDeviceBean(device.getName()
							,device.getAddress(),rssi,scanRecord);
					Message msg = new Message();
					msg.what = BLEMSGTYPE;
					msg.obj = scanDeviceBean;
					mHandler.sendMessage(msg);
				}
			};
		}
	}


	/**
	 * With a non-empty list, scans match only those device numbers, each turned into a MAC. With a
	 * null or empty list, they match any device advertising the 0xFFF0 service. Call this before
	 * scanning. Until then the filter list is null, which the scanner treats as no filter. Below
	 * API 21 there are no scan filters, so nothing is built.
	 */
	public void initScanFilter(List<String> deviceNos){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		if(deviceNos != null && deviceNos.size()>0){
			// The list object is kept and cleared, so a repeat call replaces the previous filters
			// instead of adding to them.
			if(mScanFilterList == null){
				mScanFilterList = new ArrayList<>();
			}else{
				mScanFilterList.clear();
			}
			for (String deviceNo : deviceNos) {
				// ScanFilter.Builder rejects addresses that are not uppercase colon-separated
				// MACs, which is the form deviceNo2Mac produces from a hex device number.
				ScanFilter.Builder builder = new ScanFilter.Builder().setDeviceAddress(deviceNo2Mac(deviceNo));
				mScanFilterList.add(builder.build());
			}
		}else{
			if(mScanFilterList == null){
				mScanFilterList = new ArrayList<>();
			}else{
				mScanFilterList.clear();
			}
			ScanFilter.Builder builder = new ScanFilter.Builder();
			builder.setServiceUuid(ParcelUuid.fromString(serviceUUID));
			ScanFilter scanFilter = builder.build();
			mScanFilterList.add(scanFilter);
		}
	}


	public void scanBluetoothDevice(){
		scanBluetoothDevice(scanTime);
	}


	public void scanBluetoothDevice(long scanTime){
		// With no adapter or with Bluetooth off the call returns silently, so mScanning stays
		// false and no BLESTOPSCAN is posted.
		if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
			return;
		}
		if (!mScanning) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mScanning = true;
				if(mBLEScanner == null) {
					mBLEScanner = bluetoothAdapter.getBluetoothLeScanner();
				}
				// Results go to the PendingIntent only on API 26 and later with an intent set, and
				// to mScanCallback otherwise. Both stop paths repeat this test so that the same
				// target is stopped.
				if(callbackIntent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
					mBLEScanner.startScan(mScanFilterList,mScanSettings,mScanCallback);
				}else{
					mBLEScanner.startScan(mScanFilterList,mScanSettings,callbackIntent);
				}
			} else {
				mScanning = true;
				bluetoothAdapter.startLeScan(mLeScanCallback);
			}
			// A scanTime of zero or less arms no timeout, so the scan runs until stopScan is
			// called. For example, scanBluetoothDevice() passes 20000, so BLESTOPSCAN arrives
			// about 20 s later.
			if(scanTime > 0){
				// stopScan() cancels this timeout, so it cannot end a later scan early or post an
				// extra BLESTOPSCAN.
				scanTimeoutRunnable = new Runnable() {
					@Override
					public void run() {
						mScanning = false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// The scanner is stopped only while the application reports Bluetooth
							// open, but the flag is cleared and BLESTOPSCAN is posted either way.
							if(mBLEScanner != null & myApplocation.isBluetoothOpenStatus()){
								if(callbackIntent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
									mBLEScanner.stopScan(mScanCallback);
								}else{
									mBLEScanner.stopScan(callbackIntent);
								}
							}
						}else{
							if(bluetoothAdapter != null & myApplocation.isBluetoothOpenStatus()){
								bluetoothAdapter.stopLeScan(mLeScanCallback);
							}
						}
						Message msg = new Message();
						msg.what = BLESTOPSCAN;
						mHandler.sendMessage(msg);
					}
				};
				mHandler.postDelayed(scanTimeoutRunnable, scanTime);
			}
		}
	}


	public void stopScan(){
		if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
			return;
		}
		// Stopping when no scan is active posts nothing, so each scan yields at most one
		// BLESTOPSCAN between this method and the timeout.
		if (!mScanning) {
			return;
		}
		mScanning = false;
		mHandler.removeCallbacks(scanTimeoutRunnable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(mBLEScanner == null){
				return;
			}
			if(callbackIntent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				mBLEScanner.stopScan(mScanCallback);
				Log.d("BleScanHelper","stopScan by mScanCallback");
			}else {
				mBLEScanner.stopScan(callbackIntent);
				Log.d("BleScanHelper","stopScan by callbackIntent");
			}
		}else{
			bluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		Message msg = new Message();
		msg.what = BLESTOPSCAN;
		mHandler.sendMessage(msg);
	}

	/**
	 * Uppercases the number and joins each two-character pair with colons, dropping a trailing odd
	 * character, so "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6". Null or empty input returns null.
	 */
	public String deviceNo2Mac(String deviceNo){
		String mac = null;
		if(!StringUtils.isEmpty(deviceNo)){
			deviceNo = deviceNo.toUpperCase();
			int length = deviceNo.length();
			int pairCount = length/2;
			StringBuffer macTemp = new StringBuffer();
			for(int i = 0;i<pairCount;i++){
				macTemp.append(deviceNo.substring(i*2,i*2+2));
				macTemp.append(":");
			}
			mac = macTemp.toString().substring(0,macTemp.length()-1);
		}
		return mac;
	}


	public boolean isScanning() {
		return mScanning;
	}

	public PendingIntent getCallbackIntent() {
		return callbackIntent;
	}

	/**
	 * Read at each start and stop, so a stop targets whichever callback or intent is set at that
	 * moment.
	 */
	public void setCallbackIntent(PendingIntent callbackIntent) {
		this.callbackIntent = callbackIntent;
	}
}
