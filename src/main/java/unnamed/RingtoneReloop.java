package unnamed;

import android.media.Ringtone;

import app.alrora.korr.CallSound;

/**
 * Restarts the ringtone while CallSound is looping, for releases before API 28 where the ringtone
 * cannot loop itself, and posts itself again.
 */
public final class RingtoneReloop implements Runnable {
   private static final long LOOP_MS = 2500L;

   @Override
   public void run() {
      if (!CallSound.looping) return;
      Ringtone tone = CallSound.ringtone;
      if (tone == null) return;
      try {
         if (!tone.isPlaying()) {
            tone.play();
         }
      } catch (Exception ignored) {
      }
      CallSound.main.postDelayed(this, LOOP_MS);
   }
}
