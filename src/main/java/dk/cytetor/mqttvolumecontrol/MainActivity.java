/*
 * Shows and edits the MQTT connection settings and passes connect and disconnect requests to the
 * running MqttVolService through its static instance. onCreate registers updateReceiver for UPDATE
 * broadcasts, starts the service if none exists, fills the form from shared preferences on a fresh
 * start and shows the current state. Each later broadcast goes to updateStatus, which enables or
 * disables the controls. The form is written back to the same preferences on pause and before each
 * connect, and BootReceiver reads those preferences for auto-connect. onDestroy sends the second
 * service action only while the helper's state is DISCONNECTED.
 */
package dk.cytetor.mqttvolumecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.mqtt.VolumeMqttHelper;

import org.eclipse.paho.client.mqttv3.MqttException;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import state.StateMapper;

/*
 * UI of the MQTTVolumeControl application. The corresponding class in the service is MqttVolService.
 * Starts the service in onCreate() when it is not running, and stops it in onDestroy()
 * depending on the connection state. Connects and disconnects the service on
 * onClickConnect and onClickDisconnect.
 */
public final class MainActivity
extends AppCompatActivity {
    /**
     * Assigned only in onCreate when no saved bundle exists, so it stays null after a recreation;
     * saveSettings fetches the preferences itself instead of using this field.
     */
    public SharedPreferences prefs;
    /**
     * The view fields are looked up in onCreate right after setContentView and are null before
     * that.
     */
    public TextView textServer;
    public TextView textPort;
    public TextView textUsername;
    public TextView textPassword;
    public CheckBox cbTls;
    public CheckBox cbTrustAny;
    public CheckBox cbAuto;
    public CheckBox cbReconIndef;
    public Button btnConnect;
    public Button btnDisconnect;
    public TextView textStatus;
    /**
     * Handles only the UPDATE action. The state and error extras must both be present, because a
     * missing one makes requireNonNull throw on the main thread.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver(){

        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("dk.cytetor.mqttvolumecontrol.UPDATE".equals(intent.getAction())) {
                String state = intent.getStringExtra("state");
                Objects.requireNonNull(state);
                String error = intent.getStringExtra("error");
                Objects.requireNonNull(error);
                MainActivity.this.updateStatus(state, error);
            } else {
                Log.w("MQTTVolumeControl/MainActivity",
                        "onReceive, invalid action, " + intent.getAction());
            }
        }
    };

    /*
     * Enables the controls according to the connection state, shows the status and toasts a non-empty error
     */
    public final void updateStatus(String state, String error) {
        // CONNECTING, CONNECTED and RETRY count as active: disconnect is enabled, while connect
        // and the connection fields are disabled. The auto-connect and reconnect boxes stay
        // editable in every state.
        boolean active = "CONNECTING".equals(state) || "CONNECTED".equals(state) || "RETRY".equals(state);
        this.btnDisconnect.setEnabled(active);
        this.btnConnect.setEnabled(!active);
        this.textServer.setEnabled(!active);
        this.textPort.setEnabled(!active);
        this.textUsername.setEnabled(!active);
        this.textPassword.setEnabled(!active);
        this.cbTls.setEnabled(!active);
        this.cbTrustAny.setEnabled(!active);
        // Any state not matched below, such as ERROR or an unknown name, keeps the error text; for
        // example RETRY gives status_retry and ERROR gives status_error.
        int statusText = R.string.status_error;
        if ("CONNECTING".equals(state)) {
            statusText = R.string.status_connecting;
        } else if ("CONNECTED".equals(state)) {
            statusText = R.string.status_ok;
        } else if ("DISCONNECTING".equals(state)) {
            statusText = R.string.status_disconnecting;
        } else if ("DISCONNECTED".equals(state)) {
            statusText = R.string.status_disconnected;
        } else if (!"ERROR".equals(state) && "RETRY".equals(state)) {
            statusText = R.string.status_retry;
        }
        this.textStatus.setText(statusText);
        // An empty error string suppresses the toast.
        if (!"".equals(error)) {
            // For the error "timeout" the toast shows the localized toast_error text, then a
            // colon, a line break and "timeout".
            String toastError = this.getString(R.string.toast_error);
            Toast.makeText(this, toastError + ":\n" + error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_main);
        Log.d("MQTTVolumeControl/MainActivity", "onCreate");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dk.cytetor.mqttvolumecontrol.UPDATE");
        // Registered before the service state is read so no later update is missed. Broadcasts are
        // handled on the main thread, so none is handled before onCreate has found the views. Only
        // senders that hold the app's signature permission, the service, reach it.
        this.registerReceiver(this.updateReceiver, intentFilter, "dk.cytetor.mqttvolumecontrol.permission.UPDATE",
                null);
        // The instance is read once here. When it is null the service is started and the form
        // begins as DISCONNECTED, because the start request does not wait for the service.
        MqttVolService service = MqttVolService.instance;
        String state;
        if (service == null) {
            this.serviceAction(1);
            state = "DISCONNECTED";
        } else {
            // With a running service, its helper's current state is converted to a name that
            // updateStatus can match against.
            state = StringHelpers.stateName(service.helper.connectionState);
        }
        this.textServer = (TextView)this.findViewById(R.id.textServer);
        this.textPort = (TextView)this.findViewById(R.id.textPort);
        this.textUsername = (TextView)this.findViewById(R.id.textUsername);
        this.textPassword = (TextView)this.findViewById(R.id.textPassword);
        this.cbTls = (CheckBox)this.findViewById(R.id.checkBoxTls);
        this.cbTrustAny = (CheckBox)this.findViewById(R.id.checkBoxTrustAny);
        this.cbAuto = (CheckBox)this.findViewById(R.id.checkBoxAutoconnect);
        this.cbReconIndef = (CheckBox)this.findViewById(R.id.checkBoxReconnectIndef);
        this.btnConnect = (Button)this.findViewById(R.id.buttonConnect);
        this.btnDisconnect = (Button)this.findViewById(R.id.buttonDisconnect);
        this.textStatus = (TextView)this.findViewById(R.id.textViewStatus);
        // A null bundle means a fresh start, so the form is filled from the preferences. The
        // defaults are the example server, port 1883, empty credentials, and every box off except
        // reconnect indefinitely.
        if (bundle == null) {
            this.prefs = this.getSharedPreferences("dk.cytetor.mqttvolumecontrol", Context.MODE_PRIVATE);
            String server = String.valueOf(this.prefs.getString("server", "mqtt.example.com"));
            String port = String.valueOf(this.prefs.getString("port", "1883"));
            String username = String.valueOf(this.prefs.getString("username", ""));
            String password = String.valueOf(this.prefs.getString("password", ""));
            boolean tls = this.prefs.getBoolean("tls", false);
            boolean trustAny = this.prefs.getBoolean("trust_any", false);
            boolean autoconnect = this.prefs.getBoolean("autoconnect", false);
            boolean reconnectIndefinitely = this.prefs.getBoolean("reconnect_indefinitely", true);
            this.textServer.setText(server);
            this.textPort.setText(port);
            this.textUsername.setText(username);
            this.textPassword.setText(password);
            this.cbTls.setChecked(tls);
            this.cbTrustAny.setChecked(trustAny);
            this.cbAuto.setChecked(autoconnect);
            this.cbReconIndef.setChecked(reconnectIndefinitely);
        }
        // Called only after the views are found, since updateStatus touches every button and
        // field.
        this.updateStatus(state, "");
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed when the window
        // opens. It is set again in onResume.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public final void onDestroy() {
        Log.v("MQTTVolumeControl/MainActivity", "onDestroy");
        // Action 2 is sent only when the helper is DISCONNECTED; any other state sends nothing to
        // the service.
        MqttVolService mqttVolService = MqttVolService.instance;
        if (mqttVolService == null) {
            Log.w("MQTTVolumeControl/MainActivity", "onDestroy, service is null");
        } else if (mqttVolService.helper.connectionState == StateMapper.DISCONNECTED) {
            this.serviceAction(2);
        }
        // Undoes the registration made in onCreate, so no UPDATE reaches the views of a destroyed
        // activity.
        this.unregisterReceiver(this.updateReceiver);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saving on every pause keeps the preferences that BootReceiver reads at boot up to date,
        // even if the activity is never destroyed.
        this.saveSettings();
    }

    @Override
    public final void onResume() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Stores the form values under the same keys as the preferences. onCreate never reads them
        // back, and it skips the preference load whenever a bundle exists.
        bundle.putString("server", this.textServer.getText().toString());
        bundle.putString("port", this.textPort.getText().toString());
        bundle.putString("username", this.textUsername.getText().toString());
        bundle.putString("password", this.textPassword.getText().toString());
        bundle.putBoolean("tls", this.cbTls.isChecked());
        bundle.putBoolean("trust_any", this.cbTrustAny.isChecked());
        bundle.putBoolean("autoconnect", this.cbAuto.isChecked());
        bundle.putBoolean("reconnect_indefinitely", this.cbReconIndef.isChecked());
        super.onSaveInstanceState(bundle);
    }

    public final void saveSettings() {
        SharedPreferences.Editor editor = this.getSharedPreferences("dk.cytetor.mqttvolumecontrol", Context.MODE_PRIVATE).edit();
        editor.putString("server", this.textServer.getText().toString());
        editor.putString("port", this.textPort.getText().toString());
        editor.putString("username", this.textUsername.getText().toString());
        editor.putString("password", this.textPassword.getText().toString());
        editor.putBoolean("tls", this.cbTls.isChecked());
        editor.putBoolean("trust_any", this.cbTrustAny.isChecked());
        editor.putBoolean("autoconnect", this.cbAuto.isChecked());
        editor.putBoolean("reconnect_indefinitely", this.cbReconIndef.isChecked());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a read right after this already sees the new values.
        editor.apply();
    }

    /*
     * Manage the tls checkbox and switch the default port accordingly
     */
    public final void onToggleTls(View view) {
        // Only the default ports are swapped: checking TLS turns 1883 into 8883, unchecking it
        // turns 8883 into 1883, and a custom port such as 1884 is left alone.
        if (view instanceof CheckBox) {
            boolean checked = ((CheckBox)view).isChecked();
            if (checked) {
                if ("1883".equals(this.textPort.getText().toString())) {
                    this.textPort.setText("8883");
                    return;
                }
            }
            if (!checked) {
                if ("8883".equals(this.textPort.getText().toString())) {
                    this.textPort.setText("1883");
                }
            }
        }
    }

    /*
     * This method is called when the connect button is pressed and tells the service to connect
     */
    public final void onClickConnect(View view) {
        Log.v("MQTTVolumeControl/MainActivity", "onClickConnect");
        // Settings are saved before connect is called, so the preferences hold exactly what the
        // form shows when the service is asked to connect.
        this.saveSettings();
        MqttVolService service = MqttVolService.instance;
        if (service == null) {
            Log.w("MQTTVolumeControl/MainActivity", "onClickConnect, service is null");
        } else {
            Log.v("MQTTVolumeControl/MainActivity", "onClickConnect, connect service");
            service.connect();
        }
    }

    /*
     * This method is called when the disconnect button is pressed and tells the service to disconnect
     */
    public final void onClickDisconnect(View view) {
        Log.v("MQTTVolumeControl/MainActivity", "onClickDisconnect");
        MqttVolService service = MqttVolService.instance;
        if (service == null) {
            Log.w("MQTTVolumeControl/MainActivity", "onClickDisconnect, service is null");
        } else {
            Log.d("MQTTVolumeControl/MqttVolService", "disconnect, initiate disconnect");
            service.retryCount = -1;
            service.updateState(StateMapper.DISCONNECTING, "");
            VolumeMqttHelper helper = service.helper;
            // A connected client first publishes "offline" on the availability topic that got
            // "online" and carries the will. For example, device name "tablet" gives
            // "example.mqttvolumecontrol/tablet". Otherwise nothing can be sent, so the connection
            // is dropped and cleaned up at once.
            if (helper.client.isConnected()) {
                Log.v("MQTTVolumeControl/MqttHelper", "disconnect, sending offline availability");
                // The helper's own state is also set to DISCONNECTING, so onCreate and onDestroy
                // read the same state that was passed to updateState above.
                helper.connectionState = StateMapper.DISCONNECTING;
                String topic = "example.mqttvolumecontrol/" + helper.callback.deviceId();
                helper.pendingPublishes++;
                try {
                    // QoS 1 with the retained flag makes the broker keep "offline" as the topic's
                    // last value, so clients that subscribe later read it too.
                    helper.client.publish(topic, "offline".getBytes(StandardCharsets.UTF_8), 1, true);
                } catch (MqttException e) {
                    Log.e("MQTTVolumeControl/MqttHelper", "disconnect, publish exception " + e);
                    // If the publish call throws, the error is reported and the connection is
                    // dropped at once without waiting for the offline message.
                    helper.callback.onError("publish data exception " + e);
                    helper.dropConnection(false);
                }
            } else {
                Log.v("MQTTVolumeControl/MqttHelper", "disconnect, client offline, dropping connection");
                // With no live client there is no publish to wait for, so onDisconnected is
                // signalled directly before the drop.
                helper.callback.onDisconnected();
                helper.dropConnection(false);
            }
        }
    }

    /*
     * Sends the action to the service: action 1 only while the service is not running,
     * action 2 only while it is
     */
    public final void serviceAction(int action) {
        // Any other action number returns without sending, as do action 1 with a running service
        // and action 2 without one; for example, serviceAction(1) does nothing if the instance
        // appeared in the meantime.
        if (!(action == 1 && MqttVolService.instance == null || action == 2 && MqttVolService.instance != null)) {
            return;
        }
        Log.v("MQTTVolumeControl/MainActivity",
                "serviceAction, action " + StringHelpers.actionName(action));
        Intent intent = new Intent(this, MqttVolService.class);
        intent.setAction(StringHelpers.actionName(action));
        // On API 26 and later startForegroundService is used, which requires the service to call
        // startForeground within a few seconds; older versions use plain startService.
        if (Build.VERSION.SDK_INT >= 26) {
            Log.v("MQTTVolumeControl/MainActivity",
                    "sending " + StringHelpers.actionName(action) + " to the service in >=26 mode");
            this.startForegroundService(intent);
        } else {
            Log.v("MQTTVolumeControl/MainActivity",
                    "sending " + StringHelpers.actionName(action) + " to the service in <26 mode");
            this.startService(intent);
        }
    }
}
