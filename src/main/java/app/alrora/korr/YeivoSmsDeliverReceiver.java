package app.alrora.korr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import unnamed.LooperUtil;

/**
 * Receives SMS_DELIVER broadcasts (sent only to the default SMS app): stores the message in the
 * inbox, posts its alert and tells the Dart side the inbox changed.
 */
public final class YeivoSmsDeliverReceiver extends BroadcastReceiver {

   private static final String TAG = "YeivoSmsDeliver";

   @Override
   public void onReceive(Context ctx, Intent intent) {
      if (!LooperUtil.areEqual(intent.getAction(), Telephony.Sms.Intents.SMS_DELIVER_ACTION)) return;
      SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
      if (parts == null || parts.length == 0 || parts[0] == null) return;
      // The parts of one long message arrive together; their bodies are joined in order.
      String address = parts[0].getDisplayOriginatingAddress();
      if (address == null) address = "";
      StringBuilder body = new StringBuilder();
      for (SmsMessage part : parts) {
         if (part != null && part.getDisplayMessageBody() != null) body.append(part.getDisplayMessageBody());
      }
      Log.i(TAG, "SMS_DELIVER from=" + address + " parts=" + parts.length);
      Context app = ctx.getApplicationContext();
      YeivoSms.INSTANCE.persistIncoming(app, address, body.toString(), System.currentTimeMillis());
      YeivoSmsAlerts.INSTANCE.show(app, address, body.toString());
      YeivoSms.INSTANCE.notifyInboxChanged();
   }
}
