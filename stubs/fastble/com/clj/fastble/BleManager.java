package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for FastBle's BleManager (the library is not served), written from this app's calls and
 * working over android.bluetooth: connect (connectGatt, then discoverServices, with a connect
 * timeout and reconnect attempts), notify (setCharacteristicNotification and a write of the CCC
 * descriptor, with an operate timeout), disconnect and isConnected. Every callback is delivered on
 * the main thread.
 */
public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private Application context;
    private Handler handler;
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    /** Links by MAC, from connect until they fail or disconnect. */
    private final Map<String, Link> links = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    /** Starts afresh: links of an earlier init are dropped without callbacks. */
    public void init(Application app) {
        // Every call resets the context, handler and links here, while FastBle's init takes effect
        // only while no context is set yet.
        context = app;
        handler = new Handler(Looper.getMainLooper());
        links.clear();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        // Negative values become 0 and the count has no upper bound here, unlike FastBle, which
        // caps it at 10.
        reConnectCount = Math.max(0, count);
        reConnectInterval = Math.max(0, intervalMillis);
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        connectOverTime = millis;
        return this;
    }

    public BleManager setOperateTimeout(int millis) {
        operateTimeout = millis;
        return this;
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // No Bluetooth-on check comes first: FastBle reports onConnectFail and returns null when
        // Bluetooth is off, while this stub calls connectGatt anyway.
        Link old = links.remove(bleDevice.getMac());
        if (old != null) old.drop(true, 0);
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        link.start();
        return link.gatt;
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Link link = links.get(bleDevice.getMac());
        if (link == null || !link.connected) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "device is not connected"));
            return;
        }
        BluetoothGattService service = link.gatt.getService(UUID.fromString(uuidService));
        BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(UUID.fromString(uuidNotify));
        if (ch == null || (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify"));
            return;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCC_DESCRIPTOR);
        if (!link.gatt.setCharacteristicNotification(ch, true) || descriptor == null) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "setCharacteristicNotification failed"));
            return;
        }
        link.notifyCallbacks.put(ch.getUuid(), callback);
        link.pendingNotify = ch.getUuid();
        handler.postDelayed(link.notifyTimeout, operateTimeout);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) {
            link.notifyDone(BluetoothGatt.GATT_FAILURE);
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = links.remove(bleDevice.getMac());
        if (link != null) link.drop(true, 0);
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            links.remove(link.device.getMac());
            link.drop(true, 0);
        }
    }

    public boolean isConnected(String mac) {
        Link link = links.get(mac);
        return link != null && link.connected;
    }

    private void log(String msg) {
        if (logEnabled) Log.i(TAG, msg);
    }

    /** One connection attempt series to a device; gatt is null between attempts and after the end. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        int retries;
        UUID pendingNotify;
        final Runnable connectTimeout = () -> failed(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
        final Runnable notifyTimeout = () -> notifyDone(-1);

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void start() {
            log("connect " + device.getMac() + ", attempt " + (retries + 1));
            callback.onStartConnect();
            handler.postDelayed(connectTimeout, connectOverTime);
            try {
                BluetoothDevice remote = device.getDevice();
                gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? remote.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
                        : remote.connectGatt(context, false, this);
            } catch (SecurityException e) {
                gatt = null;
                failed(new BleException(BleException.ERROR_CODE_OTHER, e.getMessage()));
                return;
            }
            if (gatt == null) failed(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt returned null"));
        }

        /** Ends the current attempt; retries while reconnects are left, otherwise reports the failure. */
        void failed(BleException e) {
            handler.removeCallbacks(connectTimeout);
            closeGatt();
            if (links.get(device.getMac()) != this) return;
            if (retries < reConnectCount) {
                retries++;
                log("connect " + device.getMac() + " failed (" + e.getDescription() + "), retry in " + reConnectInterval + " ms");
                handler.postDelayed(() -> {
                    if (links.get(device.getMac()) == this) start();
                }, reConnectInterval);
                return;
            }
            links.remove(device.getMac());
            log("connect " + device.getMac() + " failed: " + e.getDescription());
            callback.onConnectFail(device, e);
        }

        /** Closes the link (already taken out of links); reports onDisConnected when it was connected. */
        void drop(boolean active, int status) {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(notifyTimeout);
            BluetoothGatt g = gatt;
            boolean wasConnected = connected;
            connected = false;
            closeGatt();
            log("disconnected " + device.getMac() + (active ? " by the app" : ", status " + status));
            if (wasConnected) callback.onDisConnected(active, device, g, status);
        }

        void closeGatt() {
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                g.disconnect();
                g.close();
            }
        }

        void notifyDone(int status) {
            handler.removeCallbacks(notifyTimeout);
            UUID uuid = pendingNotify;
            pendingNotify = null;
            BleNotifyCallback cb = uuid == null ? null : notifyCallbacks.get(uuid);
            if (cb == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cb.onNotifySuccess();
            } else {
                notifyCallbacks.remove(uuid);
                cb.onNotifyFailure(status == -1 ? new BleException(BleException.ERROR_CODE_TIMEOUT, "notify timeout")
                        : new BleException(BleException.ERROR_CODE_GATT, "descriptor write status " + status));
            }
        }

        // The methods below run on a binder thread; each hands over to the main thread and ignores
        // events of a gatt that is no longer this link's.

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) failed(new BleException(BleException.ERROR_CODE_GATT, "discoverServices failed"));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    if (connected) {
                        links.remove(device.getMac());
                        drop(false, status);
                    } else {
                        failed(new BleException(BleException.ERROR_CODE_GATT, "connection state " + newState + ", status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed(new BleException(BleException.ERROR_CODE_GATT, "discover services status " + status));
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                connected = true;
                log("connected " + device.getMac());
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (g == gatt && descriptor.getCharacteristic().getUuid().equals(pendingNotify)) notifyDone(status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            changed(g, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            changed(g, ch, value);
        }

        private void changed(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            if (value == null) return;
            byte[] data = value.clone();
            handler.post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(ch.getUuid());
                if (g == gatt && cb != null) cb.onCharacteristicChanged(data);
            });
        }
    }
}
