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
 * Runs one of several callbacks chosen by type. The target is cast in run to the class that
 * callback needs, so pairing a type with a target of another class fails with ClassCastException.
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
        int i = this.type;
        switch (i) {
            case 6:
                CallListenerService callListenerService = (CallListenerService) this.target;
                int i2 = CallListenerService.defaultFlags;
                // Polls the relay about every 2000 ms until running turns false. Without both a
                // username and a relay URL, or without a token, it only sleeps and checks again.
                while (callListenerService.running) {
                    String string = callListenerService.getPrefs().getString("username", null);
                    String string2 = callListenerService.getPrefs().getString("relay", null);
                    if (string == null || StringUtils.isBlank(string) || string2 == null || StringUtils.isBlank(string2)) {
                        try {
                            // An interrupt during sleep only restores the flag; the loop keeps
                            // going while running is true.
                            Thread.sleep(2000L);
                        } catch (InterruptedException unused4) {
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    }
                    try {
                        String string3 = callListenerService.getPrefs().getString("token", "");
                        if (string3 == null) {
                            string3 = "";
                        }
                        String pin = callListenerService.getPrefs().getString("pin", "");
                        if (pin == null) {
                            pin = "";
                        }
                        if (StringUtils.isBlank(string3)) {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException unused5) {
                                Thread.currentThread().interrupt();
                            }
                            continue;
                        }
                        JSONObject fetchJson = CallListenerService.fetchJson(string2.concat("/v1/alerts"), string3, pin);
                        JSONArray optJSONArray = fetchJson != null ? fetchJson.optJSONArray("calls") : null;
                        // Only the first entry of each list is looked at.
                        JSONObject jSONObject = (optJSONArray == null || optJSONArray.length() <= 0) ? null : optJSONArray.getJSONObject(0);
                        String optString = jSONObject != null ? jSONObject.optString("id") : null;
                        if (optString == null) {
                            optString = "";
                        }
                        // The last seen call id is kept in username, so the same call is not
                        // announced twice. A new call takes precedence, and messages are not
                        // checked on that poll.
                        if (jSONObject != null && optString.length() > 0 && !optString.equals(callListenerService.username)) {
                            callListenerService.username = optString;
                            String optString2 = jSONObject.optString("from");
                            if (StringUtils.isBlank(optString2)) {
                                optString2 = "Acme";
                            }
                            boolean optBoolean = jSONObject.optBoolean("video");
                            new Handler(Looper.getMainLooper()).post(new IncomingCallRunnable(callListenerService, optString2, optBoolean, 0));
                        } else {
                            JSONArray optJSONArray2 = fetchJson != null ? fetchJson.optJSONArray("messages") : null;
                            JSONObject jSONObject2 = (optJSONArray2 == null || optJSONArray2.length() <= 0) ? null : optJSONArray2.getJSONObject(0);
                            String optString3 = jSONObject2 != null ? jSONObject2.optString("id") : null;
                            if (optString3 == null) {
                                optString3 = "";
                            }
                            // relayUrl holds the last seen message id for the same duplicate
                            // check.
                            if (jSONObject2 != null && optString3.length() > 0 && !optString3.equals(callListenerService.relayUrl)) {
                                callListenerService.relayUrl = optString3;
                                String optString4 = jSONObject2.optString("from");
                                if (StringUtils.isBlank(optString4)) {
                                    optString4 = "someone";
                                }
                                String optString5 = jSONObject2.optString("chat");
                                if (StringUtils.isBlank(optString5)) {
                                    // Chat and display name fall back to the sender when blank.
                                    optString5 = optString4;
                                }
                                String optString6 = jSONObject2.optString("name");
                                if (StringUtils.isBlank(optString6)) {
                                    optString6 = optString4;
                                }
                                SharedPreferences prefs = callListenerService.getPrefs();
                                String string4 = prefs.getString("muted", "");
                                if (string4 == null) {
                                    string4 = "";
                                }
                                ArrayList mutedEntries = new ArrayList();
                                // muted is a comma-separated list with blank entries dropped, so
                                // ",a,,b," gives {a, b}.
                                for (Object entry : StringUtils.splitString(string4, new String[]{","})) {
                                    if (!StringUtils.isBlank((String) entry)) {
                                        mutedEntries.add(entry);
                                    }
                                }
                                Set muted = CollectionUtils.toSet(mutedEntries);
                                String string5 = prefs.getString("open_chat", "");
                                if (string5 == null) {
                                    string5 = "";
                                }
                                // No notification when the chat or sender is the one open, either
                                // is muted, or CallScreen is in the foreground. The id is already
                                // recorded, so a suppressed message is never shown later.
                                if (!optString5.equals(string5) && !optString4.equals(string5) && !muted.contains(optString5) && !muted.contains(optString4) && !CallScreen.active) {
                                    String string6 = prefs.getString("names", "{}");
                                    if (string6 == null) {
                                        string6 = "{}";
                                    }
                                    String optString7;
                                    try {
                                        // names is a JSON object looked up by chat first, then by
                                        // sender. If it does not parse, the name sent by the
                                        // server is kept.
                                        optString7 = new JSONObject(string6).optString(optString5);
                                        if (StringUtils.isBlank(optString7)) {
                                            optString7 = new JSONObject(string6).optString(optString4);
                                        }
                                    } catch (Exception unused6) {
                                        optString7 = "";
                                    }
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    if (!StringUtils.isBlank(optString7)) {
                                        optString6 = optString7;
                                    }
                                    handler.post(new ChatNotificationRunnable(callListenerService, optString5, optString6, 1));
                                }
                            }
                        }
                        JSONArray optJSONArray3 = fetchJson != null ? fetchJson.optJSONArray("mail") : null;
                        JSONObject jSONObject3 = (optJSONArray3 == null || optJSONArray3.length() <= 0) ? null : optJSONArray3.getJSONObject(0);
                        String optString8 = jSONObject3 != null ? jSONObject3.optString("id") : null;
                        if (optString8 == null) {
                            optString8 = "";
                        }
                        // Mail is checked on every poll, whatever happened with calls and
                        // messages; authToken holds the last seen mail id. While CallScreen is in
                        // the foreground the id is not recorded, so that mail can still be
                        // announced later.
                        if (jSONObject3 != null && optString8.length() > 0 && !optString8.equals(callListenerService.authToken) && !CallScreen.active) {
                            callListenerService.authToken = optString8;
                            String optString9 = jSONObject3.optString("from");
                            if (StringUtils.isBlank(optString9)) {
                                optString9 = jSONObject3.optString("name");
                                if (StringUtils.isBlank(optString9)) {
                                    optString9 = "Acme Mail";
                                }
                            }
                            String optString10 = jSONObject3.optString("subject");
                            if (StringUtils.isBlank(optString10)) {
                                optString10 = "New mail";
                            }
                            String optString11 = jSONObject3.optString("thread");
                            if (StringUtils.isBlank(optString11)) {
                                // The thread falls back to the mail id.
                                optString11 = optString8;
                            }
                            new Handler(Looper.getMainLooper()).post(new RoleRequestRunnable(callListenerService, optString9, optString10, optString11, 2));
                        }
                        // A successful poll goes straight on to the next request.
                        continue;
                    } catch (Exception unused2) {
                        // An interrupt stops polling; any other failure waits before retrying.
                        if (unused2 instanceof InterruptedException) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException unused3) {
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            case 27:
                String str2 = (String) this.target;
                MethodChannel callActionChannel = ActivityHolder.channel;
                if (callActionChannel != null) {
                    callActionChannel.invokeMethod("callAction", str2, null);
                    return;
                }
                return;
        }
    }
}
