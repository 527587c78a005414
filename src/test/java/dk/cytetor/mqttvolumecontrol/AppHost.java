/*
 * Keeps at most one screen controller and one service controller in static fields, and both the
 * tests and the interactive run go through open, close, serve and waitFor. waitFor does the
 * pumping: it advances the main looper in 20 ms steps, then calls serve, so a startService queued
 * by the app reaches MqttVolService and a service that stopped itself is destroyed. run reads
 * input lines on a background thread into a queue, which lets the main thread keep pumping while
 * no line arrives. It prints the views after each command and again whenever the status text
 * changes.
 */
package dk.cytetor.mqttvolumecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/*
 * The host's part, standing in for Android: launches MainActivity, makes Paho's MqttService bindable,
 * creates, starts and destroys MqttVolService as the app asks, and keeps the main looper running.
 * Run by the README's start command; it reads the user's lines from standard input and prints the
 * screen. The tests call its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Null while the screen is closed; status and print check for this.
     */
    static ActivityController<MainActivity> screen;
    /**
     * Created at the first start intent for MqttVolService, and cleared when the service stops
     * itself or reset runs.
     */
    static ServiceController<MqttVolService> service;
    // The app in which Paho's MqttService is bindable
    static Application bound;
    /**
     * The status at the last print; printOnStatusChange compares against it.
     */
    static String lastStatus;
    /**
     * How many toasts have already been printed.
     */
    static int toasts;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /* Launches MainActivity as the launcher does */
    static MainActivity open() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        // setup takes the activity through its lifecycle until it is visible.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return screen.get();
    }

    /* The back key: the screen is destroyed */
    static void close() {
        // Runs the activity's pause, stop and destroy callbacks, where the tests expect the form
        // to be saved and the receiver removed.
        screen.pause().stop().destroy();
        screen = null;
    }

    /*
     * Makes Paho's MqttService bindable, hands the app's service starts to MqttVolService and
     * destroys it when it stops itself
     */
    static void serve() {
        // Compared by identity, because each test gets a new Application that needs its own
        // binding.
        if (bound != app()) {
            bound = app();
            // A real MqttService is created and its binder registered, so a bindService call for
            // that component gets it.
            MqttService mqttService = Robolectric.setupService(MqttService.class);
            shadowOf(bound).setComponentNameAndServiceForBindService(new ComponentName(bound, MqttService.class),
                    mqttService.onBind(new Intent(bound, MqttService.class)));
        }
        // Drains every start intent queued since the last call.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // Paho's MqttService, started by its client, is already running
            if (!intent.getComponent().getClassName().equals(MqttVolService.class.getName())) {
                continue;
            }
            // Created only once; later starts reuse it, as Android does with a running service.
            if (service == null) {
                service = Robolectric.buildService(MqttVolService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Checked after the starts are handled, so a STOP is processed and the service destroyed
        // within the same call.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /* Ends what a test left: the service and its connection */
    static void reset() {
        // Runs while the service and its helper still exist, before destroy.
        if (service != null) {
            service.get().helper.dropConnection(true);
            service.destroy();
        }
        service = null;
        // The screen is forgotten without being destroyed; the next open builds a new one.
        screen = null;
    }

    /* Runs the main looper, with the clock going at real time, until the condition holds */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // With millis 0 the loop runs once: one pump step, then the condition; waitFor(() -> true,
        // 0) is therefore a single step.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            // Each step moves the Robolectric clock 20 ms and runs whatever is due, so the 3000 ms
            // retry delay passes after about 150 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            serve();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is checked after the condition, so the condition is always tried at
            // least once.
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    static String status() {
        return screen == null ? null : ((TextView)screen.get().findViewById(R.id.textViewStatus)).getText().toString();
    }

    static void print() {
        lastStatus = status();
        if (screen == null) {
            System.out.println("(no screen)");
        } else {
            // Walks the siblings of textServer, casting each to TextView.
            ViewGroup views = (ViewGroup)screen.get().findViewById(R.id.textServer).getParent();
            for (int i = 0; i < views.getChildCount(); i++) {
                View view = views.getChildAt(i);
                String line = app().getResources().getResourceEntryName(view.getId()) + " '"
                        + ((TextView)view).getText() + "'" + (view.isEnabled() ? "" : " disabled");
                if (view instanceof CompoundButton) {
                    line += ((CompoundButton)view).isChecked() ? " [x]" : " [ ]";
                }
                System.out.println(line);
            }
        }
        // Only toasts shown since the last print are reported; when there are several, only the
        // latest text is printed, along with the count.
        if (toasts < ShadowToast.shownToastCount()) {
            int count = ShadowToast.shownToastCount() - toasts;
            System.out.println("toast" + (count > 1 ? " (" + count + ", the last)" : "") + ": "
                    + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
        }
        System.out.println();
    }

    static void printOnStatusChange() {
        if (screen != null && !status().equals(lastStatus)) {
            print();
        }
    }

    @Test
    public void run() throws Exception {
        // Filled by the reader thread, so the main thread can poll with a 20 ms timeout and keep
        // the looper going between lines.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // End of input becomes "quit", so the loop ends.
            lines.add("quit");
        });
        // A daemon thread, so a readLine that is still blocked does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        open();
        // One pump step lets the START intent from open reach the service before the first print.
        waitFor(() -> true, 0);
        print();
        for (String line; ; ) {
            while ((line = lines.poll(20, TimeUnit.MILLISECONDS)) == null) {
                waitFor(() -> true, 0);
                printOnStatusChange();
            }
            // Split into at most three words, so typed text keeps its spaces: "type textServer my
            // broker" gives "my broker".
            String[] words = line.trim().split(" ", 3);
            // A view is looked up by resource entry name; an unknown name finds no view, so the
            // command falls through to the help line.
            View view = words.length > 1 && screen != null
                    ? screen.get().findViewById(app().getResources().getIdentifier(words[1], "id", app().getPackageName()))
                    : null;
            System.out.println("> " + line);
            if (words[0].equals("quit")) {
                break;
            } else if (words[0].equals("type") && view instanceof TextView) {
                ((TextView)view).setText(words.length == 3 ? words[2] : "");
            } else if (words[0].equals("tap") && words.length == 2 && view != null) {
                // A disabled view takes no touch
                if (view.isEnabled()) {
                    view.performClick();
                }
            } else if (words[0].equals("boot")) {
                app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            } else if (words[0].equals("close") && screen != null) {
                close();
            } else if (words[0].equals("open") && screen == null) {
                open();
            } else if (words[0].equals("wait") && words.length == 2) {
                // The condition is always false, so this runs the full time and prints each status
                // change; "wait 1.5" pumps for 1500 ms.
                waitFor(() -> {
                    printOnStatusChange();
                    return false;
                }, (long)(Double.parseDouble(words[1]) * 1000));
            } else {
                System.out.println("? type <view id> [text] | tap <view id> | boot | close | open | wait <seconds> | quit");
            }
            // One pump step after every command, so its effects show in the print.
            waitFor(() -> true, 0);
            print();
        }
    }
}
