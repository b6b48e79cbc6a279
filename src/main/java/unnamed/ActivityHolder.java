package unnamed;

import app.alrora.korr.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;

/**
 * State shared between the running activity, the receivers and the call-engine channel. The
 * pending fields are set by launch routing and taken once by the Dart side.
 */
public final class ActivityHolder {
   // The running MainActivity, or null while none is up.
   public static MainActivity activity;
   // The call-engine channel, on which callAction is invoked toward the Dart side.
   public static MethodChannel channel;

   // A call action ("decline") waiting for takePendingCallAction.
   public static String pendingCallAction;
   // The chat to open, lower-cased.
   public static String pendingChat;
   // Mail to open, optionally in a thread.
   public static boolean pendingMailOpen;
   public static String pendingMailThreadId;
   // Pulse to open, optionally at a post or a profile.
   public static boolean pendingOpenPulse;
   public static String pendingPulsePostId;
   public static String pendingPulseProfile;
   // Scheduled mail is due to be sent.
   public static boolean pendingFlushMail;

   // A VoIP call holds the call audio, so nothing puts it back to normal.
   public static boolean callAudioHeld;
   // Voice-call volume from before earpieceLoud, put back by restoreVoice.
   public static Integer savedVolume;

   private ActivityHolder() {
   }

   // The whole file as bytes.
   public static byte[] readBytes(File file) throws IOException {
      return FilesKt.readBytes(file);
   }
}
