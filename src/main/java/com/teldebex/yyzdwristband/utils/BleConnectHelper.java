package com.teldebex.yyzdwristband.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.bean.BleDeviceStatus;
import com.teldebex.yyzdwristband.bean.ScanDeviceBean;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Connects to wristbands by device number through FastBle and hands each notification of the
 * band's notifying characteristic (service 0xFFF0) on as a ScanDeviceBean whose scan record is the
 * received frame (DeviceDataPaserUtil parses the "689F...16" frames). One BleDeviceStatus is kept
 * per device from connect until it fails, disconnects or is closed. All callbacks run on the main
 * thread, and every one of them gets the device number.
 */
public class BleConnectHelper {
    private static final String TAG = "BleConnectHelper";
    private static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

    private MyApplocation myApplocation;
    /** Not used here; BleScanService passes null. */
    private Handler mHandler;
    /**
     * A key present means a connect is in progress or the link is up. The map has no locking and
     * relies on every call and callback running on the main thread.
     */
    private Map<String, BleDeviceStatus> statusMap = new HashMap<>();

    public interface MyDeviceGetTempCallback {
        void connected(String deviceNo);

        void connectfail(String deviceNo);

        /** Only for a link the band or the stack closed, not for closeDeviceConnect/closeAllConnect. */
        void disconnect(String deviceNo);

        void notifyData(ScanDeviceBean scanDeviceBean);
    }

    public BleConnectHelper(MyApplocation myApplocation, Handler mHandler) {
        this.myApplocation = myApplocation;
        this.mHandler = mHandler;
    }

    /** Does nothing while the device is already connecting or connected. */
    public void connectByNoAndGetTempData(String deviceNo, MyDeviceGetTempCallback callback) {
        // The map is checked and filled before connect starts, so a second call made while
        // connecting returns here.
        if (statusMap.containsKey(deviceNo)) return;
        String mac = StringUtils.deviceNo2Mac(deviceNo);
        BluetoothAdapter adapter = myApplocation.getBluetoothAdapter();
        // deviceNo2Mac gives null for a null or empty number, and checkBluetoothAddress rejects
        // null, so such input ends in connectfail.
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            callback.connectfail(deviceNo);
            return;
        }
        final BleDeviceStatus status = new BleDeviceStatus(deviceNo, new BleDevice(adapter.getRemoteDevice(mac)), false);
        // The entry is made before connect so the callbacks below can tell, by identity, whether
        // this attempt is still current.
        statusMap.put(deviceNo, status);
        BleManager.getInstance().connect(status.getBleDevice(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.i(TAG, deviceNo + " start connect");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.i(TAG, deviceNo + " connect fail: " + exception);
                // The two-argument remove only succeeds while this attempt's status is still in
                // the map. A late callback after closeDeviceConnect or a newer attempt therefore
                // neither removes the other entry nor reports.
                if (statusMap.remove(deviceNo, status)) callback.connectfail(deviceNo);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int gattStatus) {
                status.setConnect(true);
                Log.i(TAG, deviceNo + " connected");
                // connected fires before the characteristic is looked up, so a band without one
                // reports connected and then connectfail.
                callback.connected(deviceNo);
                BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
                BluetoothGattCharacteristic notifyChar = null;
                if (service != null) {
                    // The first characteristic of service 0xFFF0 that has the notify property is
                    // used.
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            notifyChar = c;
                            break;
                        }
                    }
                }
                if (notifyChar == null) {
                    closeFailed(status, callback, "no notifying characteristic");
                    return;
                }
                BleManager.getInstance().notify(bleDevice, SERVICE_UUID, notifyChar.getUuid().toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, deviceNo + " notify on");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        closeFailed(status, callback, "notify failed: " + exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.i(TAG, deviceNo + " notify " + HexUtil.encodeHexStr(data, false));
                        callback.notifyData(new ScanDeviceBean(bleDevice.getName(), bleDevice.getMac(), 0, data));
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int gattStatus) {
                Log.i(TAG, deviceNo + " disconnected, by app: " + isActiveDisConnected);
                // closeDeviceConnect and closeAllConnect remove the entry first, so their own
                // disconnects report nothing here.
                if (statusMap.remove(deviceNo, status) && !isActiveDisConnected) callback.disconnect(deviceNo);
            }
        });
    }

    private void closeFailed(BleDeviceStatus status, MyDeviceGetTempCallback callback, String why) {
        Log.i(TAG, status.getDeviceNo() + " " + why);
        // Only the first failure of an attempt disconnects and reports; later ones return here.
        if (!statusMap.remove(status.getDeviceNo(), status)) return;
        BleManager.getInstance().disconnect(status.getBleDevice());
        callback.connectfail(status.getDeviceNo());
    }

    public void closeDeviceConnect(String deviceNo) {
        BleDeviceStatus status = statusMap.remove(deviceNo);
        if (status != null) BleManager.getInstance().disconnect(status.getBleDevice());
    }

    public void closeAllConnect() {
        // Clearing first means the disconnect callbacks from disconnectAllDevice find no entry and
        // report nothing.
        statusMap.clear();
        BleManager.getInstance().disconnectAllDevice();
    }
}
