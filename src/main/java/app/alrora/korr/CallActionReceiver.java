/*
 * Handles notification actions for incoming calls: answering or declining a cellular call through
 * YeivoInCallService, and declining a VoIP call. Each handled action first stops the ringing for
 * its own CallMode, because CallSound.stop ignores a stop from a mode that does not own the sound.
 * Cellular answer and VoIP decline then bring MainActivity to the front with extras describing
 * what happened.
 */
package app.alrora.korr;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import unnamed.ActivityHolder;
import unnamed.CallbackTask;
import unnamed.CallMode;
import unnamed.CallScreen;

public final class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // The switch picks a branch by the action string's hash and then confirms it with equals.
        // Any other action, including one whose hash collides, reaches break and is ignored.
        switch (action.hashCode()) {
            case -447856557: {
                if (action.equals("app.alrora.korr.CELLULAR_ANSWER")) {
                    CallSound.INSTANCE.stop(context, CallMode.CELLULAR);

                    YeivoInCallService.answerCall();

                    Intent open = new Intent(context, MainActivity.class);
                    // NEW_TASK is needed when starting an activity from a receiver context.
                    // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward
                    // instead of stacking a new one.
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    open.putExtra("yeivo_cellular_incall", true);
                    context.startActivity(open);
                    return;
                }
                break;
            }

            case -1044569593: {
                if (action.equals("app.alrora.korr.DECLINE_CALL")) {
                    CallSound.INSTANCE.stop(context, CallMode.VOIP);
                    CallScreen.incomingRinging = false;

                    // Dismisses notification 1001 and records the decline in
                    // ActivityHolder.pendingCallAction. The same decision also reaches
                    // MainActivity through the korr_call_action extra below.
                    context.getSystemService(NotificationManager.class).cancel(1001);
                    ActivityHolder.pendingCallAction = "decline";

                    new Handler(Looper.getMainLooper()).post(new CallbackTask("decline", 27));

                    Intent open = new Intent(context, MainActivity.class);
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    open.putExtra("korr_incoming", true);
                    open.putExtra("korr_call_action", "decline");
                    context.startActivity(open);
                    return;
                }
                break;
            }

            case 1391097057: {
                if (action.equals("app.alrora.korr.CELLULAR_DECLINE")) {
                    CallSound.INSTANCE.stop(context, CallMode.CELLULAR);
                    // A cellular decline only stops the sound and ends the call; no activity is
                    // opened.
                    YeivoInCallService.endCall();
                    return;
                }
                break;
            }

            default:
                break;
        }
    }
}
