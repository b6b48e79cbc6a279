/*
 * Robolectric tests that drive cellular calls through TelecomCommands and check what the app
 * produces: notifications, CallSound state, events on the incall and call_log channels, and
 * replies from the telephony method channel. setUp resets the shared static state, installs a Dart
 * peer that records events, and starts MainActivity. The helpers then add calls, change their
 * state, tap notification actions and idle the main looper after each step, so every assertion
 * sees the settled result. TelecomCommands.seen holds each command the app sent, compared as
 * strings such as "telecom answerCall 1 0".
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
import android.service.notification.StatusBarNotification;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;

import host.TelecomCommands;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CallMode;

/** Job 8: cellular calls through YeivoInCallService, with the host's Telecom driving it. */
@RunWith(RobolectricTestRunner.class)
public class CellularCallTest {
    private ActivityController<MainActivity> main;
    private Application app;
    /**
     * Events the fake Dart peer receives, in arrival order; tests read the newest one through
     * last().
     */
    private final List<Map<?, ?>> inCall = new ArrayList<>();
    private final List<Map<?, ?>> callLog = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's static call state outlives a test; each test starts with no call.
        TelecomCommands.reset();
        YeivoInCallService.active = null;
        YeivoInCallService.currentCall = null;
        // Stops any ring or waiting cue that an earlier test left for the cellular mode.
        CallSound.INSTANCE.stop(app, CallMode.CELLULAR);
        // Stands in for the Dart side: method invocations get no reply, and only events on the
        // incall and call_log channels are recorded.
        BinaryMessenger.peer = new BinaryMessenger.DartPeer() {
            public void invoke(String channel, String method, Object args, MethodChannel.Result callback) { }

            public void event(String channel, Object event) {
                if (channel.equals("app.alrora.korr/incall")) inCall.add((Map<?, ?>) event);
                if (channel.equals("app.alrora.korr/call_log")) callLog.add((Map<?, ?>) event);
            }

            public void eventError(String channel, String code, String message, Object details) { }

            public void endOfStream(String channel) { }
        };
        // setup() takes the activity through create, start and resume, which gives the Flutter
        // engine that call() and the listens below use.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Subscribes to both event channels, as the Dart side would, before any call is added.
        main.get().getFlutterEngine().getDartExecutor().listen("app.alrora.korr/incall", null);
        main.get().getFlutterEngine().getDartExecutor().listen("app.alrora.korr/call_log", null);
        // Empties the queue of started activities so that tap's getNextStartedActivity sees only
        // what a notification opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Drops what the launch itself opened.
        }
    }

    /**
     * keyValues alternate name and value, so call("setCellularHold", "value", true) sends
     * {value=true}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String name
     * throws ClassCastException.
     */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // The callback writes the reply into this one-element array. It stays "no reply" if
        // nothing answers before idle returns, and an error reply becomes "error <code>".
        Object[] out = {"no reply"};
        main.get().getFlutterEngine().getDartExecutor().call(YeivoTelephony.CHANNEL, method, args, new MethodChannel.Result() {
            public void success(Object result) {
                out[0] = result;
            }

            public void error(String code, String message, Object details) { out[0] = "error " + code; }

            public void notImplemented() { out[0] = "notImplemented"; }
        });
        // Runs queued main-looper work so that any reply posted there lands in out[0] before it is
        // read.
        idle();
        return out[0];
    }

    /**
     * Robolectric's main looper runs posted work only when told to. Each helper idles so that
     * handlers, notifications and channel events settle before the next assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the id TelecomCommands gives the call; the expected commands below show ids "1" and
     * "2" in the order calls were added.
     */
    private String add(String number, boolean outgoing) throws Exception {
        String id = TelecomCommands.add(number, outgoing);
        idle();
        return id;
    }

    /**
     * state is a Call.STATE_* value and cause a DisconnectCause code; tests pass 0 when not
     * disconnecting.
     */
    private void state(String id, int state, int cause) throws Exception {
        TelecomCommands.setState(id, state, cause);
        idle();
    }

    /** The posted notification whose tag (or, untagged, id) starts with key. */
    private Notification notification(String key) {
        // Returns the first match by prefix, so "4401" finds the call notification and
        // "n+15550100" finds the missed-call alert for that number.
        for (StatusBarNotification sbn : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            String name = sbn.getTag() != null ? sbn.getTag() : String.valueOf(sbn.getId());
            if (name.startsWith(key)) return sbn.getNotification();
        }
        return null;
    }

    private String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Taps the action with this title and brings what it opens to MainActivity. */
    private void tap(Notification n, String action) throws Exception {
        for (Notification.Action a : n.actions) {
            // Compares the exact title text; an unknown title sends nothing, and the tap then only
            // idles.
            if (action.contentEquals(a.title)) a.actionIntent.send();
        }
        idle();
        // Delivers any activity the action started to the existing MainActivity through
        // onNewIntent, instead of starting a second activity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened != null) main.newIntent(opened);
        idle();
    }

    private static Map<?, ?> last(List<Map<?, ?>> events) {
        // Throws on an empty list, so an assertion through last() also proves that at least one
        // event arrived.
        return events.get(events.size() - 1);
    }

    @Test
    public void incomingCallRingsAndPostsAnswerAndDecline() throws Exception {
        add("+15550100", false);
        // A ringing incoming call makes the cellular mode the owner of CallSound's audio, read
        // from a private static field.
        assertEquals(CallMode.CELLULAR, ReflectionHelpers.getStaticField(CallSound.class, "activeOwner"));
        Notification n = notification("4401");
        assertEquals("Incoming call", title(n));
        assertEquals("Decline Answer", n.actions[0].title + " " + n.actions[1].title);
        assertEquals("added +15550100", last(inCall).get("event") + " " + last(inCall).get("number"));
    }

    @Test
    public void answerFromTheNotificationOpensTheInCallRoute() throws Exception {
        add("+15550100", false);
        tap(notification("4401"), "Answer");
        assertTrue(TelecomCommands.seen.contains("telecom answerCall 1 0"));
        // Answering stops the ring and leaves no owner, while the call notification keeps key 4401
        // and changes to the in-call title.
        assertNull(ReflectionHelpers.getStaticField(CallSound.class, "activeOwner"));
        assertEquals(Call.STATE_ACTIVE, last(inCall).get("state"));
        assertEquals("KUKU Call", title(notification("4401")));
        // consumeCallRoute tells the Dart side to open the in-call screen.
        assertEquals(true, ((Map<?, ?>) call("consumeCallRoute")).get("inCall"));
    }

    @Test
    public void declineRejectsAndLogsRejectedWithNoAlert() throws Exception {
        add("+15550100", false);
        tap(notification("4401"), "Decline");
        // Decline uses rejectCallWithReason on call 1 and logs the call as rejected. No call
        // notification or missed-call alert remains, and no call stays tracked.
        assertTrue(TelecomCommands.seen.contains("telecom rejectCallWithReason 1 1"));
        assertEquals("rejected", last(callLog).get("direction"));
        assertNull(notification("4401"));
        assertNull(notification("n+15550100"));
        assertNull(YeivoInCallService.active);
    }

    @Test
    public void secondCallWhileActivePlaysTheWaitingCue() throws Exception {
        // add returns the id that state then makes active, so the second call arrives during a
        // live call.
        state(add("+15550100", false), Call.STATE_ACTIVE, 0);
        add("+15550111", false);
        // The second call plays the waiting cue instead of the ringtone, and the shared call
        // notification names that caller.
        assertTrue(CallSound.waitingLoop);
        Notification n = notification("4401");
        assertEquals("Incoming call (waiting)", title(n));
        assertEquals("+15550111", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Decline now rejects the waiting call and leaves the active one.
        tap(n, "Decline");
        assertEquals("rejected", last(callLog).get("direction"));
        assertEquals("KUKU Call", title(notification("4401")));
    }

    @Test
    public void missedCallAlertsAndItsCallBackRoutesADial() throws Exception {
        // A missed disconnect logs "missed" and posts an alert tagged "n" plus the number. Its
        // Call back action opens MainActivity, and consumeCallRoute then yields that number to
        // dial.
        state(add("+15550100", false), Call.STATE_DISCONNECTED, DisconnectCause.MISSED);
        assertEquals("missed", last(callLog).get("direction"));
        Notification alert = notification("n+15550100");
        assertEquals("Missed call", title(alert));
        tap(alert, "Call back");
        assertEquals("+15550100", ((Map<?, ?>) call("consumeCallRoute")).get("number"));
        // A canceled call is logged as rejected, with no alert.
        state(add("+15550101", false), Call.STATE_DISCONNECTED, DisconnectCause.CANCELED);
        assertEquals("rejected", last(callLog).get("direction"));
        assertNull(notification("n+15550101"));
    }

    @Test
    public void answeredAndOutgoingCallsLogTheirDirectionAndDuration() throws Exception {
        String in = add("+15550100", false);
        state(in, Call.STATE_ACTIVE, 0);
        // The talk time runs on the wall clock, from when the call became active: 65 s ago.
        YeivoInCallService.active.getTracks().values().iterator().next().setConnectedAt(System.currentTimeMillis() - 65_000);
        state(in, Call.STATE_DISCONNECTED, DisconnectCause.REMOTE);
        assertEquals("incoming", last(callLog).get("direction"));
        // Expects 65: the connectedAt set above, plus the few milliseconds the test itself takes.
        assertEquals(65, last(callLog).get("durationSec"));
        String out = add("+15550122", true);
        // An outgoing call that is not yet active shows "Calling…". A busy end before it connects
        // logs 0 seconds and removes the call notification.
        assertEquals("Calling…", title(notification("4401")));
        state(out, Call.STATE_DISCONNECTED, DisconnectCause.BUSY);
        assertEquals("outgoing", last(callLog).get("direction"));
        assertEquals(0, last(callLog).get("durationSec"));
        assertNull(notification("4401"));
    }

    @Test
    public void inCallControlsActOnTheTrackedCalls() throws Exception {
        String first = add("+15550100", true);
        state(first, Call.STATE_ACTIVE, 0);
        // Hold on the single active call sends holdCall 1 and changes the notification title.
        call("setCellularHold", "value", true);
        assertEquals("On hold", title(notification("4401")));
        add("+15550111", false);
        // The first swap answers the ringing call, the second swaps the held and active calls.
        call("swapCellularCalls");
        call("swapCellularCalls");
        call("playCellularDtmf", "digit", "5");
        call("setCellularMuted", "value", true);
        call("setCellularSpeaker", "value", true);
        call("cycleCellularAudioRoute");
        // Expected order: hold call 1; the first swap answers call 2 with 0; the second swap holds
        // 2 and unholds 1; DTMF goes to active call 1; then mute. Speaker on sets route 8
        // (ROUTE_SPEAKER), and the cycle moves on to 5 (ROUTE_WIRED_OR_EARPIECE).
        assertEquals(List.of("telecom holdCall 1", "telecom answerCall 2 0", "telecom holdCall 2",
            "telecom unholdCall 1", "telecom playDtmfTone 1 5", "telecom mute true",
            "telecom setAudioRoute 8 null", "telecom setAudioRoute 5 null"), TelecomCommands.seen);
        // The newest event shows mute still on and the speaker off after the cycle.
        assertEquals("true false", last(inCall).get("muted") + " " + last(inCall).get("speaker"));
        // With a wired headset as the route, the cycle moves on to the speaker.
        TelecomCommands.audio(CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_WIRED_HEADSET | CallAudioState.ROUTE_SPEAKER, true);
        idle();
        call("cycleCellularAudioRoute");
        assertEquals("telecom setAudioRoute 8 null", TelecomCommands.seen.get(TelecomCommands.seen.size() - 1));
        // Clears the events so that index 0 is the first event resync sends.
        inCall.clear();
        assertEquals(true, call("resyncCellularCall"));
        assertEquals("focus", inCall.get(0).get("event"));
        // Each endCellularCall disconnects one tracked call. After both, nothing is tracked and
        // resync returns false.
        call("endCellularCall");
        call("endCellularCall");
        assertTrue(TelecomCommands.seen.containsAll(List.of("telecom disconnectCall 1", "telecom disconnectCall 2")));
        assertNull(YeivoInCallService.active);
        assertEquals(false, call("resyncCellularCall"));
    }

    @Test
    public void pendingLogsDrainOnceAndAlertsClear() throws Exception {
        state(add("+15550100", false), Call.STATE_DISCONNECTED, DisconnectCause.MISSED);
        // Draining removes the pending logs, so a second drain returns an empty list. The
        // missed-call alert stays until clearMissedCallAlerts removes it.
        List<?> drained = (List<?>) call("drainPendingCallLogs");
        assertEquals(1, drained.size());
        assertEquals("missed", ((Map<?, ?>) drained.get(0)).get("direction"));
        assertEquals(List.of(), call("drainPendingCallLogs"));
        assertNotNull(notification("n+15550100"));
        assertEquals(true, call("clearMissedCallAlerts"));
        assertNull(notification("n+15550100"));
        // Once every call has ended, CallSound holds no audio.
        assertFalse(CallSound.INSTANCE.ownsAudio());
    }
}
