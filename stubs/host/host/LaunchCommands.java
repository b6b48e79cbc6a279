// Stands in for what the user and the device do around MainActivity and the call engine: answering
// a permission prompt, leaving the app and coming back, the clock moving on, the lock screen, and
// the VoIP engine (WebRTC in the real app, not in this repository) taking the call audio.
// Console commands:
//   deny          the user denies the permission prompt on screen (the last `asks [...]`); after a
//                 first denial the system offers a rationale, after a second it asks no more
//   grant PERM... the user allows these in Settings, or on the prompt on screen if it asks only these
//   pause         the user leaves MainActivity
//   resume        the user comes back to it
//   close         the user closes it (back or swiped away): it is destroyed
//   later MS      the clock moves on MS ms without waiting (alarms due by then fire)
//   lock | unlock the device's lock screen
//   callaudio     the VoIP engine puts call audio in communication mode with the speaker on
// Printed when it changes: `audio mode=M speaker=B voice=V [ringtone] [vibrating]` (the device's
// audio state, the voice-call volume, and CallSound's ringtone and vibration) and
// `window showWhenLocked=B turnScreenOn=B keepScreenOn=B` (MainActivity over the lock screen).
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import app.alrora.korr.CallSound;
import app.alrora.korr.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public final class LaunchCommands {
    private static final String[] MODES = {"NORMAL", "RINGTONE", "IN_CALL", "IN_COMMUNICATION"};
    private static final Map<String, Integer> denials = new HashMap<>();
    private static ShadowActivity.IntentForResult prompt;
    private static String lastAudio;
    private static String lastWindow = "window showWhenLocked=false turnScreenOn=false keepScreenOn=false";

    private LaunchCommands() {
    }

    public static void install() {
        Console.register("deny", rest -> deny(Console.activity()));
        Console.register("grant", rest -> grant(rest.split("\\s+")));
        Console.register("pause", rest ->
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(Console.activity()));
        Console.register("resume", rest ->
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(Console.activity()));
        Console.register("close", rest -> {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            MainActivity activity = Console.activity();
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnDestroy(activity);
        });
        Console.register("later", rest ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))));
        Console.register("lock", rest -> lock(true));
        Console.register("unlock", rest -> lock(false));
        Console.register("callaudio", rest -> {
            AudioManager audio = Console.app().getSystemService(AudioManager.class);
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audio.setSpeakerphoneOn(true);
        });
        Console.addWatcher(LaunchCommands::printAudio);
        Console.addWatcher(LaunchCommands::printWindow);
    }

    /** The user denies the prompt on screen: each permission is denied, with a rationale only once. */
    public static void deny(MainActivity activity) {
        ShadowActivity.IntentForResult request = prompt(activity);
        if (request == null) {
            Console.print("no permission prompt");
            return;
        }
        String[] perms = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(Console.app()).denyPermissions(perms);
        int[] results = new int[perms.length];
        for (int i = 0; i < perms.length; i++) {
            int times = denials.merge(perms[i], 1, Integer::sum);
            shadowOf(Console.app().getPackageManager()).setShouldShowRequestPermissionRationale(perms[i], times == 1);
            results[i] = PackageManager.PERMISSION_DENIED;
        }
        answer(activity, request, perms, results);
        Console.print("denied " + request.requestCode + " " + Arrays.toString(perms));
    }

    private static void grant(String[] perms) {
        shadowOf(Console.app()).grantPermissions(perms);
        MainActivity activity = Console.activity();
        ShadowActivity.IntentForResult request = activity != null ? prompt(activity) : null;
        if (request == null) return;
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (!Arrays.asList(perms).containsAll(Arrays.asList(asked))) return;
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        answer(activity, request, asked, results);
        Console.print("granted " + request.requestCode + " " + Arrays.toString(asked));
    }

    /**
     * The permission prompt on screen: the newest permission request the activity started (Android
     * drops one made while another is up), until it is answered.
     */
    private static ShadowActivity.IntentForResult prompt(MainActivity activity) {
        ShadowActivity.IntentForResult next;
        ShadowActivity.IntentForResult newest = null;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (newest == null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) newest = next;
        }
        if (newest != null) prompt = newest;
        return prompt;
    }

    /** Ends the prompt through the activity's result path, as the permission controller answers it. */
    private static void answer(MainActivity activity, ShadowActivity.IntentForResult request, String[] perms, int[] results) {
        prompt = null;
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private static void lock(boolean locked) {
        KeyguardManager keyguard = Console.app().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(locked);
        shadowOf(keyguard).setIsDeviceLocked(locked);
    }

    private static void printAudio() {
        AudioManager audio = Console.app().getSystemService(AudioManager.class);
        int mode = audio.getMode();
        String line = "audio mode=" + (mode >= 0 && mode < MODES.length ? MODES[mode] : String.valueOf(mode))
            + " speaker=" + audio.isSpeakerphoneOn() + " voice=" + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            + (CallSound.ringtone != null ? " ringtone" : "")
            + (shadowOf(Console.app().getSystemService(Vibrator.class)).isVibrating() ? " vibrating" : "");
        if (line.equals(lastAudio)) return;
        if (lastAudio != null) Console.print(line);
        lastAudio = line;
    }

    private static void printWindow() {
        MainActivity activity = Console.activity();
        if (activity == null) return;
        ShadowActivity shadow = shadowOf(activity);
        boolean keepOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        String line = "window showWhenLocked=" + shadow.getShowWhenLocked() + " turnScreenOn=" + shadow.getTurnScreenOn()
            + " keepScreenOn=" + keepOn;
        if (line.equals(lastWindow)) return;
        Console.print(line);
        lastWindow = line;
    }
}
