package dk.cytetor.mqttvolumecontrol;

import static dk.cytetor.mqttvolumecontrol.AppHost.close;
import static dk.cytetor.mqttvolumecontrol.AppHost.open;
import static dk.cytetor.mqttvolumecontrol.AppHost.status;
import static dk.cytetor.mqttvolumecontrol.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Connect, remote control, Disconnect, TLS and stop, through the screen and the service against the local mosquitto */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    // The device id under Robolectric is its Build.MODEL, "robolectric"
    static final String DEVICE = "example.mqttvolumecontrol/robolectric";
    /**
     * The music level discovery config, cleared in setUp and checked for its command topic.
     */
    static final String LEVEL_CONFIG = "homeassistant/number/robolectric/music_level/config";
    MqttClient observer;
    // Last payload by topic; "r " + topic for a retained one
    final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Kept in memory only, so nothing is left on disk between tests.
        observer = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        observer.connect();
        // An empty retained payload removes the retained message on that topic.
        observer.publish(DEVICE, new byte[0], 1, true);
        observer.publish(LEVEL_CONFIG, new byte[0], 1, true);
        subscribe();
    }

    void subscribe() throws Exception {
        for (String topic : new String[] {"example.mqttvolumecontrol/#", "homeassistant/#"}) {
            // Example: "online" retained on DEVICE is stored under "r " + DEVICE, and a live
            // "online" under DEVICE.
            observer.subscribe(topic, (t, m) -> seen.put((m.isRetained() ? "r " : "") + t, m.toString()));
        }
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
        observer.disconnect();
    }

    /* Taps Connect on the open screen, once the service that it started runs */
    static void tapConnect(MainActivity activity, String port) throws Exception {
        // Connect is tapped only once the service that the screen started is running.
        assertTrue(waitFor(() -> MqttVolService.instance != null, 5000));
        activity.textServer.setText("127.0.0.1");
        activity.textPort.setText(port);
        activity.btnConnect.performClick();
    }

    static MainActivity connect(MainActivity activity, String port) throws Exception {
        tapConnect(activity, port);
        assertTrue(waitFor(() -> "Connected".equals(status()), 10000));
        return activity;
    }

    @Test
    public void connectWithUserPublishesDiscoveryAvailabilityAndStates() throws Exception {
        MainActivity activity = open();
        activity.textUsername.setText("volume");
        activity.textPassword.setText("secret");
        connect(activity, "1884");
        // Waits for the state of notification's mute switch before checking the others.
        assertTrue(waitFor(() -> seen.containsKey(DEVICE + "_notification/mute/state"), 5000));
        assertEquals("online", seen.get(DEVICE));
        for (String volume : new String[] {"music", "voice_call", "ring", "alarm", "notification"}) {
            assertNotNull(volume, seen.get(DEVICE + "_" + volume + "/level/state"));
            // A mute switch config appears only for streams built with a mute switch, so
            // voice_call has none.
            assertEquals(!volume.equals("voice_call"),
                    seen.containsKey("homeassistant/switch/robolectric/" + volume + "_mute/config"));
        }
        assertTrue(seen.get(LEVEL_CONFIG).contains("\"command_topic\":\"" + DEVICE + "_music/level/command\""));
        // Subscribing again brings the retained config and availability back with the retained
        // flag set.
        subscribe();
        assertTrue(waitFor(() -> seen.containsKey("r " + LEVEL_CONFIG) && "online".equals(seen.get("r " + DEVICE)),
                5000));
    }

    @Test
    public void commandsSetLevelAndMuteAndPublishTheirState() throws Exception {
        connect(open(), "1883");
        // Index 0 of the service's volume list is music.
        AudioManager audio = MqttVolService.instance.helper.callback.volumes().get(0).getAudio();
        // A level command of "4" should set the stream to 4 and be echoed on the level state
        // topic.
        observer.publish(DEVICE + "_music/level/command", "4".getBytes(), 1, false);
        assertTrue(waitFor(() -> "4".equals(seen.get(DEVICE + "_music/level/state")), 5000));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        observer.publish(DEVICE + "_music/mute/command", "on".getBytes(), 1, false);
        assertTrue(waitFor(() -> "on".equals(seen.get(DEVICE + "_music/mute/state")), 5000));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        observer.publish(DEVICE + "_music/mute/command", "off".getBytes(), 1, false);
        assertTrue(waitFor(() -> "off".equals(seen.get(DEVICE + "_music/mute/state")), 5000));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void disconnectPublishesOfflineRetainedOnTheAvailabilityTopic() throws Exception {
        MainActivity activity = connect(open(), "1883");
        assertTrue(waitFor(() -> "online".equals(seen.get(DEVICE)), 5000));
        activity.btnDisconnect.performClick();
        assertTrue(waitFor(() -> "Disconnected".equals(status()) && "offline".equals(seen.get(DEVICE)), 5000));
        // After Disconnect, the client reports that it is not connected.
        assertFalse(MqttVolService.instance.helper.client.isConnected());
        subscribe();
        assertTrue(waitFor(() -> "offline".equals(seen.get("r " + DEVICE)), 5000));
    }

    @Test
    public void aDroppedConnectionLeavesOfflineRetainedThroughTheWill() throws Exception {
        connect(open(), "1883");
        assertTrue(waitFor(() -> "online".equals(seen.get(DEVICE)), 5000));
        // A client with the app's id takes its session over: the broker drops the app's connection
        MqttClient takeover = new MqttClient("tcp://127.0.0.1:1883", MqttVolService.instance.helper.getClientId(),
                new MemoryPersistence());
        takeover.connect();
        takeover.disconnect();
        assertTrue(waitFor(() -> "offline".equals(seen.get(DEVICE)), 5000));
        subscribe();
        // A resubscribe must show the offline retained by the will.
        assertTrue(waitFor(() -> seen.containsKey("r " + DEVICE), 2000));
        assertEquals("offline", seen.get("r " + DEVICE));
    }

    @Test
    public void tlsConnectsWithTrustAnyAndRefusesTheSelfSignedBrokerWithout() throws Exception {
        MainActivity activity = open();
        activity.cbTls.performClick();
        activity.cbTrustAny.performClick();
        connect(activity, "8883");
        assertTrue(MqttVolService.instance.helper.client.getServerURI().startsWith("ssl://"));
        activity.btnDisconnect.performClick();
        assertTrue(waitFor(() -> "Disconnected".equals(status()), 5000));
        activity.cbTrustAny.performClick();
        activity.btnConnect.performClick();
        // Without trust any, the handshake with the self-signed broker fails and the error is
        // shown as a toast.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("SSLHandshake"));
        // Retry, not Error, because reconnect indefinitely is on by default.
        assertEquals("Retry", status());
    }

    @Test
    public void closingStopsTheServiceOnlyWhenDisconnected() throws Exception {
        connect(open(), "1883");
        close();
        // Half a second is enough for a stop to have happened if closing the screen caused one.
        waitFor(() -> false, 500);
        assertTrue(MqttVolService.instance.helper.client.isConnected());
        open().btnDisconnect.performClick();
        assertTrue(waitFor(() -> "Disconnected".equals(status()), 5000));
        close();
        // Once disconnected, leaving the screen makes the service stop itself, and serve then
        // destroys it.
        assertTrue(waitFor(() -> MqttVolService.instance == null, 5000));
    }
}
