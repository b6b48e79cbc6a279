package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.alrora.korr.CallListenerService;

/**
 * Starts the relay listener, from the app, at boot and on the mail alarm.
 */
public final class CallListenerStarter {
    // The settings travel as the extras CallListenerService reads. It is a foreground start from
    // API 26, as the service posts its ongoing notification in onCreate; a running service just
    // takes the new settings.
    public static void start(Context context, String username, String relay, String token, String pin) {
        Intent intent = new Intent(context, CallListenerService.class);
        intent.putExtra("username", username);
        intent.putExtra("relay", relay);
        intent.putExtra("token", token);
        intent.putExtra("pin", pin);
        ContextCompat.startForegroundService(context, intent);
    }
}
