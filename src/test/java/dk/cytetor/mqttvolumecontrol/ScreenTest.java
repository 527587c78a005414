/*
 * Exercises MainActivity with no service behind it: these tests never call waitFor, so serve never
 * runs, the START intent stays queued and no MqttVolService is created. Status changes come only
 * from UPDATE broadcasts the test sends itself. The tests check the default form and the reload of
 * stored settings, saving on leave and on Connect, the TLS port swap, and how an UPDATE sets the
 * controls and the toast.
 */
package dk.cytetor.mqttvolumecontrol;

import static dk.cytetor.mqttvolumecontrol.AppHost.app;
import static dk.cytetor.mqttvolumecontrol.AppHost.close;
import static dk.cytetor.mqttvolumecontrol.AppHost.open;
import static dk.cytetor.mqttvolumecontrol.AppHost.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/* The screen, its settings and its status */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void opensWithDefaultsThenSavedSettingsAndStartsService() {
        MainActivity activity = open();
        // Opening the screen queues a START for the service.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("START", start.getAction());
        assertEquals(MqttVolService.class.getName(), start.getComponent().getClassName());
        assertEquals("mqtt.example.com", activity.textServer.getText().toString());
        assertEquals("1883", activity.textPort.getText().toString());
        // Every check box is off by default except reconnect indefinitely.
        assertFalse(activity.cbTls.isChecked() || activity.cbTrustAny.isChecked() || activity.cbAuto.isChecked());
        assertTrue(activity.cbReconIndef.isChecked());
        assertEquals("Disconnected", status());
        close();
        // Written directly while the screen is closed, so the next open must read them from
        // storage; commit writes synchronously.
        app().getSharedPreferences("dk.cytetor.mqttvolumecontrol", 0).edit().putString("server", "broker.lan")
                .putString("port", "1884").putBoolean("tls", true).putBoolean("reconnect_indefinitely", false).commit();
        activity = open();
        assertEquals("broker.lan", activity.textServer.getText().toString());
        assertEquals("1884", activity.textPort.getText().toString());
        assertTrue(activity.cbTls.isChecked());
        assertFalse(activity.cbReconIndef.isChecked());
    }

    @Test
    public void formIsStoredOnLeavingAndOnConnect() {
        MainActivity activity = open();
        activity.textServer.setText("broker.lan");
        activity.textUsername.setText("volume");
        activity.cbAuto.performClick();
        // Leaving the screen saves the form, including the autoconnect click.
        close();
        activity = open();
        assertEquals("broker.lan", activity.textServer.getText().toString());
        assertEquals("volume", activity.textUsername.getText().toString());
        assertTrue(activity.cbAuto.isChecked());
        activity.textPort.setText("1884");
        activity.btnConnect.performClick();
        // Connect saves the form itself; the port is read back without closing the screen.
        assertEquals("1884", app().getSharedPreferences("dk.cytetor.mqttvolumecontrol", 0).getString("port", null));
    }

    @Test
    public void tlsSwapsOnlyTheDefaultPorts() {
        MainActivity activity = open();
        // Ticking TLS swaps 1883 and 8883 only while the port holds the other default; the custom
        // 1884 stays.
        activity.cbTls.performClick();
        assertEquals("8883", activity.textPort.getText().toString());
        activity.cbTls.performClick();
        assertEquals("1883", activity.textPort.getText().toString());
        activity.textPort.setText("1884");
        activity.cbTls.performClick();
        assertEquals("1884", activity.textPort.getText().toString());
    }

    @Test
    public void updateBroadcastSetsControlsStatusAndToast() {
        MainActivity activity = open();
        app().sendBroadcast(new Intent("dk.cytetor.mqttvolumecontrol.UPDATE").putExtra("state", "CONNECTED")
                .putExtra("error", ""));
        // Runs the delivery of the broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", status());
        // While connected, the connection fields and Connect are disabled, while Disconnect and
        // autoconnect stay enabled.
        assertFalse(activity.textServer.isEnabled() || activity.cbTls.isEnabled() || activity.btnConnect.isEnabled());
        assertTrue(activity.btnDisconnect.isEnabled() && activity.cbAuto.isEnabled());
        // An empty error shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        app().sendBroadcast(new Intent("dk.cytetor.mqttvolumecontrol.UPDATE").putExtra("state", "ERROR")
                .putExtra("error", "boom"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error", status());
        assertTrue(activity.textServer.isEnabled() && activity.btnConnect.isEnabled());
        assertFalse(activity.btnDisconnect.isEnabled());
        // The toast puts the error on the line after a fixed heading.
        assertEquals("Connection error:\nboom", ShadowToast.getTextOfLatestToast());
        // Only senders with the app's signature permission reach it, and none once the screen is closed
        assertEquals("dk.cytetor.mqttvolumecontrol.permission.UPDATE", shadowOf(app()).getRegisteredReceivers()
                .stream().filter(receiver -> receiver.broadcastReceiver == activity.updateReceiver).findAny().get()
                .broadcastPermission);
        close();
        // After close, no receiver for UPDATE is left registered.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("dk.cytetor.mqttvolumecontrol.UPDATE")));
    }
}
