/*
 * Handles RESPOND_VIA_MESSAGE starts: when the recipients taken from the intent URI and the
 * EXTRA_TEXT body are both non-blank, the text goes to YeivoSms.sendSms. Other actions are
 * ignored, and every start then stops itself by its startId.
 */
package app.alrora.korr;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import unnamed.HeadlessSmsCompanion;
import unnamed.LooperUtil;
import unnamed.StringUtils;

public final class YeivoHeadlessSmsSendService extends Service {

   private static final String TAG = "YeivoHeadlessSms";
   public static final HeadlessSmsCompanion Companion = new HeadlessSmsCompanion();

   @Override
   public IBinder onBind(Intent intent) {
      // Not bindable; it works only through started commands.
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      try {
         String action = intent != null ? intent.getAction() : null;
         if (LooperUtil.areEqual(action, "android.intent.action.RESPOND_VIA_MESSAGE")) {
            Uri data = intent.getData();
            String recipients = data != null ? data.getSchemeSpecificPart() : null;
            if (recipients == null) recipients = "";
            String body = intent.getStringExtra("android.intent.extra.TEXT");
            if (body == null) body = "";
            // A blank recipient or body sends nothing and raises no error.
            if (!StringUtils.isBlank(recipients) && !StringUtils.isBlank(body)) {
               YeivoSms.INSTANCE.sendSms(this.getApplicationContext(), recipients, body, null);
            }
         }
      } catch (Exception e) {
         Log.w(TAG, "respond-via-message failed", e);
      }
      // Runs even after a caught failure. START_NOT_STICKY means the system does not recreate the
      // service if it is killed.
      stopSelf(startId);
      return Service.START_NOT_STICKY;
   }
}
