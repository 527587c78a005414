/*
 * Runs as a foreground service that owns the VolumeMqttHelper and, on each connect attempt, builds
 * a fresh DeliveryClient from the saved preferences. Every state the helper reports goes to the
 * screen as an UPDATE broadcast. onCreate builds the five stream volumes and the helper, then
 * publishes itself through instance. onStartCommand either stops or, with autoconnect on,
 * connects. retryCount is shared by connect, onConnected, onError, the retry runnable and
 * onDestroy, and decides whether a failed attempt is tried again. A value of -1 makes both onError
 * and a retry that is already posted do nothing further.
 */
package dk.cytetor.mqttvolumecontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.mqtt.DeliveryClient;
import app.mqtt.HelperCallback;
import app.mqtt.Volume;
import app.mqtt.VolumeMqttHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import state.StateMapper;

/*
 * Foreground service that keeps the MQTT connection of VolumeMqttHelper. The screen is MainActivity.
 * START connects when autoconnect is saved on, STOP stops the service. Every state change is sent to
 * the screen as an UPDATE broadcast. A failed or lost connection is retried after a short delay.
 */
public final class MqttVolService
extends Service
implements HelperCallback {
    private static final String TAG = "MQTTVolumeControl/MqttVolService";
    private static final String CHANNEL_ID = "mqttvolumecontrol";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used only when reconnect_indefinitely is off: with the count starting at 0, the first three
     * errors post retries 1, 2 and 3, and the fourth shows ERROR.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 3000;
    /**
     * Assigned in onCreate and cleared in onDestroy, so it is null whenever no service exists; the
     * tests poll it to find the running service.
     */
    public static MqttVolService instance;
    /**
     * Its client field is replaced on every openConnection, so code outside must not keep a
     * reference to an old client.
     */
    public VolumeMqttHelper helper;
    // Retries made since the last connect; -1 after Disconnect, which stops the retrying.
    public int retryCount;
    private List<Volume> volumes;
    /**
     * Bound to the main looper, so a delayed retry runs on the same thread as the service's
     * lifecycle methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The count is checked when the runnable runs, not when it is posted, so setting it to -1
     * during the delay cancels the attempt.
     */
    private final Runnable retry = () -> {
        if (this.retryCount >= 0) {
            this.openConnection();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        AudioManager audio = (AudioManager)this.getSystemService(AUDIO_SERVICE);
        // voice_call is the only stream built without a mute switch; the list's order is also the
        // order volumes() returns.
        this.volumes = Arrays.asList(
                new Volume("music", AudioManager.STREAM_MUSIC, audio, true),
                new Volume("voice_call", AudioManager.STREAM_VOICE_CALL, audio, false),
                new Volume("ring", AudioManager.STREAM_RING, audio, true),
                new Volume("alarm", AudioManager.STREAM_ALARM, audio, true),
                new Volume("notification", AudioManager.STREAM_NOTIFICATION, audio, true));
        this.helper = new VolumeMqttHelper(this, this);
        // Assigned last, so once instance is non-null the volumes and the helper already exist.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The actions are the names from StringHelpers.actionName; any other action only puts up
        // the notification.
        String action = intent.getAction();
        Log.v(TAG, "onStartCommand, action " + action);
        // Every start by startForegroundService must be followed by startForeground.
        this.startForeground(NOTIFICATION_ID, this.notification());
        if ("STOP".equals(action)) {
            this.stopSelf();
        } else if ("START".equals(action) && this.prefs().getBoolean("autoconnect", false)) {
            this.connect();
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so a START with autoconnect on connects again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // A retry still waiting in the handler then finds a negative count and does not reopen the
        // connection.
        this.retryCount = -1;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * Connects to the broker in the saved settings
     */
    public void connect() {
        // Resetting the count gives a user-started connect a full set of retries and also clears a
        // -1 left over from earlier.
        this.retryCount = 0;
        this.openConnection();
    }

    /**
     * Shared by connect and the retry runnable; it never touches retryCount, so retries keep
     * counting.
     */
    private void openConnection() {
        SharedPreferences prefs = this.prefs();
        boolean tls = prefs.getBoolean("tls", false);
        String uri = (tls ? "ssl://" : "tcp://") + prefs.getString("server", "") + ":" + prefs.getString("port", "");
        Log.v(TAG, "connect, " + uri);
        this.updateState(StateMapper.CONNECTING, "");
        // The old client would get the new one's callbacks too, as both have the same handle.
        this.helper.client.unregisterResources();
        // A new client on each attempt picks up any changed URI; the helper becomes its
        // MqttCallback, and the client id comes from the helper.
        this.helper.client = new DeliveryClient(this, uri, this.helper.getClientId(), this.helper);
        this.helper.setUseTls(tls);
        this.helper.setTrustAllCerts(prefs.getBoolean("trust_any", false));
        this.helper.setUsername(prefs.getString("username", ""));
        this.helper.setPassword(prefs.getString("password", ""));
        // The TLS, trust and login settings are all set before this final call.
        this.helper.establishConnection();
    }

    /*
     * Tells the screen the state and an error, empty for none
     */
    public void updateState(int state, String error) {
        // The action the screen's receiver listens for; setPackage keeps the broadcast inside this
        // app.
        Intent intent = new Intent("dk.cytetor.mqttvolumecontrol.UPDATE");
        intent.setPackage(this.getPackageName());
        // Sent as a name, not a number: CONNECTED becomes "CONNECTED", and any unmapped value
        // becomes "UNKNOWN".
        intent.putExtra("state", StringHelpers.stateName(state));
        intent.putExtra("error", error);
        this.sendBroadcast(intent);
    }

    @Override
    public void onConnected() {
        // Resetting here means a connection lost later gets the full MAX_RETRIES again.
        this.retryCount = 0;
        this.updateState(StateMapper.CONNECTED, "");
    }

    @Override
    public void onDisconnected() {
        this.updateState(StateMapper.DISCONNECTED, "");
    }

    /*
     * Retries after a delay, at most MAX_RETRIES times unless reconnect indefinitely is saved on
     */
    @Override
    public void onError(String error) {
        // Defaults to true, so with nothing saved the retries never stop.
        boolean indefinitely = this.prefs().getBoolean("reconnect_indefinitely", true);
        // A count of -1 never retries. With the limit in force and a count of 3, the condition is
        // false and ERROR is shown.
        if (this.retryCount >= 0 && (indefinitely || this.retryCount < MAX_RETRIES)) {
            this.retryCount++;
            Log.w(TAG, "onError, retry " + this.retryCount + ": " + error);
            this.updateState(StateMapper.RETRY, error);
            this.handler.postDelayed(this.retry, RETRY_DELAY_MS);
        } else {
            Log.e(TAG, "onError, " + error);
            this.updateState(StateMapper.ERROR, error);
        }
    }

    @Override
    public String deviceName() {
        // The setting can be null, for example under Robolectric, and then the model name is used.
        String name = Settings.Global.getString(this.getContentResolver(), "device_name");
        return name == null ? Build.MODEL : name;
    }

    @Override
    public String deviceId() {
        // Example: "Pixel 7" becomes "pixel_7", and "Ann's Phone" becomes "ann_s_phone"; any
        // character outside a-z and 0-9, non-ASCII letters included, becomes "_".
        return this.deviceName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
    }

    @Override
    public void logDevice() {
        Log.v(TAG, "manufacturer " + Build.MANUFACTURER);
    }

    @Override
    public void logModel() {
        Log.v(TAG, "model " + Build.MODEL);
    }

    @Override
    public List<Volume> volumes() {
        return this.volumes;
    }

    private SharedPreferences prefs() {
        // The same preferences file that the tests read and write directly.
        return this.getSharedPreferences("dk.cytetor.mqttvolumecontrol", MODE_PRIVATE);
    }

    private android.app.Notification notification() {
        // Channels exist only from API 26. Creating a channel whose id already exists is allowed,
        // so every start may call this.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                .setContentTitle(this.getString(R.string.app_name))
                .build();
    }
}
