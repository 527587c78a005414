package dk.cytetor.mqttvolumecontrol;

import static dk.cytetor.mqttvolumecontrol.AppHost.app;
import static dk.cytetor.mqttvolumecontrol.AppHost.close;
import static dk.cytetor.mqttvolumecontrol.AppHost.open;
import static dk.cytetor.mqttvolumecontrol.AppHost.status;
import static dk.cytetor.mqttvolumecontrol.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The boot broadcast starts the service, which connects, only with autoconnect saved on */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    /* Saves the form as the user leaves the screen, which stops the service, then boots */
    static void closeAndBoot(MainActivity activity) throws Exception {
        // The service started by open must be up before leaving, so that it exists to stop itself.
        assertTrue(waitFor(() -> MqttVolService.instance != null, 5000));
        activity.textServer.setText("127.0.0.1");
        close();
        // Waiting for the old service to be gone makes a service seen after the boot a new one.
        assertTrue(waitFor(() -> MqttVolService.instance == null, 5000));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootStartsAndConnectsTheServiceOnlyWithAutoconnect() throws Exception {
        closeAndBoot(open());
        // Without autoconnect no service comes up within a second.
        assertFalse(waitFor(() -> MqttVolService.instance != null, 1000));
        MainActivity activity = open();
        activity.cbAuto.performClick();
        closeAndBoot(activity);
        // The helper's own state is checked, because no screen is open to show a status.
        assertTrue(waitFor(() -> MqttVolService.instance != null
                && MqttVolService.instance.helper.connectionState == state.StateMapper.CONNECTED, 10000));
        open();
        assertEquals("Connected", status());
    }
}
