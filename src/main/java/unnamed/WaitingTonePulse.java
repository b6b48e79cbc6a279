/*
 * Runs on CallSound's main handler and reposts itself after each tone. Clearing waitingLoop or
 * nulling waitingTone ends the chain at the next run.
 */
package unnamed;

import android.media.ToneGenerator;

import app.alrora.korr.CallSound;

/** Plays the 400 ms call-waiting tone again every 4500 ms while CallSound.waitingLoop is set. */
public final class WaitingTonePulse implements Runnable {
   private static final long PULSE_MS = 4500L;
   private static final int TONE_MS = 400;

   @Override
   public void run() {
      if (!CallSound.waitingLoop) return;
      ToneGenerator tone = CallSound.waitingTone;
      if (tone == null) return;
      // A failing tone is ignored so the pulse keeps going.
      try {
         tone.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, TONE_MS);
      } catch (Exception ignored) {
      }
      CallSound.main.postDelayed(this, PULSE_MS);
   }
}
