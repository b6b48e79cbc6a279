package app.alrora.korr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result of SmsManager.sendMultimediaMessage and hands it, with the cache file name
 * and outbox row id that YeivoMms.send put in the intent, to YeivoMms.onSent.
 */
public final class YeivoMmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        YeivoMms.INSTANCE.onSent(
                context,
                getResultCode(),
                intent.getStringExtra(YeivoMms.EXTRA_FILE_NAME),
                intent.getLongExtra(YeivoMms.EXTRA_MMS_ID, -1L)
        );
    }
}
