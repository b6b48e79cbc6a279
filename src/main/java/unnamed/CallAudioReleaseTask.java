package unnamed;

import android.content.Context;

import app.alrora.korr.CallAudioGuard;

/**
 * Puts call audio back to normal unless a call holds it. Posted three times (now, after 400 ms
 * and after 1200 ms) by MainActivity's pause and resume and by releaseCallAudio.
 */
public final class CallAudioReleaseTask implements Runnable {
   public final Context context;

   public CallAudioReleaseTask(Context context) {
      this.context = context;
   }

   @Override
   public void run() {
      CallAudioGuard.release(this.context);
   }
}
