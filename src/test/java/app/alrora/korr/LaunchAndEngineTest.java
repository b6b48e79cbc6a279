/*
 * Drives MainActivity under Robolectric and reaches it only as the Dart side would. Intents go in
 * through the activity controller, and answers come back by calling its method channels through
 * the Flutter engine's DartExecutor. Every helper idles the main looper afterwards, so replies,
 * posted work and started activities settle before an assertion. Calls from native code to Dart
 * are caught by a static BinaryMessenger peer that records them in invoked. Static call state in
 * CallSound and ActivityHolder is reset in setUp, so a ring or held audio from one test cannot
 * leak into the next.
 */
package app.alrora.korr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import host.LaunchCommands;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import unnamed.ActivityHolder;
import unnamed.CallMode;

/**
 * Jobs 1, 6 and 7: launch routing and the call-engine channel, through MainActivity's channels.
 * The app's packages are instrumented so that their clock is Robolectric's and a day can pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.alrora.korr", "unnamed"})
public class LaunchAndEngineTest {
    // Channel for the launch routing, ring, call audio and alert methods; call routes and SMS
    // routes are read from their own channels.
    private static final String ENGINE = "app.alrora.korr/engine";
    // Each native-to-Dart invoke is kept as the method, a space and the arguments' toString; for
    // example, callAction with the argument decline gives "callAction decline".
    private final List<String> invoked = new ArrayList<>();
    private Application app;
    private AudioManager audio;
    // Replaced by every launch, so call, deliverStartedActivity and the lifecycle steps always act
    // on the latest activity.
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // The app keeps its call state in statics, which outlive a test.
        CallSound.INSTANCE.stop(app, CallMode.VOIP);
        CallSound.INSTANCE.stop(app, CallMode.CELLULAR);
        // Starts every test with call audio not held, so a pause restores audio unless a test
        // holds it again.
        ActivityHolder.callAudioHeld = false;
        // Swaps the static peer so that calls from native code to Dart land here; only invoke is
        // recorded, and stream events and errors are dropped.
        BinaryMessenger.peer = new BinaryMessenger.DartPeer() {
            public void invoke(String channel, String method, Object args, MethodChannel.Result callback) {
                invoked.add(method + " " + args);
            }

            public void event(String channel, Object event) { }
            public void eventError(String channel, String code, String message, Object details) { }
            public void endOfStream(String channel) { }
        };
    }

    /** Launches MainActivity as the system does for this intent. */
    private MainActivity launch(Intent intent) {
        // Makes the intent explicit for MainActivity, as a resolved system launch would be.
        intent.setComponent(new ComponentName(app, MainActivity.class));
        // setup() runs create, start, postCreate, resume and visible; the controller is kept so
        // later newIntent and lifecycle calls reach this same instance.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs work posted to the main looper during startup before the test inspects the
        // activity.
        idle(0);
        return controller.get();
    }

    /** Hands the running single-top MainActivity the next activity start, as the system does. */
    private void deliverStartedActivity() {
        // Takes the next startActivity the app made; if there is none, the test fails here rather
        // than at a later, less clear assertion.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        // Single-top delivery: the intent reaches the running instance's onNewIntent, and no
        // second activity is built.
        controller.newIntent(next);
        idle(0);
    }

    private void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task due by then; with 0 it
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Calls a channel as the Dart side does: the reply, or "notImplemented" / "error CODE MESSAGE". */
    private Object call(String channel, String method, Object... keyValues) {
        // The array lets the anonymous Result store the reply; the value stays "no reply" if no
        // callback fires before idle returns.
        Object[] out = {"no reply"};
        // The pairs become the argument map, so a method called with no pairs gets an empty map
        // and not null.
        controller.get().getFlutterEngine().getDartExecutor().call(channel, method, map(keyValues), new MethodChannel.Result() {
            public void success(Object result) { out[0] = result; }
            public void error(String code, String message, Object details) { out[0] = "error " + code + " " + message; }
            public void notImplemented() { out[0] = "notImplemented"; }
        });
        idle(0);
        return out[0];
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads the varargs two at a time as key then value: ("peer", "ann", "video", true) gives
        // {peer=ann, video=true}. An odd count throws, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static Map<String, Object> route(String number, boolean place) {
        // Expected shape of a consumed call route; in these tests only number and placeCall vary.
        return map("openRecents", false, "number", number, "placeCall", place, "inCall", false);
    }

    private Notification notification(int id) {
        // Null when no notification with this id is posted, which the decline test relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void launchIntentsRouteOnceToTheDartSide() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yeivo://pulse/post/42")));
        // Edge to edge: no contrast scrim behind the transparent bars.
        assertFalse(activity.getWindow().isStatusBarContrastEnforced());
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());
        // A post link fills postId and leaves profile empty; the second take returns null, so each
        // route is handed over once.
        assertEquals(map("open", true, "postId", "42", "profile", ""), call(ENGINE, "takePendingOpenPulse"));
        assertNull(call(ENGINE, "takePendingOpenPulse"));
        // A new intent sets a new pending route, and the profile segment comes back lower-cased,
        // so Ann becomes ann.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("yeivo://pulse/profile/Ann")));
        assertEquals(map("open", true, "postId", "", "profile", "ann"), call(ENGINE, "takePendingOpenPulse"));
        // Routes also come from extras; the thread id is trimmed, so " t7 " becomes "t7".
        controller.newIntent(new Intent().putExtra("yeivo_open_mail", true).putExtra("yeivo_open_mail_thread", " t7 "));
        assertEquals(map("open", true, "threadId", "t7"), call(ENGINE, "takePendingOpenMail"));
        assertNull(call(ENGINE, "takePendingOpenMail"));
        controller.newIntent(new Intent().putExtra("yeivo_open_chat", " Bob "));
        // The chat peer is trimmed and lower-cased, so " Bob " becomes "bob".
        assertEquals("bob", call(ENGINE, "takePendingOpenChat"));
        assertNull(call(ENGINE, "takePendingOpenChat"));
    }

    @Test
    public void lockStateAlertsRequestAndUnknownMethods() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Robolectric's keyguard starts unlocked; setting the shadow flag flips the answer.
        assertEquals(false, call(ENGINE, "isDeviceLocked"));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals(true, call(ENGINE, "isDeviceLocked"));
        // The launch's notification prompt is on screen (the call-log request waits for it); once
        // it is denied, the alerts request shows it again.
        assertEquals(2101, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        LaunchCommands.deny(activity);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // requestCallAlerts replies null and shows the notification prompt again under the same
        // request code, 2101.
        assertNull(call(ENGINE, "requestCallAlerts"));
        assertEquals(2101, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // Unknown methods answer notImplemented rather than an error.
        assertEquals("notImplemented", call(ENGINE, "noSuchMethod"));
    }

    @Test
    public void telSmsAndRecentsIntentsBecomeRoutes() {
        launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")));
        // DIAL only fills in the number; placeCall stays false, and the route can be taken once.
        assertEquals(route("5550100", false), call(YeivoTelephony.CHANNEL, "consumeCallRoute"));
        assertNull(call(YeivoTelephony.CHANNEL, "consumeCallRoute"));
        // Without the dialer role CALL cannot place the call natively; the Dart side is asked to.
        controller.newIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550101")));
        assertEquals(route("5550101", true), call(YeivoTelephony.CHANNEL, "consumeCallRoute"));
        controller.newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550102?body=Hi%20there")));
        // The smsto query body is URL-decoded, so %20 becomes a space, and the address is the
        // number before the query.
        assertEquals(map("address", "5550102", "body", "Hi there"), call("app.alrora.korr/sms", "consumeSmsRoute"));
        assertNull(call("app.alrora.korr/sms", "consumeSmsRoute"));
        // A recents open that carries a missed number also yields a call route, with the number
        // trimmed.
        controller.newIntent(new Intent(Intent.ACTION_DIAL).putExtra("yeivo_open_recents", true)
            .putExtra("yeivo_missed_number", " 5550103 "));
        assertEquals(route("5550103", false), call(YeivoTelephony.CHANNEL, "consumeCallRoute"));
        // A launch's CALL is not placed again when the activity is recreated (a rotation).
        launch(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550104")));
        assertEquals(route("5550104", true), call(YeivoTelephony.CHANNEL, "consumeCallRoute"));
        // Rebuilds the activity as a rotation does; the null below shows that the launch's CALL
        // route is not queued a second time.
        controller.recreate();
        assertNull(call(YeivoTelephony.CHANNEL, "consumeCallRoute"));
    }

    @Test
    public void permissionsAreAskedDailyAndASecondDenialGoesToSettings() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // On a first launch the call-log prompt follows the notification prompt.
        assertEquals(2101, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        LaunchCommands.deny(activity);
        controller.pause().resume();
        // Once the notification prompt (2101) is denied, the next resume shows the call-log prompt
        // (2102).
        assertEquals(2102, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        LaunchCommands.deny(activity);
        // Within the day nothing is asked again.
        controller.pause().resume();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // A day later the rationale allows one more prompt, which shows since the first one ended.
        idle(Duration.ofHours(25).toMillis());
        controller.pause().resume();
        assertEquals(2102, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // While one more prompt can still be shown, the state does not ask for a trip to settings.
        assertEquals(map("granted", false, "needsSettings", false), call(YeivoTelephony.CHANNEL, "callLogPermissionState"));
        LaunchCommands.deny(activity);
        // After the second denial, a day later no prompt appears and needsSettings becomes true,
        // so the Dart side has to send the user to settings.
        idle(Duration.ofHours(25).toMillis());
        controller.pause().resume();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals(map("granted", false, "needsSettings", true), call(YeivoTelephony.CHANNEL, "callLogPermissionState"));
    }

    @Test
    public void startRingShowsTheCallScreenAndStopRingStopsIt() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // With peer and video set, startRing replies null, puts audio in ringtone mode, starts
        // vibration and starts the call screen as an activity.
        assertNull(call(ENGINE, "startRing", "peer", "ann", "video", true));
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Feeding that start back to the running activity makes it show over the lock screen and
        // keep the screen on.
        deliverStartedActivity();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // stopRing returns audio to normal mode and ends the vibration.
        assertNull(call(ENGINE, "stopRing"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // A ring without a peer; releaseCallScreen stops it and lets the screen sleep.
        call(ENGINE, "startRing");
        deliverStartedActivity();
        // releaseCallScreen also clears FLAG_KEEP_SCREEN_ON, which is checked as zero after
        // masking.
        assertNull(call(ENGINE, "releaseCallScreen"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void declineOnTheCallNotificationReachesTheDartSideOnce() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Tears the activity down, so the ring has no screen to start in and must come through
        // notification 1001.
        controller.pause().stop().destroy();
        assertNull(call(ENGINE, "startRing", "peer", "bob"));
        Notification ring = notification(1001);
        assertNotNull(ring.fullScreenIntent);
        assertEquals("Decline", ring.actions[0].title.toString());
        // Fires the Decline PendingIntent as a tap would, then idles so that whatever it triggers
        // runs.
        ring.actions[0].actionIntent.send();
        idle(0);
        // With no activity up, the decline reaches the Dart side through the launch it starts.
        launch(shadowOf(app).getNextStartedActivity());
        assertTrue(invoked.toString(), invoked.contains("callAction decline"));
        assertNull(notification(1001));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // The decline is also kept as a pending action for a Dart side that starts later, and it
        // can be taken once.
        assertEquals("decline", call(ENGINE, "takePendingCallAction"));
        assertNull(call(ENGINE, "takePendingCallAction"));
    }

    @Test
    public void heldCallAudioSurvivesPauseAndResumeUntilReleased() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Voice-call volume before earpieceLoud, so the test can check that restoreVoice returns
        // to it.
        int before = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(true);
        // Marks call audio as held, so the pause and resume below leave the mode and the speaker
        // alone.
        call(ENGINE, "holdCallAudio");
        call(ENGINE, "earpieceLoud");
        // earpieceLoud sets voice-call volume to 80% of the maximum, with a floor of 1: a maximum
        // of 5 gives 5 * 8 / 10 = 4, and a maximum of 1 gives 0, which is raised to 1.
        int loud = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 8 / 10);
        assertEquals(loud, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        controller.pause().resume();
        // Moves the clock 1.3 s past the resume, so any delayed audio work has run before the mode
        // and speaker are checked.
        idle(1300);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        call(ENGINE, "restoreVoice");
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // After releaseCallAudio, the same wait shows the mode back to normal and the speaker off.
        assertNull(call(ENGINE, "releaseCallAudio"));
        idle(1300);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // Not held: leaving the app puts call audio back at once.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        controller.pause();
        idle(0);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void mailAndPulseAlertsOpenTheirRoutesWhenTapped() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // showMailAlert replies null and posts a notification titled with the sender.
        assertNull(call(ENGINE, "showMailAlert", "from", "Ann", "subject", "Hi", "threadId", "t9"));
        Notification mail = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Ann", mail.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap starts MainActivity; once that start is delivered, the mail route carries the
        // thread id t9.
        mail.contentIntent.send();
        deliverStartedActivity();
        assertEquals(map("open", true, "threadId", "t9"), call(ENGINE, "takePendingOpenMail"));
        call(ENGINE, "showPulseAlert", "title", "Pulse", "body", "liked", "postId", "p1");
        // The pulse alert's id is 1400 plus the low 8 bits of the title's hashCode, so it lies
        // between 1400 and 1655; the test works it out the same way.
        notification(("Pulse".hashCode() & 255) + 1400).contentIntent.send();
        deliverStartedActivity();
        assertEquals(map("open", true, "postId", "p1", "profile", ""), call(ENGINE, "takePendingOpenPulse"));
    }

    @Test
    public void scheduledMailWakeFiresNoSoonerThanFiveSeconds() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // With no listener username or relay stored, scheduleMailWake sets no alarm.
        assertNull(call(ENGINE, "scheduleMailWake"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // apply() updates the in-memory preferences at once, so the next call sees the username
        // and relay.
        app.getSharedPreferences("korr_listener", 0).edit().putString("username", "ann").putString("relay", "http://127.0.0.1:1").apply();
        long now = ShadowSystem.currentTimeMillis();
        call(ENGINE, "scheduleMailWake", "atMs", now + 1000L);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The request was for now + 1000, but the alarm lands at now + 5000, because a time less
        // than five seconds away is pushed out to five.
        assertEquals(now + 5000L, alarm.triggerAtTime);
        // Firing the alarm posts notification 1006 and starts CallListenerService.
        alarm.operation.send();
        idle(0);
        assertEquals("A scheduled email is ready to send",
            notification(1006).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CallListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The wake also leaves a mail open with no thread and a one-shot flag to flush scheduled
        // mail: true once, then false.
        assertEquals(map("open", true, "threadId", ""), call(ENGINE, "takePendingOpenMail"));
        assertEquals(true, call(ENGINE, "takePendingFlushScheduledMail"));
        assertEquals(false, call(ENGINE, "takePendingFlushScheduledMail"));
    }
}
