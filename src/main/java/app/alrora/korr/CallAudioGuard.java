package app.alrora.korr;

import android.content.Context;
import android.media.AudioManager;

import unnamed.ActivityHolder;
import unnamed.CallMode;

/**
 * Keeps the app's own VoIP sounds off a cellular call, and puts call audio back to normal once no
 * call holds it.
 */
public final class CallAudioGuard {

    private CallAudioGuard() {}

    // A cellular call is being added: the VoIP ring stops. A cellular owner is left alone, since
    // CallSound ignores a stop from a non-owner.
    public static void silenceRingback(Context context) {
        CallSound.INSTANCE.stop(context, CallMode.VOIP);
    }

    // Posted after a cellular call is added, so a VoIP ring started meanwhile stops as well.
    public static void stopHeldTone(Context context) {
        silenceRingback(context);
    }

    // Normal mode, speaker off and the saved voice volume back, unless a VoIP call holds the call
    // audio, a cellular call is up or CallSound is ringing.
    public static void release(Context context) {
        if (ActivityHolder.callAudioHeld || YeivoInCallService.active != null
                || CallSound.INSTANCE.ownsAudio()) {
            return;
        }
        AudioManager audio = (AudioManager) context.getApplicationContext().getSystemService("audio");
        if (audio == null) {
            return;
        }
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setSpeakerphoneOn(false);
        Integer saved = ActivityHolder.savedVolume;
        if (saved != null) {
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, saved, 0);
            ActivityHolder.savedVolume = null;
        }
    }
}
