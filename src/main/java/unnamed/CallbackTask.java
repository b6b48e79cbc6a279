/*
 * Runs one of two background jobs, chosen by the integer type stored with its target. For type 6
 * the target is a CallListenerService. A loop polls the relay's /v1/alerts endpoint with the
 * stored token and pin until the service's running flag is cleared. It posts runnables to the main
 * looper for a new call, chat message or mail, and the service's lastCallId, lastMessageId and
 * lastMailId fields carry the duplicate checks from poll to poll. For type 27 the target is an
 * action string passed to the MethodChannel held by ActivityHolder, and any other type does
 * nothing.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.alrora.korr.CallListenerService;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The target's runtime class must match the type: a CallListenerService for 6 and a String for 27,
 * otherwise the cast in run throws ClassCastException.
 */
public final class CallbackTask implements Runnable {
    public final int type;
    public final Object target;

    public CallbackTask(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 6:
                CallListenerService callListenerService = (CallListenerService) this.target;
                // The running flag is read once per pass, so clearing it ends the loop only after
                // the current request or sleep has finished.
                while (callListenerService.running) {
                    String username = callListenerService.getPrefs().getString("username", null);
                    String relay = callListenerService.getPrefs().getString("relay", null);
                    // Without both a username and a relay address there is nothing to poll, so the
                    // loop waits two seconds and reads the preferences again; settings saved later
                    // are picked up without restarting the task.
                    if (username == null || StringUtils.isBlank(username) || relay == null || StringUtils.isBlank(relay)) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    }
                    try {
                        // Token and pin default to empty strings so they can be passed on without
                        // null checks; a blank token skips the request and waits two seconds, just
                        // like a missing relay.
                        String token = callListenerService.getPrefs().getString("token", "");
                        if (token == null) {
                            token = "";
                        }
                        String pin = callListenerService.getPrefs().getString("pin", "");
                        if (pin == null) {
                            pin = "";
                        }
                        if (StringUtils.isBlank(token)) {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            continue;
                        }
                        // The relay value is concatenated as stored, so a relay saved with a
                        // trailing slash produces a double slash before v1.
                        JSONObject alerts = CallListenerService.fetchJson(relay.concat("/v1/alerts"), token, pin);
                        JSONArray calls = alerts != null ? alerts.optJSONArray("calls") : null;
                        // Only the first element of each of the calls, messages and mail arrays is
                        // examined; later entries in the same response are announced only if they
                        // come first on a later poll.
                        JSONObject call = (calls == null || calls.length() <= 0) ? null : calls.getJSONObject(0);
                        String callId = call != null ? call.optString("id") : null;
                        // Normalizing to an empty string keeps the equality check free of null,
                        // and an empty or missing id counts as no new call.
                        if (callId == null) {
                            callId = "";
                        }
                        // The last seen call id is kept, so the same call is not
                        // announced twice. A new call takes precedence, and messages are not
                        // checked on that poll.
                        if (call != null && callId.length() > 0 && !callId.equals(callListenerService.lastCallId)) {
                            callListenerService.lastCallId = callId;
                            // A blank caller falls back to a fixed name, and optBoolean yields
                            // false when the call has no video flag.
                            String caller = call.optString("from");
                            if (StringUtils.isBlank(caller)) {
                                caller = "Acme";
                            }
                            boolean video = call.optBoolean("video");
                            // The UI work is handed to the main looper rather than run on the
                            // polling thread.
                            new Handler(Looper.getMainLooper()).post(new IncomingCallRunnable(callListenerService, caller, video));
                        } else {
                            // Because this sits in the else branch, a pending message is skipped
                            // on a poll that finds a new call. Its id has not been recorded, so it
                            // is still reported on the next poll.
                            JSONArray messages = alerts != null ? alerts.optJSONArray("messages") : null;
                            JSONObject message = (messages == null || messages.length() <= 0) ? null : messages.getJSONObject(0);
                            String messageId = message != null ? message.optString("id") : null;
                            if (messageId == null) {
                                messageId = "";
                            }
                            // The last seen message id gets the same duplicate check.
                            if (message != null && messageId.length() > 0 && !messageId.equals(callListenerService.lastMessageId)) {
                                callListenerService.lastMessageId = messageId;
                                String sender = message.optString("from");
                                if (StringUtils.isBlank(sender)) {
                                    sender = "someone";
                                }
                                // Chat key and display name both fall back to the sender, so a
                                // message that carries only a from field is keyed and shown by its
                                // sender.
                                String chat = message.optString("chat");
                                if (StringUtils.isBlank(chat)) {
                                    chat = sender;
                                }
                                String name = message.optString("name");
                                if (StringUtils.isBlank(name)) {
                                    name = sender;
                                }
                                SharedPreferences prefs = callListenerService.getPrefs();
                                // The muted preference is a comma-separated list, and blank pieces
                                // are dropped before the set is built.
                                String mutedList = prefs.getString("muted", "");
                                if (mutedList == null) {
                                    mutedList = "";
                                }
                                ArrayList mutedEntries = new ArrayList();
                                for (Object entry : StringUtils.splitString(mutedList, new String[]{","})) {
                                    if (!StringUtils.isBlank((String) entry)) {
                                        mutedEntries.add(entry);
                                    }
                                }
                                Set muted = CollectionUtils.toSet(mutedEntries);
                                String openChat = prefs.getString("open_chat", "");
                                if (openChat == null) {
                                    openChat = "";
                                }
                                // A message is not shown when its chat or sender is the chat
                                // currently open, when either is muted, or while CallScreen is
                                // active. Its id was already recorded above, so a suppressed
                                // message is never shown later.
                                if (!chat.equals(openChat) && !sender.equals(openChat) && !muted.contains(chat) && !muted.contains(sender) && !CallScreen.active) {
                                    // The names preference is a JSON object of saved display
                                    // names. The chat key is tried first, then the sender, and
                                    // malformed JSON leaves the name taken from the message.
                                    String names = prefs.getString("names", "{}");
                                    if (names == null) {
                                        names = "{}";
                                    }
                                    String savedName;
                                    try {
                                        savedName = new JSONObject(names).optString(chat);
                                        if (StringUtils.isBlank(savedName)) {
                                            savedName = new JSONObject(names).optString(sender);
                                        }
                                    } catch (Exception e) {
                                        savedName = "";
                                    }
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    if (!StringUtils.isBlank(savedName)) {
                                        name = savedName;
                                    }
                                    handler.post(new ChatNotificationRunnable(callListenerService, chat, name));
                                }
                            }
                        }
                        JSONArray mails = alerts != null ? alerts.optJSONArray("mail") : null;
                        JSONObject mail = (mails == null || mails.length() <= 0) ? null : mails.getJSONObject(0);
                        String mailId = mail != null ? mail.optString("id") : null;
                        if (mailId == null) {
                            mailId = "";
                        }
                        // Mail is checked on every poll, whatever happened with calls and
                        // messages, against the last seen mail id. While CallScreen is in
                        // the foreground the id is not recorded, so that mail can still be
                        // announced later.
                        if (mail != null && mailId.length() > 0 && !mailId.equals(callListenerService.lastMailId) && !CallScreen.active) {
                            callListenerService.lastMailId = mailId;
                            // The sender falls back from from to name to a fixed label, and the
                            // thread key falls back to the mail id, so mail without a thread still
                            // gets a non-empty key.
                            String from = mail.optString("from");
                            if (StringUtils.isBlank(from)) {
                                from = mail.optString("name");
                                if (StringUtils.isBlank(from)) {
                                    from = "Acme Mail";
                                }
                            }
                            String subject = mail.optString("subject");
                            if (StringUtils.isBlank(subject)) {
                                subject = "New mail";
                            }
                            String thread = mail.optString("thread");
                            if (StringUtils.isBlank(thread)) {
                                thread = mailId;
                            }
                            new Handler(Looper.getMainLooper()).post(new MailNotificationRunnable(callListenerService, from, subject, thread));
                        }
                        // A successful poll goes straight on to the next request.
                        continue;
                    } catch (Exception e) {
                        // An interrupt stops polling; any other failure waits before retrying.
                        if (e instanceof InterruptedException) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            case 27:
                // The action is sent as the argument of a callAction call with no result callback;
                // if no channel has been stored yet, the action is dropped.
                String action = (String) this.target;
                MethodChannel channel = ActivityHolder.channel;
                if (channel != null) {
                    channel.invokeMethod("callAction", action, null);
                    return;
                }
                return;
        }
    }
}
