/*
 * Points the app at ports 1891 to 1893, where nothing listens, so every connect fails and the
 * service's onError path runs. Each test uses its own port. A broker process is started only where
 * a test needs one, and tearDown destroys it along with the service.
 */
package dk.cytetor.mqttvolumecontrol;

import static dk.cytetor.mqttvolumecontrol.AppHost.open;
import static dk.cytetor.mqttvolumecontrol.AppHost.status;
import static dk.cytetor.mqttvolumecontrol.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* Errors and reconnect, against ports where nothing listens until the test starts a mosquitto */
@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    Process broker;

    @After
    public void tearDown() {
        AppHost.reset();
        if (broker != null) {
            broker.destroy();
        }
    }

    /**
     * reconnect indefinitely starts ticked, so one click turns it off.
     */
    static MainActivity connect(String port, boolean reconnectIndefinitely) throws Exception {
        MainActivity activity = open();
        if (!reconnectIndefinitely) {
            activity.cbReconIndef.performClick();
        }
        ServiceTest.tapConnect(activity, port);
        return activity;
    }

    void startBroker(String port) throws Exception {
        broker = new ProcessBuilder("mosquitto", "-p", port).inheritIO().start();
    }

    @Test
    public void failedConnectRetriesThreeTimesThenShowsError() throws Exception {
        connect("1891", false);
        // The first failure shows Retry and a toast carrying the error text.
        assertTrue(waitFor(() -> "Retry".equals(status()), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("32103"));
        // 15 s covers three retries, each about 3 s apart, plus the connect attempts.
        assertTrue(waitFor(() -> "Error".equals(status()), 15000));
        // Errors bring the count to 1, 2 and 3; the fourth error shows Error and leaves the count
        // at 3.
        assertEquals(3, MqttVolService.instance.retryCount);
    }

    @Test
    public void reconnectsIndefinitelyUntilTheBrokerIsThereAndAfterItIsLost() throws Exception {
        connect("1892", true);
        // A count above 3 shows the retries going past MAX_RETRIES; reaching it takes about 12 s
        // of 3 s delays.
        assertTrue(waitFor(() -> MqttVolService.instance.retryCount > 3, 20000));
        startBroker("1892");
        assertTrue(waitFor(() -> "Connected".equals(status()), 10000));
        broker.destroy();
        // The lost connection leads to Retry rather than Error, because onConnected had reset the
        // count.
        assertTrue(waitFor(() -> "Retry".equals(status()), 5000));
        startBroker("1892");
        assertTrue(waitFor(() -> "Connected".equals(status()), 10000));
    }

    @Test
    public void disconnectStopsRetrying() throws Exception {
        MainActivity activity = connect("1893", true);
        assertTrue(waitFor(() -> "Retry".equals(status()), 5000));
        activity.btnDisconnect.performClick();
        assertTrue(waitFor(() -> "Disconnected".equals(status()), 1000));
        // waitFor returns false on timeout, so this asserts the status stays Disconnected for 5 s
        // even though a retry had been posted.
        assertFalse(waitFor(() -> !"Disconnected".equals(status()), 5000));
    }
}
