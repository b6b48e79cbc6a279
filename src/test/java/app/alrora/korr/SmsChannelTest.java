/*
 * Exercises MainActivity's SMS method channel and its sms_events event channel under Robolectric.
 * Before each test the host is installed with SmsCommands.installHost and the app is made the
 * default SMS package and holder of the SMS role. Method calls go through the Flutter engine's
 * DartExecutor as the Dart side would send them. A DartPeer installed on BinaryMessenger collects
 * every sms_events event into events. Outgoing texts are read back from SmsCommands.Radio, and
 * incoming ones are broadcast with SmsCommands.deliverIntent. The compose activity and the
 * headless send service are started directly with the intents a phone would send.
 */
package app.alrora.korr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import host.SmsCommands;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

/** Jobs 2 and 3: the SMS channel, incoming SMS, alerts, the compose and respond-via-message entries. */
@RunWith(RobolectricTestRunner.class)
public class SmsChannelTest {
    private static final String CHANNEL = "app.alrora.korr/sms";
    private ActivityController<MainActivity> controller;
    private Application app;
    /**
     * Filled by the peer's event callback; JUnit creates a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        SmsCommands.installHost();
        app = RuntimeEnvironment.getApplication();
        // The app is the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        // The peer is a static field of BinaryMessenger, so tearDown sets it back to null to keep
        // the next test's engine from calling into this instance.
        BinaryMessenger.peer = new BinaryMessenger.DartPeer() {
            public void invoke(String channel, String method, Object args, MethodChannel.Result callback) {
            }

            public void event(String channel, Object event) {
                if (channel.equals("app.alrora.korr/sms_events")) events.add(event);
            }

            public void eventError(String channel, String code, String message, Object details) {
            }

            public void endOfStream(String channel) {
            }
        };
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Subscribes to sms_events as the Dart side does, before any test causes an event.
        controller.get().getFlutterEngine().getDartExecutor().listen("app.alrora.korr/sms_events", null);
    }

    @After
    public void tearDown() {
        BinaryMessenger.peer = null;
    }

    /**
     * keyValues alternates keys and values, so an odd count throws on the last key. The reply is
     * captured in a one-element array because the anonymous Result can only write through an
     * effectively final local. Idling the main looper lets a reply posted there arrive before
     * out[0] is read; a call that never replies returns null.
     */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Object[] out = new Object[1];
        controller.get().getFlutterEngine().getDartExecutor().call(CHANNEL, method, args, new MethodChannel.Result() {
            public void success(Object result) {
                out[0] = result;
            }

            public void error(String code, String message, Object details) {
                throw new AssertionError(method + ": " + code + " " + message);
            }

            public void notImplemented() {
                throw new AssertionError(method + " not implemented");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String method, Object... keyValues) {
        // Unchecked cast: a method that replies with something other than a list of maps fails
        // only where an element is used.
        return (List<Map<String, Object>>) call(method, keyValues);
    }

    /**
     * Broadcasts the incoming-SMS intent from SmsCommands, then idles the main looper so the
     * receivers and the events they send run before the test looks.
     */
    private void deliver(String from, String body) {
        app.sendBroadcast(SmsCommands.deliverIntent(from, body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * events.contains compares by map equality, so this matches only an event holding exactly the
     * single type key "inbox".
     */
    private static Map<String, Object> inbox() {
        Map<String, Object> m = new HashMap<>();
        m.put("type", "inbox");
        return m;
    }

    @Test
    public void sendToTwoRecipientsHandsTwoMessagesAndListsThemSent() {
        assertEquals(true, call("isDefaultSmsApp"));
        // The to field is comma-separated with a space. Each recipient gets its own message,
        // handed out in order, and the two end up as two threads.
        assertEquals(true, call("sendSms", "to", "+15550101, +15550102", "body", "Hi both"));
        List<String[]> handed = SmsCommands.Radio.take();
        assertEquals(2, handed.size());
        assertEquals("+15550101", handed.get(0)[0]);
        assertEquals("+15550102", handed.get(1)[0]);
        assertEquals("Hi both", handed.get(1)[1]);
        assertTrue(events.contains(inbox()));
        List<Map<String, Object>> threads = list("listConversations");
        assertEquals(2, threads.size());
        for (Map<String, Object> thread : threads) {
            List<Map<String, Object>> rows = list("listMessages", "threadId", thread.get("threadId"));
            assertEquals(1, rows.size());
            assertEquals("sent", rows.get(0).get("status"));
            assertEquals(true, rows.get(0).get("outgoing"));
            assertEquals("sms", rows.get(0).get("kind"));
            assertEquals("Hi both", rows.get(0).get("body"));
        }
    }

    @Test
    public void blankBodyOrNoRecipientSendsNothing() {
        // A body of only spaces, and a recipient list of only a comma and spaces, both answer
        // false. The checks below confirm nothing was handed out or stored.
        assertEquals(false, call("sendSms", "to", "+15550101", "body", "   "));
        assertEquals(false, call("sendSms", "to", " , ", "body", "Hello"));
        assertTrue(SmsCommands.Radio.take().isEmpty());
        assertTrue(list("listConversations").isEmpty());
    }

    @Test
    public void deliveredSmsIsStoredAlertedAndUnreadUntilMarkedRead() {
        deliver("+15550123", "Are you there?");
        assertTrue(events.contains(inbox()));
        List<Map<String, Object>> threads = list("listConversations");
        assertEquals(1, threads.size());
        Map<String, Object> thread = threads.get(0);
        assertEquals("+15550123", thread.get("address"));
        assertEquals("Are you there?", thread.get("snippet"));
        assertEquals(1, thread.get("unread"));
        assertEquals("personal", thread.get("lane"));
        // Looking up "(555) 0123" finds the message stored under +15550123, so address lookup
        // matches numbers written in another format.
        List<Map<String, Object>> rows = list("listMessages", "address", "(555) 0123");
        assertEquals(1, rows.size());
        assertEquals(false, rows.get(0).get("read"));

        // The alert opens MainActivity's messages route for the sender.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // get(0) assumes the delivered text produced the only notification.
        Notification alert = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("+15550123", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("yeivo_open_messages", false));
        assertEquals("+15550123", open.getStringExtra("yeivo_sms_address"));

        // Answers 1 here for a thread with one unread message; the later lists show both the
        // thread's unread count and the row's read flag updated.
        assertEquals(1, call("markThreadRead", "threadId", thread.get("threadId")));
        assertEquals(0, list("listConversations").get(0).get("unread"));
        assertEquals(true, list("listMessages", "address", "+15550123").get(0).get("read"));
    }

    @Test
    public void deleteMessageThenThread() {
        deliver("+15550123", "One");
        deliver("+15550123", "Two");
        // The thread id comes back as a Number and is narrowed to long before it is passed back as
        // an argument.
        long threadId = ((Number) list("listConversations").get(0).get("threadId")).longValue();
        List<Map<String, Object>> rows = list("listMessages", "threadId", threadId);
        assertEquals(2, rows.size());
        // The first row is "One", since "Two" is what remains after the delete.
        assertEquals(true, call("deleteMessage", "id", rows.get(0).get("id")));
        rows = list("listMessages", "threadId", threadId);
        assertEquals(1, rows.size());
        assertEquals("Two", rows.get(0).get("body"));
        // An id in the mms: form that matches no message answers false instead of failing.
        assertEquals(false, call("deleteMessage", "id", "mms:999"));
        assertEquals(1, call("deleteThread", "threadId", threadId));
        assertTrue(list("listMessages", "threadId", threadId).isEmpty());
        assertTrue(list("listConversations").isEmpty());
    }

    @Test
    public void smstoLinkThroughComposeOpensMainActivityWithTheRouteOnce() {
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550199?body=See%20you"));
        Robolectric.buildActivity(YeivoComposeSmsActivity.class, link).setup();
        // The compose entry forwards to MainActivity. The recorded start is taken here and handed
        // to the already running activity by hand.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // As on a phone, MainActivity is paused while the compose entry is in front and resumes after onNewIntent.
        controller.pause().newIntent(next).resume();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> route = new HashMap<>();
        route.put("address", "+15550199");
        route.put("body", "See you");
        Map<String, Object> notice = new HashMap<>(route);
        notice.put("type", "route");
        assertTrue(events.contains(notice));
        // The route is handed out once; a second consume answers null.
        assertEquals(route, call("consumeSmsRoute"));
        assertNull(call("consumeSmsRoute"));
    }

    @Test
    public void respondViaMessageSendsTheTextAndNothingWhenBlank() {
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:+15550144"))
            .putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        // A new service is built for each run; the second run reuses the same intent with only its
        // text replaced by spaces.
        Robolectric.buildService(YeivoHeadlessSmsSendService.class, respond).create().startCommand(0, 1);
        List<String[]> handed = SmsCommands.Radio.take();
        assertEquals(1, handed.size());
        assertEquals("+15550144", handed.get(0)[0]);
        assertEquals("Can't talk now", handed.get(0)[1]);
        respond.putExtra(Intent.EXTRA_TEXT, "  ");
        Robolectric.buildService(YeivoHeadlessSmsSendService.class, respond).create().startCommand(0, 2);
        assertTrue(SmsCommands.Radio.take().isEmpty());
    }
}
