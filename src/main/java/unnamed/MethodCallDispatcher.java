/*
 * Answers Flutter method-channel calls on Android, and kind picks which set of handlers serves
 * them. The call-engine branch covers ringing, call audio, the call listener service, wake alarms
 * and notifications. Its branches share static ActivityHolder state: values left pending elsewhere
 * are read once and cleared by the take methods, callAudioHeld is toggled by hold and release, and
 * savedVolume links earpieceLoud to restoreVoice. The korr_listener preferences are written by
 * startCallListener and setNotifyState and wiped by stopCallListener.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.alrora.korr.CallListenerService;
import app.alrora.korr.CallSound;
import app.alrora.korr.MailScheduleReceiver;
import app.alrora.korr.MainActivity;
import app.alrora.korr.R;
import app.alrora.korr.YeivoInCallService;
import app.alrora.korr.YeivoSms;
import app.alrora.korr.YeivoSpamStore;
import app.alrora.korr.YeivoTelephony;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
   // Selects the channel served: 0 = SMS, 1 = call engine, otherwise spam store / telephony.
   public final int kind;
   /**
    * Used directly for preferences and system services, and turned into the application context
    * wherever work may run after the call returns.
    */
   public final Context context;

   public MethodCallDispatcher(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) throws JSONException {
      switch (this.kind) {
         case 0:
            YeivoSms.INSTANCE.handle(this.context, call, result);
            return;
         case 1: {
            // Every ring start and stop in this dispatcher passes the same VOIP mode, so stopRing
            // and releaseCallScreen stop the sound that startRing began.
            CallMode callMode = CallMode.VOIP;
            Context appContext = this.context;
            // Only earpieceLoud and restoreVoice use this manager.
            AudioManager audio = (AudioManager)appContext.getSystemService("audio");
            // May be null when no MainActivity is held; several branches then take a context-only
            // path.
            MainActivity activity = ActivityHolder.activity;
            String method = call.method;
            // The switch is on the method name's hash code and each case confirms with equals. A
            // name that matches a hash but not the string breaks out to notImplemented.
            switch (method.hashCode()) {
               case -2129354318:
                  if (method.equals("startRing")) {
                     String peer = call.argument("peer");
                     if (peer == null) {
                        // A missing peer falls back to a fixed display name, and a missing video
                        // flag to false.
                        peer = "KUKU";
                     }

                     Boolean video = call.argument("video");
                     boolean isVideo = false;
                     if (video != null) {
                        isVideo = video;
                     }

                     // While a cellular in-call session is active, the VoIP ring is skipped but
                     // still reported as success, so the caller sees no error.
                     if (YeivoInCallService.active != null) {
                        Log.i("KorrEngine", "startRing ignored — cellular InCall active");
                        result.success(null);
                        return;
                     }

                     if (activity != null) {
                        CallSound.INSTANCE.start(activity, callMode);
                        CallScreen.showOverLockscreen(activity);
                        CallScreen.showIncomingScreen(activity, peer, isVideo);
                        // Brings MainActivity forward with the korr_incoming extra; SINGLE_TOP and
                        // REORDER_TO_FRONT reuse an existing instance rather than stacking a new
                        // one.
                        Intent incoming = new Intent(activity, MainActivity.class);
                        incoming.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        incoming.putExtra("korr_incoming", true);
                        activity.startActivity(incoming);
                     } else {
                        // Without an activity, the incoming-call work gets the application
                        // context, because the runnable may run after this call has returned.
                        Context ctx = appContext.getApplicationContext();
                        Runnable popTask = new IncomingCallRunnable(ctx, peer, isVideo);
                        // The runnable runs inline when already on the main thread; otherwise it
                        // is posted to the main looper.
                        if (LooperUtil.isSameLooper(Looper.myLooper(), Looper.getMainLooper())) {
                           popTask.run();
                        } else {
                           new Handler(Looper.getMainLooper()).post(popTask);
                        }
                     }

                     result.success(null);
                     return;
                  }
                  break;
               case -2067465548:
                  if (method.equals("startCallListener")) {
                     String user = call.argument("username");
                     if (user == null) {
                        user = "";
                     }

                     String relay = call.argument("relay");
                     if (relay == null) {
                        relay = "";
                     }

                     String token = call.argument("token");
                     if (token == null) {
                        token = "";
                     }

                     String pin = call.argument("pin");
                     if (pin == null) {
                        pin = "";
                     }

                     // The listener starts only with a non-blank username and relay, while token
                     // and pin may be empty. Either way the call reports success.
                     if (!StringUtils.isBlank(user) && !StringUtils.isBlank(relay)) {
                        CallListenerStarter.start(appContext, user, relay, token, pin);
                        if (activity != null) {
                           SharedPreferences prefs = activity.getSharedPreferences("korr_listener", Context.MODE_PRIVATE);
                           // Ask for the battery optimization exemption only once.
                           if (!prefs.getBoolean("asked_battery", false)) {
                              // The flag is stored before the exemption check and the settings
                              // launch. An app that is already exempt, or a launch that fails, is
                              // therefore never asked again until stopCallListener clears this
                              // preference file.
                              prefs.edit().putBoolean("asked_battery", true).apply();
                              if (!activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName())) {
                                 // Any failure to open the settings screen is swallowed, so the
                                 // listener start still succeeds.
                                 try {
                                    Intent batteryIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                    batteryIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivity(batteryIntent);
                                 } catch (Exception ignored) {
                                 }
                              }
                           }
                        }
                     }

                     result.success(null);
                     return;
                  }
                  break;
               case -1965329788:
                  if (method.equals("requestCallAlerts")) {
                     // The permission exists only from API 33, so older versions skip the request.
                     // The reply is sent at once, not after the user answers, and 2101 is the
                     // request code the activity's permission callback receives.
                     if (activity != null && Build.VERSION.SDK_INT >= 33
                             && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 2101);
                     }

                     result.success(null);
                     return;
                  }
                  break;
               case -1894869174:
                  if (method.equals("isDeviceLocked")) {
                     boolean locked;
                     try {
                        KeyguardManager kl = appContext.getSystemService(KeyguardManager.class);
                        // A missing KeyguardManager or any exception reports the device as
                        // unlocked.
                        if (kl != null && kl.isKeyguardLocked()) {
                           locked = true;
                        } else {
                           locked = false;
                        }
                     } catch (Exception e) {
                        locked = false;
                     }

                     result.success(locked);
                     return;
                  }
                  break;
               case -1890531406:
                  if (method.equals("scheduleMailWake")) {
                     Number atArg = call.argument("atMs");
                     // A missing atMs becomes 0, and any value of 0 or less schedules nothing but
                     // still returns success.
                     long atMs = atArg != null ? atArg.longValue() : 0L;
                     if (atMs > 0L) {
                        Context wakeCtx = appContext.getApplicationContext();
                        // The wake time is at least five seconds from now. With now at 1,000,000
                        // ms and atMs 1,002,000, the alarm is set for 1,005,000.
                        long earliest = System.currentTimeMillis() + 5000L;
                        long at = atMs;
                        if (atMs < earliest) {
                           at = earliest;
                        }

                        AlarmManager am = wakeCtx.getSystemService(AlarmManager.class);
                        if (am != null) {
                           Intent wake = new Intent(wakeCtx, MailScheduleReceiver.class).setAction("app.alrora.korr.MAIL_SCHEDULE_WAKE");
                           // The fixed request code 77 with FLAG_UPDATE_CURRENT yields the same
                           // PendingIntent on every call, so a new schedule replaces the pending
                           // wake rather than adding another.
                           PendingIntent pi = PendingIntent.getBroadcast(wakeCtx, 77, wake, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                           // Falls back to an inexact alarm when exact alarms are not allowed.
                           try {
                              if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                                 am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                              } else {
                                 am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                              }
                           } catch (SecurityException e) {
                              // A SecurityException from the exact call also ends in the inexact
                              // alarm.
                              am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                           }
                        }
                     }

                     result.success(null);
                     return;
                  }
                  break;
               case -1486003214:
                  if (method.equals("takePendingOpenChat")) {
                     // Read-and-clear: a second call returns null until something sets the value
                     // again.
                     String ticket = ActivityHolder.pendingChat;
                     ActivityHolder.pendingChat = null;
                     result.success(ticket);
                     return;
                  }
                  break;
               case -1485711791:
                  if (method.equals("takePendingOpenMail")) {
                     boolean open = ActivityHolder.pendingMailOpen;
                     String threadId = ActivityHolder.pendingMailThreadId;
                     ActivityHolder.pendingMailOpen = false;
                     ActivityHolder.pendingMailThreadId = null;
                     // With no pending open, the stored thread id is dropped along with the flag.
                     if (!open) {
                        result.success(null);
                        return;
                     }

                     Map map = MapUtils.mapOf(new KeyValue[]{new KeyValue("open", Boolean.TRUE), new KeyValue("threadId", threadId != null ? threadId : "")});
                     result.success(map);
                     return;
                  }
                  break;
               case -1354757167:
                  if (method.equals("releaseCallAudio")) {
                     // The held flag is cleared first. The same CallAudioReleaseTask instance then
                     // runs on the main thread immediately, again after 400 ms and again after
                     // 1200 ms.
                     ActivityHolder.callAudioHeld = false;
                     Context releaseCtx = appContext.getApplicationContext();
                     Handler h = new Handler(Looper.getMainLooper());
                     Runnable probe = new CallAudioReleaseTask(releaseCtx);
                     h.post(probe);
                     h.postDelayed(probe, 400L);
                     h.postDelayed(probe, 1200L);
                     result.success(null);
                     return;
                  }
                  break;
               case -1344336359:
                  if (method.equals("holdCallAudio")) {
                     // Only sets the shared flag; no audio setting is changed here.
                     ActivityHolder.callAudioHeld = true;
                     result.success(null);
                     return;
                  }
                  break;
               case -1299722668:
                  if (method.equals("stopCallListener")) {
                     Context listenerCtx = appContext.getApplicationContext();
                     // Clearing the whole korr_listener file also removes asked_battery and the
                     // muted, open_chat and names values from setNotifyState, before the service
                     // is stopped.
                     listenerCtx.getSharedPreferences("korr_listener", Context.MODE_PRIVATE).edit().clear().apply();
                     listenerCtx.stopService(new Intent(listenerCtx, CallListenerService.class));
                     result.success(null);
                     return;
                  }
                  break;
               case -977543320:
                  if (method.equals("showMailAlert")) {
                     String from = call.argument("from");
                     if (from == null) {
                        from = "";
                     }

                     String subject = call.argument("subject");
                     if (subject == null) {
                        subject = "";
                     }

                     String threadId = call.argument("threadId");
                     if (threadId == null) {
                        threadId = "";
                     }

                     MailNotifier.show(appContext, from, subject, threadId);
                     result.success(null);
                     return;
                  }
                  break;
               case -941324956:
                  if (method.equals("takePendingCallAction")) {
                     String ticket = ActivityHolder.pendingCallAction;
                     ActivityHolder.pendingCallAction = null;
                     result.success(ticket);
                     return;
                  }
                  break;
               case -778929409:
                  if (method.equals("pushToken")) {
                     SharedPreferences prefs = appContext.getSharedPreferences("korr_push", Context.MODE_PRIVATE);
                     String ticket = prefs.getString("device_token", null);
                     // A missing or blank token is replaced by a random UUID and stored, so later
                     // calls return that same value.
                     if (ticket == null || StringUtils.isBlank(ticket)) {
                        ticket = UUID.randomUUID().toString();
                        prefs.edit().putString("device_token", ticket).apply();
                     }

                     result.success(ticket);
                     return;
                  }
                  break;
               case -724220272:
                  if (method.equals("takePendingFlushScheduledMail")) {
                     Boolean pendingFlush = ActivityHolder.pendingFlushMail;
                     // The pending flush value is returned once and reset to false.
                     ActivityHolder.pendingFlushMail = false;
                     result.success(pendingFlush);
                     return;
                  }
                  break;
               case 129244422:
                  if (method.equals("setNotifyState")) {
                     // A missing muted list or names map is replaced by an empty one before being
                     // stored.
                     ArrayList muted = call.argument("muted");
                     if (muted == null) {
                        muted = new ArrayList();
                     }

                     String openChat = call.argument("openChat");
                     Map names = call.argument("names");
                     if (names == null) {
                        names = MapConstants.EMPTY_MAP;
                     }

                     JSONObject namesJson = new JSONObject();
                     // Each name value is stored as its toString text under its key.
                     for (Map.Entry e : (Set<Map.Entry>)names.entrySet()) {
                        namesJson.put((String)e.getKey(), e.getValue().toString());
                     }

                     // All three keys go through one editor and one apply: muted ids joined with
                     // commas, open_chat as an empty string when missing, and the names JSON.
                     appContext.getSharedPreferences("korr_listener", Context.MODE_PRIVATE).edit().putString("muted", CollectionUtils.joinToString(muted, ",", null, null, null, 62)).putString("open_chat", openChat != null ? openChat : "").putString("names", namesJson.toString()).apply();
                     result.success(null);
                     return;
                  }
                  break;
               case 1127676106:
                  if (method.equals("earpieceLoud")) {
                     // Remember the voice call volume so restoreVoice can put it back.
                     if (ActivityHolder.savedVolume == null) {
                        // Only saved when nothing is held yet, so repeated calls keep the volume
                        // from before the first one.
                        ActivityHolder.savedVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                     }

                     int mx = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                     // Sets 80 percent of the maximum, rounded down, with a floor of 1. A maximum
                     // of 7 gives 56/10=5, and a maximum of 1 gives 0, which is raised to 1.
                     int want = mx * 8 / 10;
                     if (want < 1) {
                        want = 1;
                     }

                     // Flags 0 changes the volume without showing the system volume UI.
                     audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, want, 0);
                     result.success(null);
                     return;
                  }
                  break;
               case 1190944319:
                  if (method.equals("takePendingOpenPulse")) {
                     boolean open = ActivityHolder.pendingOpenPulse;
                     String postId = ActivityHolder.pendingPulsePostId;
                     String profile = ActivityHolder.pendingPulseProfile;
                     // All three pending pulse fields are cleared together, even when no open is
                     // pending.
                     ActivityHolder.pendingOpenPulse = false;
                     ActivityHolder.pendingPulsePostId = null;
                     ActivityHolder.pendingPulseProfile = null;
                     if (!open) {
                        result.success(null);
                        return;
                     }

                     Map map = MapUtils.mapOf(new KeyValue[]{new KeyValue("open", Boolean.TRUE), new KeyValue("postId", postId != null ? postId : ""), new KeyValue("profile", profile != null ? profile : "")});
                     result.success(map);
                     return;
                  }
                  break;
               case 1224193056:
                  if (method.equals("showPulseAlert")) {
                     String title = call.argument("title");
                     if (title == null) {
                        title = "";
                     }

                     String body = call.argument("body");
                     if (body == null) {
                        body = "";
                     }

                     String postId = call.argument("postId");
                     if (postId == null) {
                        postId = "";
                     }

                     Context pulseCtx = appContext.getApplicationContext();
                     // Notification channels exist only from API 26, so older versions skip
                     // channel setup.
                     if (Build.VERSION.SDK_INT >= 26) {
                        NotificationManager nm = pulseCtx.getSystemService(NotificationManager.class);
                        ChannelSetup.prepareChannels();
                        nm.createNotificationChannel(ChannelFactory.create());
                     }

                     // The request code is the low 8 bits of the post id's hash plus 41, so it
                     // lies in 41..296; an empty post id hashes to 0 and gives 41. Posts whose
                     // hashes share those bits get the same code, and FLAG_UPDATE_CURRENT
                     // refreshes that PendingIntent's extras.
                     int code = (postId.hashCode() & 255) + 41;
                     Intent open = new Intent(pulseCtx, MainActivity.class);
                     open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     open.putExtra("yeivo_open_pulse", true);
                     // The post extra is added only for a non-blank id; otherwise the activity
                     // gets only the open flag.
                     if (!StringUtils.isBlank(postId)) {
                        open.putExtra("yeivo_open_pulse_post", postId);
                     }

                     PendingIntent content = PendingIntent.getActivity(pulseCtx, code, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                     NotificationBuilder b = new NotificationBuilder(pulseCtx, "yeivo_pulse");
                     b.notification.icon = R.drawable.ic_stat_call;
                     // A blank title or body is replaced by fixed text, and both are passed
                     // through limitLength.
                     b.contentTitle = NotificationBuilder.limitLength(StringUtils.isBlank(title) ? "KUKU Pulse" : title);
                     b.contentText = NotificationBuilder.limitLength(StringUtils.isBlank(body) ? "New activity on your post" : body);
                     b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                     b.contentIntent = content;
                     b.priority = NotificationCompat.PRIORITY_DEFAULT;
                     Notification n = b.build();
                     // The notification id is the low 8 bits of the title's hash plus 1400, in
                     // 1400..1655. A later alert with the same title replaces the earlier one.
                     pulseCtx.getSystemService(NotificationManager.class).notify((title.hashCode() & 255) + 1400, n);
                     result.success(null);
                     return;
                  }
                  break;
               case 1451315153:
                  if (method.equals("releaseCallScreen")) {
                     CallSound.INSTANCE.stop(appContext, callMode);
                     if (activity != null) {
                        CallScreen.active = false;
                        // Notification 1001 is the same id that stopRing cancels.
                        activity.getSystemService(NotificationManager.class).cancel(1001);
                        // The lock-screen helpers run only from API 27; older versions only clear
                        // the flag and cancel the notification.
                        if (Build.VERSION.SDK_INT >= 27) {
                           ScreenLockHelper.showOverLock(activity);
                           ScreenLockHelper.dismissKeyguard(activity);
                        }

                        // Clearing FLAG_KEEP_SCREEN_ON lets the display time out again after the
                        // call screen.
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                     } else {
                        CallScreen.active = false;
                        appContext.getSystemService(NotificationManager.class).cancel(1001);
                     }

                     result.success(null);
                     return;
                  }
                  break;
               case 1640531780:
                  if (method.equals("restoreVoice")) {
                     Number saved = ActivityHolder.savedVolume;
                     if (saved != null) {
                        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, saved.intValue(), 0);
                     }

                     // Cleared even when nothing was saved, so the next earpieceLoud records the
                     // current volume afresh.
                     ActivityHolder.savedVolume = null;
                     result.success(null);
                     return;
                  }
                  break;
               case 1714754898:
                  if (method.equals("stopRing")) {
                     CallSound.INSTANCE.stop(appContext, callMode);
                     // Same as the no-activity path of releaseCallScreen; window flags and
                     // lock-screen state are left untouched.
                     CallScreen.active = false;
                     appContext.getSystemService(NotificationManager.class).cancel(1001);
                     result.success(null);
                     return;
                  }
                  break;
               default:
                  break;
            }

            // Reached by any name without a branch here, and by a hash match whose name differs.
            result.notImplemented();
            return;
         }
         default: {
            Context context = this.context;
            // Shared empty default for the phone list syncs when the phones argument is missing.
            List emptyPhones = EmptyListHolder.INSTANCE;
            switch (call.method) {
               case "setSilenceUnknown":
                  YeivoSpamStore store = YeivoSpamStore.INSTANCE;
                  Boolean value = call.argument("value");
                  // A missing value turns silencing of unknown callers off.
                  store.setSilenceUnknown(context, value != null ? value : false);
                  result.success(true);
                  break;
               case "syncPhoneRegion":
                  String iso = call.argument("iso");
                  // The ISO code is trimmed, and a missing code is stored as an empty region.
                  String region = iso != null ? StringUtils.trim(iso).toString() : null;
                  if (region == null) {
                     region = "";
                  }

                  YeivoSpamStore.INSTANCE.setRegion(context, region);
                  result.success(true);
                  break;
               case "syncBlockedPhones":
                  List blockedArg = call.argument("phones");
                  List blocked = blockedArg != null ? blockedArg : emptyPhones;
                  YeivoSpamStore.INSTANCE.syncBlocked(context, blocked);
                  result.success(true);
                  break;
               case "syncKnownPhones":
                  List knownArg = call.argument("phones");
                  List known = knownArg != null ? knownArg : emptyPhones;
                  YeivoSpamStore.INSTANCE.syncKnown(context, known);
                  result.success(true);
                  break;
               default:
                  // Every other method name, and its Result, goes to the telephony handler.
                  YeivoTelephony.INSTANCE.handle(context, call, result);
            }

            return;
         }
      }
   }
}
