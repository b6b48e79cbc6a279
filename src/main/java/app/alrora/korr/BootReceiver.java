/*
 * Restarts the call listener after the device finishes booting, using the username, relay, token
 * and pin saved in the "korr_listener" preferences. Nothing is started unless both username and
 * relay were saved.
 */
package app.alrora.korr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.CallListenerStarter;
import unnamed.LooperUtil;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Both the normal boot-completed broadcast and the locked (direct-boot) one are accepted.
        if (LooperUtil.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")
                || LooperUtil.areEqual(intent.getAction(), "android.intent.action.LOCKED_BOOT_COMPLETED")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("korr_listener", Context.MODE_PRIVATE);
            String username = sharedPreferences.getString("username", null);
            if (username != null) {
                String relay = sharedPreferences.getString("relay", null);
                if (relay != null) {
                    // Token and pin are optional: a missing or null value becomes an empty string,
                    // so CallListenerStarter.start gets non-null strings for all four arguments.
                    String token = sharedPreferences.getString("token", "");
                    if (token == null) {
                        token = "";
                    }

                    String pin = sharedPreferences.getString("pin", "");
                    if (pin == null) {
                        pin = "";
                    }

                    CallListenerStarter.start(context, username, relay, token, pin);
                }
            }
        }
    }
}
