package unnamed;

import android.telecom.CallScreeningService;

/**
 * Call response settings from API 29.
 */
public final class CallResponseCompat {
    // A silenced call is let through without ringing.
    public static void setSilenceCall(CallScreeningService.CallResponse.Builder builder, boolean silence) {
        builder.setSilenceCall(silence);
    }
}
