/*
 * onReceive runs on the main thread by default, so handleWapPush is called synchronously there. It
 * receives the application context, which stays valid after onReceive returns.
 */
package app.alrora.korr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.LooperUtil;
import unnamed.MmsDeliverCompanion;

/**
 * Receives WAP_PUSH_DELIVER broadcasts, logs the type and hands the push to
 * the MMS handler.
 */
public final class YeivoMmsDeliverReceiver extends BroadcastReceiver {

   private static final String TAG = "YeivoMmsDeliver";
   public static final MmsDeliverCompanion Companion = new MmsDeliverCompanion();

   @Override
   public void onReceive(Context ctx, Intent intent) {
      // Any other action returns before logging, so other broadcasts reach neither the log nor the
      // MMS handler.
      if (!LooperUtil.areEqual(intent.getAction(), "android.provider.Telephony.WAP_PUSH_DELIVER")) return;
      Log.i(TAG, "WAP_PUSH_DELIVER type=" + intent.getType());
      YeivoMms.INSTANCE.handleWapPush(ctx.getApplicationContext(), intent);
   }
}
