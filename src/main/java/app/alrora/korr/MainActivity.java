/*
 * Hosts the Flutter UI and takes every launch and new intent for the app. onCreate sets up an
 * edge-to-edge window before the Flutter engine starts, asks for notification and call-log
 * permissions, and routes the launch intent; onNewIntent routes later intents the same way.
 * routeLaunchIntent turns intent extras and sms, tel and deep-link URIs into pending values in
 * ActivityHolder or into routes stashed on the telephony and SMS singletons, which the Dart side
 * reaches through the channels made in configureFlutterEngine. The notificationPromptOpen flag
 * ties the two permission flows together, so that a call-log request is not made while the
 * notification prompt is open.
 */
package app.alrora.korr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Locale;

import unnamed.CallAudioReleaseTask;
import unnamed.CallScreen;
import unnamed.CallbackTask;
import unnamed.ActivityHolder;
import unnamed.PermissionHelper;
import unnamed.LayoutParamsHelper;
import unnamed.LooperUtil;
import unnamed.MailNotifier;
import unnamed.MethodCallDispatcher;
import unnamed.StringEquals;
import unnamed.StringUtils;
import unnamed.Api29WindowHelper;
import unnamed.SystemBarAppearance;
import unnamed.LegacyInsetsController;
import unnamed.Api26InsetsController;
import unnamed.Api30InsetsController;
import unnamed.Api35InsetsController;

public final class MainActivity extends FlutterActivity {
   // True from the launch's notification request until its answer arrives.
   private boolean notificationPromptOpen;

   /**
    * Removes the extra before acting on it, so the repeated calls from onResume and onNewIntent
    * with the same intent handle one action only once. The action is stored in ActivityHolder and
    * also handed to a CallbackTask posted to the main looper, so it runs on the main thread
    * whatever thread calls this.
    */
   public static void consumeCallAction(Intent intent) {
      if (intent == null) return;
      String action = intent.getStringExtra("korr_call_action");
      if (action == null) return;
      intent.removeExtra("korr_call_action");
      ActivityHolder.pendingCallAction = action;
      new Handler(Looper.getMainLooper()).post(new CallbackTask(action, 27));
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // Set before super.onCreate, so code that reads ActivityHolder.activity during startup
      // already sees this instance; onResume sets it again and onDestroy clears it.
      ActivityHolder.activity = this;
      // All window setup runs before super.onCreate, ahead of the Flutter view being attached.
      Window w = getWindow();
      // Edge-to-edge: the app handles the system insets itself.
      MailNotifier.setDecorFitsSystemWindows(w, false);
      w.setStatusBarColor(Color.TRANSPARENT);
      w.setNavigationBarColor(Color.TRANSPARENT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         Api29WindowHelper.configure(w);
      }
      // Changes to the layout attributes take effect only when written back with setAttributes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         WindowManager.LayoutParams lp = getWindow().getAttributes();
         LayoutParamsHelper.applyCutoutMode(lp);
         w.setAttributes(lp);
      }
      // Called for its effect: it makes the window create its decor view before the insets
      // controllers below are built on it.
      w.getDecorView();
      // Picks the newest controller the device supports (API 35+, 30+, 26+, otherwise the legacy
      // one); for example, a device on API 33 gets Api30InsetsController.
      SystemBarAppearance insets;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
         insets = new Api35InsetsController(w);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         insets = new Api30InsetsController(w);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         insets = new Api26InsetsController(w);
      } else {
         insets = new LegacyInsetsController(w);
      }
      insets.setAppearanceLightStatusBars(true);
      insets.setAppearanceLightNavigationBars(true);
      super.onCreate(savedInstanceState);
      // Notification runtime permission on Android 13+.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         if (PermissionHelper.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
               != PackageManager.PERMISSION_GRANTED) {
            // 2101 keeps this result apart from the call-log request, which uses 2102. Set before
            // the request, since a dropped request answers at once.
            notificationPromptOpen = true;
            PermissionHelper.requestPermissions(this,
               new String[] { "android.permission.POST_NOTIFICATIONS" }, 2101);
         }
      }
      // onResume calls this again; the daily gate keeps the two calls from prompting twice. While
      // the notification prompt is open this returns, and the onResume after it asks.
      requestCallLogPermissions();
      // Launched for an incoming call: show the incoming-call screen.
      Intent launch = getIntent();
      if (launch != null && launch.getBooleanExtra("korr_incoming", false)) {
         CallScreen.showIncomingCall(this);
      }
      // Runs after the incoming-call check, so the call screen is shown before any routing. A
      // recreated activity gets the same intent, which was routed already.
      if (savedInstanceState == null) routeLaunchIntent(getIntent());
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only the notification request code clears the flag, and the call-log result under 2102
      // leaves it alone. The next onResume then makes the call-log request that was held back.
      if (requestCode == 2101) notificationPromptOpen = false;
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   // Creates the channels the Dart side talks to and hands each its handler or event source.
   @Override
   public void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);
      BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
      Context app = getApplicationContext();
      // Each method channel gets its own MethodCallDispatcher built on the application context, so
      // the handlers keep no reference to this activity.
      new MethodChannel(messenger, "app.alrora.korr/sms").setMethodCallHandler(new MethodCallDispatcher(app, 0));
      MethodChannel engine = new MethodChannel(messenger, "app.alrora.korr/engine");
      engine.setMethodCallHandler(new MethodCallDispatcher(app, 1));
      // Stored statically so other code can reach the engine channel; it is replaced each time an
      // engine is configured.
      ActivityHolder.channel = engine;
      new MethodChannel(messenger, YeivoTelephony.CHANNEL).setMethodCallHandler(new MethodCallDispatcher(app, 2));
      // The event channels use singleton stream handlers, so their state outlives this activity
      // and a reconfigured engine attaches to the same objects.
      new EventChannel(messenger, "app.alrora.korr/incall").setStreamHandler(InCallPlugin.INSTANCE);
      new EventChannel(messenger, "app.alrora.korr/call_log").setStreamHandler(YeivoCallLogClient.INSTANCE);
      new EventChannel(messenger, "app.alrora.korr/call_route").setStreamHandler(YeivoWidgetBridge.INSTANCE);
      new EventChannel(messenger, "app.alrora.korr/sms_events").setStreamHandler(YeivoSms.INSTANCE);
   }

   // Requests call-log read/write at most once a day; once every request has
   // been denied without a rationale, hands off to Settings instead.
   public final void requestCallLogPermissions() {
      // Only permissions not yet granted are asked for; for example, with READ granted and WRITE
      // denied, the request carries WRITE alone.
      java.util.ArrayList<String> wanted = new java.util.ArrayList<String>();
      if (PermissionHelper.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED) {
         wanted.add(Manifest.permission.READ_CALL_LOG);
      }
      if (PermissionHelper.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED) {
         wanted.add(Manifest.permission.WRITE_CALL_LOG);
      }
      SharedPreferences prefs = getSharedPreferences("yeivo_telephony", MODE_PRIVATE);
      // With both granted, the stored ask time and the old flag are cleared, so if the user
      // revokes later, the next check asks at once instead of waiting out the day.
      if (wanted.isEmpty()) {
         prefs.edit().remove("asked_call_log").remove("call_log_asked_at").apply();
         return;
      }
      long now = System.currentTimeMillis();

      // Replace the old boolean flag with a timestamp just past the 24h
      // window, so the next check may ask again at once.
      if (prefs.getBoolean("asked_call_log", false)) {
         // 24 h is 86,400,000 ms, so a time 86,401,000 ms before now passes the day gate. Because
         // lastAsk is then above zero, a state with no rationale goes to the Settings hand-off
         // rather than to a new prompt. apply updates the in-memory values at once, so the getLong
         // below already reads the new time.
         prefs.edit()
            .remove("asked_call_log")
            .putLong("call_log_asked_at", now - (24 * 60 * 60 * 1000L + 1000L))
            .apply();
      }

      // Ask at most once every 24h.
      long lastAsk = prefs.getLong("call_log_asked_at", 0L);
      // A lastAsk of 0 means never asked, so the first call always passes. For example, asked at
      // 10:00 means a call at 18:00 the same day returns here, and one after 10:00 the next day
      // goes on.
      if (lastAsk > 0 && (now - lastAsk) < 24 * 60 * 60 * 1000L) return;

      // shouldShowRequestPermissionRationale is false both before the first request and after a
      // "don't ask again" denial, which is why it is only acted on together with lastAsk > 0.
      boolean anyShowRationale = false;
      for (String perm : wanted) {
         if (PermissionHelper.shouldShowRequestPermissionRationale(this, perm)) {
            anyShowRationale = true;
            break;
         }
      }
      // Asked before and no rationale for any permission: the only
      // remaining path is the system Settings.
      if (lastAsk > 0 && !anyShowRationale) {
         // Returns without storing a new time, so every later call that passes the day gate lands
         // here again until the permissions are granted.
         YeivoTelephony.INSTANCE.markCallLogNeedsSettings(this);
         return;
      }
      // Android drops a second request while one is open, so none is made (or recorded) then.
      if (notificationPromptOpen) return;
      // Record the time before the system dialog is shown.
      prefs.edit().putLong("call_log_asked_at", now).apply();
      PermissionHelper.requestPermissions(this,
         wanted.toArray(new String[wanted.size()]), 2102);
   }

   @Override
   public final void onPause() {
      // The application context keeps the posted task from holding this activity after it pauses.
      Context appContext = this.getApplicationContext();
      Handler handler = new Handler(Looper.getMainLooper());
      CallAudioReleaseTask release = new CallAudioReleaseTask(appContext);
      // The same task object runs three times on the main thread: at once, after 400 ms and after
      // 1200 ms. onResume posts the same three runs.
      handler.post(release);
      handler.postDelayed(release, 400L);
      handler.postDelayed(release, 1200L);
      super.onPause();
   }

   @Override
   public final void onResume() {
      super.onResume();
      ActivityHolder.activity = this;
      // Runs on every resume, so an action in a launch or new intent is handled once the activity
      // is in front; the removed extra keeps a later resume from repeating it.
      consumeCallAction(getIntent());
      {
         android.content.Context ctx = this.getApplicationContext();
         // Both route holders are signalled on every resume, not only when routeLaunchIntent
         // handled something, so routes stashed earlier are signalled again.
         YeivoTelephony.INSTANCE.notifyRouteReady(ctx);
         YeivoSms.INSTANCE.notifySmsRouteReady(ctx);
      }
      requestCallLogPermissions();
      Context ctx = this.getApplicationContext();
      Handler h = new Handler(Looper.getMainLooper());
      CallAudioReleaseTask release = new CallAudioReleaseTask(ctx);
      h.post(release);
      h.postDelayed(release, 400);
      h.postDelayed(release, 1200);
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // setIntent makes later getIntent calls, including the one in onResume, return this intent
      // instead of the launch intent.
      setIntent(intent);
      // Incoming call while the app is already running: show the incoming-call screen.
      if (intent.getBooleanExtra("korr_incoming", false)) {
         CallScreen.showIncomingCall(this);
      }
      // Routing comes after the call screen and before the call action, in the same order as a
      // fresh launch, where onResume consumes the action.
      routeLaunchIntent(intent);
      consumeCallAction(intent);
   }

   /**
    * Each extra-driven branch is checked on its own, so one intent can set several routes. The
    * VIEW deep-link and sms-link branches run only if no earlier branch matched, while the tel
    * branch runs regardless. Handled extras are removed, so a later call with the same intent does
    * not route them again. A single notifyRouteReady at the end covers all branches.
    */
   public final void routeLaunchIntent(Intent intent) {
      if (intent == null) return;
      android.content.Context ctx = getApplicationContext();
      boolean handled = false;

      // Open recents; a DIAL intent may also carry a missed number to prefill.
      if (intent.getBooleanExtra("yeivo_open_recents", false)) {
         YeivoTelephony.INSTANCE.stashOpenRecents(ctx);
         YeivoMissedCallAlerts.INSTANCE.clearAll(this);
         String missedNumber = "";
         if (intent.getAction() != null && intent.getAction().equals("android.intent.action.DIAL")) {
            String extra = intent.getStringExtra("yeivo_missed_number");
            String trimmed = extra != null ? StringUtils.trim(extra).toString() : null;
            missedNumber = trimmed != null ? trimmed : "";
            // An empty or whitespace-only number stashes no dial.
            if (missedNumber.length() > 0) {
               YeivoTelephony.INSTANCE.stashPendingDial(ctx, missedNumber);
            }
         }
         intent.removeExtra("yeivo_open_recents");
         handled = true;
      }
      // Open the in-call surface for an existing cellular call.
      if (intent.getBooleanExtra("yeivo_cellular_incall", false)) {
         YeivoTelephony.INSTANCE.markOpenInCall(ctx);
         intent.removeExtra("yeivo_cellular_incall");
         handled = true;
      }

      // Open a messages thread, optionally with a prefilled body.
      if (intent.getBooleanExtra("yeivo_open_messages", false)) {
         // Address and body fall back to empty strings, so stashSmsRoute never gets null, even
         // when the extras are absent.
         String rawAddr = intent.getStringExtra("yeivo_sms_address");
         String addr = rawAddr != null ? StringUtils.trim(rawAddr).toString() : null;
         if (addr == null) addr = "";
         String rawBody = intent.getStringExtra("yeivo_sms_body");
         String body = rawBody != null ? StringUtils.trim(rawBody).toString() : null;
         if (body == null) body = "";
         YeivoSms.INSTANCE.stashSmsRoute(ctx, addr, body);
         intent.removeExtra("yeivo_open_messages");
         handled = true;
      }

      String chatAddr = intent.getStringExtra("yeivo_open_chat");
      String rawChat = chatAddr != null ? StringUtils.trim(chatAddr).toString() : null;
      if (rawChat == null) rawChat = "";
      if (rawChat.length() > 0) {
         String lower = rawChat.toLowerCase(Locale.ROOT);
         ActivityHolder.pendingChat = lower;
         intent.removeExtra("yeivo_open_chat");
         handled = true;
      }

      // pendingMailOpen is set even without a thread id, and an empty id leaves any earlier
      // pendingMailThreadId in place.
      if (intent.getBooleanExtra("yeivo_open_mail", false)) {
         ActivityHolder.pendingMailOpen = true;
         String thread = intent.getStringExtra("yeivo_open_mail_thread");
         String trimmed = thread != null ? StringUtils.trim(thread).toString() : null;
         if (trimmed == null) trimmed = "";
         if (trimmed.length() > 0) {
            ActivityHolder.pendingMailThreadId = trimmed;
         }
         intent.removeExtra("yeivo_open_mail");
         intent.removeExtra("yeivo_open_mail_thread");
         handled = true;
      }

      // Same shape as the mail branch: the post id is stored only when it is non-empty after
      // trimming.
      if (intent.getBooleanExtra("yeivo_open_pulse", false)) {
         ActivityHolder.pendingOpenPulse = true;
         String postId = intent.getStringExtra("yeivo_open_pulse_post");
         String trimmedPost = postId != null ? StringUtils.trim(postId).toString() : null;
         if (trimmedPost == null) trimmedPost = "";
         if (trimmedPost.length() > 0) {
            ActivityHolder.pendingPulsePostId = trimmedPost;
         }
         intent.removeExtra("yeivo_open_pulse");
         intent.removeExtra("yeivo_open_pulse_post");
         handled = true;
      }

      // yeivo://pulse/post/<id> and yeivo://pulse/profile/<handle> deep links.
      Uri deepLink = intent.getData();
      if (!handled && LooperUtil.areEqual(intent.getAction(), "android.intent.action.VIEW")
         && deepLink != null
         && StringEquals.equalsIgnoreCase(deepLink.getScheme(), "yeivo")
         && StringEquals.equalsIgnoreCase(deepLink.getHost(), "pulse")) {
         List<String> segments = deepLink.getPathSegments();
         if (segments.size() >= 2 && StringEquals.equalsIgnoreCase(segments.get(0), "post")) {
            ActivityHolder.pendingOpenPulse = true;
            ActivityHolder.pendingPulsePostId = segments.get(1);
         } else if (segments.size() >= 2 && StringEquals.equalsIgnoreCase(segments.get(0), "profile")) {
            ActivityHolder.pendingOpenPulse = true;
            ActivityHolder.pendingPulseProfile = segments.get(1).toLowerCase(Locale.ROOT);
         } else {
            ActivityHolder.pendingOpenPulse = true;
         }
         handled = true;
      }

      if (intent.getBooleanExtra("yeivo_flush_scheduled_mail", false)) {
         ActivityHolder.pendingFlushMail = true;
         intent.removeExtra("yeivo_flush_scheduled_mail");
         handled = true;
      }

      // sms:/smsto:/mms:/mmsto: links: recipient from the URI, body from the
      // query or the text extras.
      String action = intent.getAction();
      // The scheme is lowercased, so SMSTO: matches as well as smsto:.
      Uri data = intent.getData();
      String uriScheme = data != null ? data.getScheme() : null;
      if (uriScheme != null) {
         uriScheme = uriScheme.toLowerCase(Locale.ROOT);
      }
      if (!handled && data != null
         && (LooperUtil.areEqual(action, "android.intent.action.SENDTO")
            || LooperUtil.areEqual(action, "android.intent.action.SEND")
            || LooperUtil.areEqual(action, "android.intent.action.VIEW"))
         && (LooperUtil.areEqual(uriScheme, "sms")
            || LooperUtil.areEqual(uriScheme, "smsto")
            || LooperUtil.areEqual(uriScheme, "mms")
            || LooperUtil.areEqual(uriScheme, "mmsto"))) {
         String recipient = data.getSchemeSpecificPart();
         recipient = recipient != null ? StringUtils.trim(StringUtils.cleanUriPart(recipient)).toString() : null;
         recipient = recipient != null ? StringUtils.removePrefix(recipient, "//") : null;
         if (recipient == null) recipient = "";
         if (recipient.length() == 0) {
            String path = data.getPath();
            path = path != null ? StringUtils.trim(path).toString() : null;
            path = path != null ? StringUtils.substringAfterLast(path, '/') : null;
            path = path != null ? StringUtils.cleanUriPart(path) : null;
            if (path == null) path = "";
            recipient = path;
         }
         // Order: the URI "body" query, then EXTRA_TEXT, then "sms_body". The first one that is
         // not blank after trimming wins.
         // An opaque link (smsto:NUMBER?body=...) has no query of its own; it is read as sms://NUMBER?body=...
         String body = (data.isOpaque() ? Uri.parse("sms://" + data.getEncodedSchemeSpecificPart()) : data).getQueryParameter("body");
         body = body != null ? StringUtils.trim(body).toString() : null;
         if (body == null) body = "";
         if (body.length() == 0) {
            body = intent.getStringExtra(Intent.EXTRA_TEXT);
            body = body != null ? StringUtils.trim(body).toString() : null;
            if (body == null) body = "";
         }
         if (body.length() == 0) {
            body = intent.getStringExtra("sms_body");
            body = body != null ? StringUtils.trim(body).toString() : null;
            if (body == null) body = "";
         }
         // Stashed even when both recipient and body are empty.
         YeivoSms.INSTANCE.stashSmsRoute(ctx, recipient, body);
         handled = true;
      }

      // For example, DIAL or VIEW with tel:555 stashes "555" as a pending dial, and CALL or
      // CALL_BUTTON hands it to handleActionCall. Other actions, or an empty number, leave handled
      // unchanged.
      if (action != null && data != null && LooperUtil.areEqual(data.getScheme(), "tel")) {
         String number = data.getSchemeSpecificPart();
         if (number == null) {
            number = "";
         } else {
            number = StringUtils.trim(number).toString();
            number = number != null ? number : "";
         }
         if (number.length() > 0) {
            YeivoTelephony telephony = YeivoTelephony.INSTANCE;
            switch (action) {
               case "android.intent.action.CALL":
               case "android.intent.action.CALL_BUTTON":
                  telephony.handleActionCall(ctx, number);
                  handled = true;
                  break;
               case "android.intent.action.DIAL":
               case "android.intent.action.VIEW":
                  telephony.stashPendingDial(ctx, number);
                  handled = true;
                  break;
               default:
                  break;
            }
         }
      }

      // With nothing handled, no route signal is sent.
      if (handled) {
         YeivoTelephony.INSTANCE.notifyRouteReady(ctx);
      }
   }

   @Override
   public final void onDestroy() {
      // Cleared only if it still points here: a newer instance may already have registered itself,
      // and clearing it then would drop that instance.
      if (ActivityHolder.activity == this) {
         ActivityHolder.activity = null;
      }
      super.onDestroy();
   }
}
