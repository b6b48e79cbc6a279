/*
 * Plays ringing feedback for incoming calls: a looping ringtone with vibration for a new call, or
 * a short call-waiting beep with a lighter vibration pattern. All state is static and shared.
 * activeOwner records which CallMode owns the sound, so one mode cannot stop the other's sound and
 * VOIP cannot override CELLULAR. start saves the audio mode before switching to MODE_RINGTONE, and
 * startWaiting and stop restore it.
 */
package app.alrora.korr;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import unnamed.ChannelSetup;
import unnamed.CallMode;
import unnamed.ActivityHolder;
import unnamed.RingtoneHelper;
import unnamed.RingtoneReloop;
import unnamed.WaitingTonePulse;

public final class CallSound {

    private static final String TAG = "CallSound";
    private static final long LOOP_MS = 2500L;
    /**
     * The waiting beep lasts 400 ms, and waitingPulse is first posted 4500 ms after the beep
     * starts.
     */
    private static final long WAITING_PULSE_MS = 4500L;

    private static final int WAITING_TONE_MS = 400;

    public static final CallSound INSTANCE = new CallSound();

    public static Ringtone ringtone;
    public static ToneGenerator waitingTone;
    private static Vibrator vibrator;
    public static boolean looping;
    public static boolean waitingLoop;
    /**
     * Holds the audio mode from before the first start, or null when none is saved. Only a start
     * with nothing saved records it, so a preempting start keeps the original mode.
     */
    private static Integer savedAudioMode;

    private static CallMode activeOwner;
    /**
     * reloop and waitingPulse are posted to this main-looper handler, and stopAllSounds removes
     * them from the same handler.
     */
    public static final Handler main = new Handler(Looper.getMainLooper());

    private static final RingtoneReloop reloop = new RingtoneReloop();

    private static final WaitingTonePulse waitingPulse = new WaitingTonePulse();

    private CallSound() {}

    public synchronized boolean ownsAudio() {
        return activeOwner != null;
    }

    /**
     * Falls back to normal ringer mode if the query throws, so sound and vibration are attempted
     * rather than suppressed.
     */
    private final int ringerMode(AudioManager audio) {
        try {
            return audio.getRingerMode();
        } catch (Exception ignored) {
            return AudioManager.RINGER_MODE_NORMAL;
        }
    }

    /**
     * Timings are off/on pairs in ms, starting with a zero delay. The ring pattern is 700 on, 400
     * off, 700 on, 900 off, giving a 2.7 s cycle. The waiting pattern is two 180 ms buzzes 120 ms
     * apart, then 2400 ms off. Before API 26 the repeat index 0 loops the whole pattern. The
     * vibrator is stored only when the device has one, so stopAllSounds can cancel it.
     */
    private final void startVibrate(Context context, boolean waiting) {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager = context.getSystemService(VibratorManager.class);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) context.getSystemService("vibrator");
        }

        if (!vibrator.hasVibrator()) {
            return;
        }

        CallSound.vibrator = vibrator;
        long[] timings;
        if (waiting) {
            timings = new long[]{0L, 180L, 120L, 180L, 2400L};
        } else {
            timings = new long[]{0L, 700L, 400L, 700L, 900L};
        }

        try {
            if (Build.VERSION.SDK_INT >= 26) {
                VibrationEffect effect = ChannelSetup.createWaveform(timings);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(timings, 0);
            }
        } catch (Exception ex) {
            Log.w(TAG, "vibrate failed", ex);
        }
    }

    /**
     * Consumes the saved mode once. A saved in-call or communication mode is replaced by
     * MODE_NORMAL when neither YeivoInCallService.active nor ActivityHolder.callAudioHeld shows a
     * call holding audio. Any failure to set the mode is ignored.
     */
    private final void restoreAudioMode(Context context) {
        Integer saved = savedAudioMode;
        savedAudioMode = null;
        if (saved != null) {
            int mode = saved;
            if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
                if (YeivoInCallService.active == null && !ActivityHolder.callAudioHeld) {
                    mode = AudioManager.MODE_NORMAL;
                }
            }

            try {
                AudioManager audio = context.getApplicationContext().getSystemService(AudioManager.class);
                audio.setMode(mode);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each resource is stopped in its own try, so one failure does not leave the others playing,
     * and every field is nulled afterwards. It is called only from start, startWaiting and stop,
     * which all hold the instance lock.
     */
    private final void stopAllSounds() {
        looping = false;
        waitingLoop = false;
        main.removeCallbacks(reloop);
        main.removeCallbacks(waitingPulse);

        try {
            if (ringtone != null) {
                ringtone.stop();
            }
        } catch (Exception ignored) {
        }
        ringtone = null;

        try {
            if (waitingTone != null) {
                waitingTone.stopTone();
            }
            if (waitingTone != null) {
                waitingTone.release();
            }
        } catch (Exception ignored) {
        }
        waitingTone = null;

        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception ignored) {
        }
        vibrator = null;
    }

    /**
     * VOIP is refused while a cellular InCall is active or while CELLULAR owns the sound. CELLULAR
     * preempts VOIP, and the same owner starting again replaces its own sound. For example, with
     * CELLULAR ringing, start(VOIP) returns with nothing changed. With VOIP ringing,
     * start(CELLULAR) stops the VOIP sound and rings for CELLULAR.
     */
    public synchronized void start(Context context, CallMode owner) {
        if (owner == CallMode.VOIP) {
            if (YeivoInCallService.active != null) {
                Log.i(TAG, "start(VOIP) refused — cellular InCall active");
                return;
            }
        }

        CallMode previous = activeOwner;
        if (previous != null && previous != owner) {
            if (owner == CallMode.VOIP && previous == CallMode.CELLULAR) {
                Log.i(TAG, "start(VOIP) refused — owned by CELLULAR");
                return;
            }
            Log.i(TAG, "start(" + owner + ") preempts " + previous);
        }

        // Ownership is taken before the silent check, so even a silent start blocks a VOIP start
        // until stop releases it.
        activeOwner = owner;
        stopAllSounds();

        Context applicationContext = context.getApplicationContext();
        AudioManager audio = applicationContext.getSystemService(AudioManager.class);

        if (savedAudioMode == null) {
            savedAudioMode = audio.getMode();
        }

        int ringerMode = this.ringerMode(audio);
        // In silent mode nothing plays and the audio mode is left as is, although the old mode has
        // already been saved.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            Log.i(TAG, "ringer SILENT — no tone/vib (" + owner + ")");
            return;
        }

        audio.setMode(AudioManager.MODE_RINGTONE);

        // Vibrate mode gets MODE_RINGTONE and vibration but no ringtone; only normal mode plays
        // sound.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Falls back to the default notification sound when no default ringtone is set.
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            Ringtone tone = RingtoneManager.getRingtone(applicationContext, uri);
            if (tone != null) {
                tone.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                );

                if (Build.VERSION.SDK_INT >= 28) {
                    RingtoneHelper.enableLooping(tone);
                }

                try {
                    tone.play();
                } catch (Exception ex) {
                    Log.w(TAG, "ringtone play failed", ex);
                }
                // The tone is kept even if play threw, so stopAllSounds can still stop it.
                ringtone = tone;
                looping = true;

                // Before API 28 the ringtone cannot loop itself, so it is restarted periodically
                if (Build.VERSION.SDK_INT < 28) {
                    main.postDelayed(reloop, LOOP_MS);
                }
            }
        }

        startVibrate(applicationContext, false);
    }

    /**
     * Takes ownership as CELLULAR even over VOIP. It restores any saved audio mode instead of
     * switching to MODE_RINGTONE. The beep plays on the voice-call stream at volume 55 of 100.
     */
    public synchronized void startWaiting(Context context) {
        if (activeOwner == CallMode.VOIP) {
            Log.i(TAG, "startWaiting preempts VOIP");
        }

        activeOwner = CallMode.CELLULAR;
        stopAllSounds();
        restoreAudioMode(context);

        Context applicationContext = context.getApplicationContext();
        AudioManager audio = applicationContext.getSystemService(AudioManager.class);
        int ringerMode = this.ringerMode(audio);

        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            Log.i(TAG, "ringer SILENT — no waiting tone");
            return;
        }

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 55);
                waitingTone = toneGenerator;
                waitingLoop = true;
                toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, WAITING_TONE_MS);
                main.postDelayed(waitingPulse, WAITING_PULSE_MS);
            } catch (Exception ex) {
                Log.w(TAG, "ToneGenerator waiting failed", ex);
            }
        }

        startVibrate(applicationContext, true);
    }

    /**
     * A stop from a mode that does not own the sound is ignored. With no owner, any mode can stop,
     * which also restores a mode saved by an earlier start.
     */
    public synchronized void stop(Context context, CallMode owner) {
        CallMode current = activeOwner;
        if (current != null && current != owner) {
            Log.i(TAG, "stop(" + owner + ") ignored — owned by " + current);
            return;
        }

        activeOwner = null;
        stopAllSounds();
        restoreAudioMode(context);
    }
}
