/*
 * Starts MqttVolService after the device boots, but only when the user turned on auto-connect in
 * the shared preferences and no service instance exists. On API 26 and later the start is a
 * foreground start.
 */
package dk.cytetor.mqttvolumecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public final class BootReceiver
extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.v("MQTTVolumeControl/BootReceiver", "onReceive, got " + intent.getAction());
        // Accepts BOOT_COMPLETED or any action that contains the quick-boot power-on suffix; every
        // other action returns before the preferences are read.
        if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            String action = intent.getAction();
            if (action == null || !action.contains(".intent.action.QUICKBOOT_POWERON")) {
                return;
            }
        }
        boolean autoconnect = context.getSharedPreferences("dk.cytetor.mqttvolumecontrol", Context.MODE_PRIVATE).getBoolean("autoconnect", false);
        // A non-null static instance is taken to mean the service is running, so no second START
        // is sent.
        boolean notRunning = MqttVolService.instance == null;
        if (autoconnect && notRunning) {
            Log.v("MQTTVolumeControl/BootReceiver", "onReceive: auto-connect and service not running, starting it");
            Intent serviceIntent = new Intent(context, MqttVolService.class);
            serviceIntent.setAction("START");
            if (Build.VERSION.SDK_INT >= 26) {
                Log.v("MQTTVolumeControl/BootReceiver",
                        "sending " + serviceIntent.getAction() + " to the service in >=26 mode");
                context.startForegroundService(serviceIntent);
            } else {
                Log.v("MQTTVolumeControl/BootReceiver",
                        "sending " + serviceIntent.getAction() + " to the service in <26 mode");
                context.startService(serviceIntent);
            }
        } else {
            // Reached when auto-connect is on but the service already exists, or when auto-connect
            // is off.
            Log.v("MQTTVolumeControl/BootReceiver", autoconnect ? "onReceive: already running" : "onReceive: do not auto-connect");
        }
    }
}
