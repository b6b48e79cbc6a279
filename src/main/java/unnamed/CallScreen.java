package unnamed;

import android.os.Build;
import android.view.WindowManager;

import app.alrora.korr.MainActivity;

/**
 * The VoIP call screen. The screen itself is drawn by the Dart side; showing it brings MainActivity
 * over the lock screen while the call rings.
 */
public final class CallScreen {
   // The call screen is up; cleared by stopRing and releaseCallScreen.
   public static boolean active;
   // An incoming VoIP call is ringing; cleared when it is declined.
   public static boolean incomingRinging;

   private CallScreen() {
   }

   // Shows the activity over the lock screen, turns the screen on and keeps it on.
   public static void showOverLockscreen(MainActivity activity) {
      if (Build.VERSION.SDK_INT >= 27) {
         ScreenLockHelper.showOverLock(activity);
      } else {
         activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   // A ringing call's screen is up; the launch that follows shows it through showIncomingCall.
   public static void showIncomingScreen(MainActivity activity, String peer, boolean video) {
      incomingRinging = true;
      active = true;
   }

   // MainActivity was launched for an incoming call: while the call still rings (it is not
   // declined), bring the activity over the lock screen.
   public static void showIncomingCall(MainActivity activity) {
      if (!incomingRinging) return;
      showOverLockscreen(activity);
      active = true;
   }
}
