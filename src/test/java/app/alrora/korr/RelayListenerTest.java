/*
 * Drives CallListenerService end to end against a RelayServer. Each test starts the relay and
 * sends "startCallListener" through MethodCallDispatcher as the Dart side would. It then plays the
 * system by creating and starting the service that Robolectric recorded. Alerts are posted to the
 * relay, and the helpers poll in real time, idling the main looper, until the relay reports them
 * taken and the expected notification is up. The relay and service fields are shared by the
 * helpers and tearDown, which destroys the service before stopping the relay.
 */
package app.alrora.korr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import host.RelayServer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.MethodCallDispatcher;

/** Job 5: the relay listener polling the relay stand-in, started as the Dart side starts it. */
@RunWith(RobolectricTestRunner.class)
public class RelayListenerTest {
    private Application app;
    private NotificationManager nm;
    /**
     * Null until a test starts it; tearDown stops the relay only when it was set.
     */
    private RelayServer relay;
    /**
     * Built once per test by runStartedService and reused afterwards. A repeated startCallListener
     * therefore reaches the same service instance through startCommand instead of a second create.
     */
    private ServiceController<CallListenerService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (relay != null) relay.stop();
    }

    /**
     * Sends one method call through a new MethodCallDispatcher on the application. An error or
     * notImplemented reply becomes an AssertionError, so the test fails at the call that was
     * refused; a success result is ignored.
     */
    private void engine(String method, Map<String, Object> args) throws Exception {
        new MethodCallDispatcher(app, 1).onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) {
            }

            public void error(String code, String message, Object details) {
                throw new AssertionError(code + " " + message);
            }

            public void notImplemented() {
                throw new AssertionError(method);
            }
        });
    }

    /**
     * The relay URL is passed with a trailing slash. Token "T" is the same token every test gives
     * RelayServer.start.
     */
    private void startListener(String pin) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("username", "ann");
        args.put("relay", relay.url() + "/");
        args.put("token", "T");
        args.put("pin", pin);
        engine("startCallListener", args);
        runStartedService();
    }

    // Plays the system: creates and starts the service the app asked for.
    private void runStartedService() {
        // getNextStartedService pops the oldest recorded start, so each call consumes the intent
        // the preceding start produced. It fails the test when the app asked for no service at
        // all.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // create() runs only for the first start; later starts deliver their intent to the running
        // instance through onStartCommand.
        if (service == null) service = Robolectric.buildService(CallListenerService.class, started).create();
        service.withIntent(started).startCommand(0, 1);
    }

    /**
     * Checks the condition, then sleeps 20 ms and idles the main looper, up to 1000 rounds or
     * about 20 seconds. This lets work the listener posts to the main thread run. The final
     * assertTrue fails the test if the condition never held.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // Posts alerts and waits until the listener has taken them, then until what they show is up.
    private void post(String json, BooleanSupplier shown) throws InterruptedException {
        relay.post(json);
        // Waiting for delivered first ties the wait to the poll that took this post. A shown check
        // that is already true, such as () -> true, cannot pass before the listener has seen the
        // new alert.
        await(relay::delivered);
        await(shown);
    }

    /**
     * Returns the first posted notification whose title equals the text, or null. String.valueOf
     * turns a missing title into the text "null" instead of throwing.
     */
    private Notification titled(String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /**
     * The Intent saved in the content PendingIntent, which is what tapping the notification would
     * launch.
     */
    private static Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void callsChatsAndMailArriveOncePerId() throws Exception {
        relay = RelayServer.start(0, "T", false);
        startListener("");
        // Notification 1002 is checked right after the start, before any alert is posted, so the
        // start itself puts it up.
        assertNotNull(shadowOf(nm).getNotification(1002));
        // The saved relay setting equals relay.url() without the trailing slash that startListener
        // passed.
        assertEquals(relay.url(), service.get().getPrefs().getString("relay", null));

        post("{\"calls\":[{\"id\":\"c1\",\"from\":\"Bob\",\"video\":true}]}", () -> shadowOf(nm).getNotification(1001) != null);
        assertEquals("Bob", String.valueOf(shadowOf(nm).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT)));
        nm.cancel(1001);

        // The same call stays first in the list, but a message now gets its turn.
        post("{\"messages\":[{\"id\":\"m1\",\"from\":\"carol\",\"chat\":\"Team\",\"name\":\"The team\"}]}", () -> titled("The team") != null);
        // The cancelled call notification stays gone: call c1, still first in the relay's list,
        // was not alerted a second time.
        assertNull(shadowOf(nm).getNotification(1001));
        Notification chat = titled("The team");
        // The chat alert opens the chat by its chat field, "Team", while its title is the name
        // field, "The team".
        assertEquals("Team", opened(chat).getStringExtra("yeivo_open_chat"));

        Map<String, Object> state = new HashMap<>();
        state.put("muted", new ArrayList<>(Arrays.asList("dave")));
        state.put("openChat", "erin");
        state.put("names", new HashMap<>());
        // Mutes dave and marks erin's chat as open, with an empty names map.
        engine("setNotifyState", state);
        // Each post waits for the poll that takes it, so the last one shown means the others were seen.
        post("{\"messages\":[{\"id\":\"m2\",\"from\":\"dave\"}]}", () -> true);
        post("{\"messages\":[{\"id\":\"m3\",\"from\":\"erin\"}]}", () -> true);
        post("{\"messages\":[{\"id\":\"m4\",\"from\":\"frank\"}]}", () -> titled("frank") != null);
        assertNull(titled("dave"));
        assertNull(titled("erin"));

        post("{\"mail\":[{\"id\":\"e1\",\"from\":\"Gina\",\"subject\":\"Lunch\",\"thread\":\"t9\"}]}", () -> titled("Gina") != null);
        Notification mail = titled("Gina");
        // The mail alert carries both the open-mail flag and the thread id from the alert's thread
        // field.
        assertTrue(opened(mail).getBooleanExtra("yeivo_open_mail", false));
        assertEquals("t9", opened(mail).getStringExtra("yeivo_open_mail_thread"));
    }

    @Test
    public void httpsTakesAlertsOnlyWithTheRightPin() throws Exception {
        relay = RelayServer.start(0, "T", true);
        // The call is posted before the listener starts, so it waits on the relay until a poll
        // with a matching pin takes it.
        relay.post("{\"calls\":[{\"id\":\"c1\",\"from\":\"Bob\"}]}");
        startListener("00:11:22");
        // A fixed one-second wait instead of await, because the check is that nothing happens:
        // with the wrong pin the alert must stay undelivered.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(relay.delivered());
        assertNull(shadowOf(nm).getNotification(1001));

        // A repeated start only refreshes the settings; the loop retries with the new pin.
        startListener(" " + relay.fingerprint().toUpperCase() + " ");
        await(() -> shadowOf(nm).getNotification(1001) != null);
    }

    @Test
    public void bootRestartsFromSavedSettingsUntilStopped() throws Exception {
        relay = RelayServer.start(0, "T", false);
        startListener("");
        // Destroying and clearing the service makes runStartedService build a fresh instance for
        // the boot restart, so the restart works from saved settings alone.
        service.destroy();
        service = null;

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, so runStartedService can still take it next.
        Intent restarted = shadowOf(app).peekNextStartedService();
        assertEquals(relay.url(), restarted.getStringExtra("relay"));
        assertEquals("T", restarted.getStringExtra("token"));
        runStartedService();
        // The poll loop keeps the last call id in the service's username field: this one took it.
        post("{\"calls\":[{\"id\":\"c2\",\"from\":\"Bob\"}]}", () -> "c2".equals(service.get().lastCallId));
        await(() -> shadowOf(nm).getNotification(1001) != null);

        engine("stopCallListener", null);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // stopCallListener empties the korr_listener preferences, so the boot broadcast that
        // follows finds no settings and starts nothing.
        assertTrue(app.getSharedPreferences("korr_listener", 0).getAll().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
