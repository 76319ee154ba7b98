/*
 * Watches Bluetooth adapter state broadcasts and device link (ACL) connect and disconnect
 * broadcasts, and reports each one with a log line and a short toast. Only the settled on and off
 * adapter states are acted on, and they also record whether Bluetooth is open in the shared
 * application object.
 */
package com.teldebex.yyzdwristband.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.teldebex.yyzdwristband.MyApplocation;

public class BluetoothMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // getAction can return null for an explicitly built intent, and a switch on a null String
        // throws NullPointerException, so the guard is needed.
        if (action != null) {
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // When the extra is missing the value defaults to 0, which matches none of the
                    // Bluetooth state constants below, so the intent is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        // Transitional states change nothing: the stored status is only updated
                        // once the adapter reaches STATE_ON or STATE_OFF.
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            MyApplocation.getInstance().setBluetoothOpenStatus(true);
                            Log.d("btMonitorReceiver", "蓝牙已经打开");
                            Toast.makeText(context, "蓝牙已经打开", Toast.LENGTH_SHORT).show();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            MyApplocation.getInstance().setBluetoothOpenStatus(false);
                             Log.d("btMonitorReceiver", "蓝牙已经关闭");
                            Toast.makeText(context, "蓝牙已经关闭", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                // No device is read from the intent, so a link to any remote device produces the
                // same message.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.d("btMonitorReceiver", "蓝牙设备已连接");
                    Toast.makeText(context, "蓝牙设备已连接", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.d("btMonitorReceiver", "蓝牙设备已断开");
                    Toast.makeText(context, "蓝牙设备已断开", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
