package app.alrora.korr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result of SmsManager.downloadMultimediaMessage and hands it, with the cache file
 * name and sender address that YeivoMms put in the intent, to YeivoMms.onDownloaded.
 */
public final class YeivoMmsDownloadedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String address = intent.getStringExtra(YeivoMms.EXTRA_ADDRESS);
        YeivoMms.INSTANCE.onDownloaded(
                context,
                getResultCode(),
                intent.getStringExtra(YeivoMms.EXTRA_FILE_NAME),
                address != null ? address : ""
        );
    }
}
