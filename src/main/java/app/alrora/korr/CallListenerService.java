/*
 * Runs as a foreground service that keeps one background listener thread going for the relay
 * connection settings. onStartCommand resolves username, relay, token and pin from the start
 * intent or the "korr_listener" preferences, and saves them. It then starts the thread only if
 * running is false. onDestroy clears running and interrupts that thread. fetchJson performs an
 * authenticated GET against a URL, optionally pinning TLS through createSslContext, and returns
 * the parsed body or null.
 */
package app.alrora.korr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CallbackTask;
import unnamed.ChannelSetup;
import unnamed.CharsetHolder;
import unnamed.ForegroundStarter;
import unnamed.NotificationBuilder;
import unnamed.PinHostnameVerifier;
import unnamed.PinnedTrustManager;
import unnamed.StringUtils;
import unnamed.TextReplace;

public final class CallListenerService extends Service {

    /**
     * Volatile so a change made in onStartCommand or onDestroy is visible to other threads without
     * locking. It also keeps a second listener thread from being started.
     */
    public volatile boolean running;

    public Thread listenerThread;

    public String lastMessageId;
    public String lastCallId;
    public String lastMailId;

    /**
     * Returns a parsed object only for a 2xx status with a non-empty body. Any other status, or an
     * empty 2xx body, yields null, and a malformed 2xx body throws JSONException. For example, a
     * 204 with no body returns null, and a 401 reads the error stream but still returns null.
     */
    public static final JSONObject fetchJson(String urlString, String token, String pinHex) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        URLConnection urlConnection = new URL(urlString).openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;

        try {
            // Pinning applies only to https connections with a non-blank pin. Otherwise the
            // platform's default TLS checks are used.
            if (httpURLConnection instanceof HttpsURLConnection && !StringUtils.isBlank(pinHex)) {
                SSLContext sslContext = createSslContext(pinHex);
                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(new PinHostnameVerifier());
            }

            // Connecting gives up after 8 s, while a read may wait up to 35 s for the response.
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(35000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Accept", "application/json");

            if (!StringUtils.isBlank(token)) {
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
            }

            int code = httpURLConnection.getResponseCode();
            InputStream is;
            // Error statuses read the error stream, which can be null. That case, like an empty
            // body, leaves string empty.
            if (200 <= code && code < 300) {
                is = httpURLConnection.getInputStream();
            } else {
                is = httpURLConnection.getErrorStream();
            }

            String string = null;
            if (is != null) {
                Charset forName = CharsetHolder.defaultCharset;
                Reader inputStreamReader = new InputStreamReader(is, forName);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);

                StringWriter stringWriter = new StringWriter();
                // Copies the whole stream in chunks of up to 8192 chars until read returns -1.
                char[] cArr = new char[8192];
                int read = bufferedReader.read(cArr);
                while (read >= 0) {
                    stringWriter.write(cArr, 0, read);
                    read = bufferedReader.read(cArr);
                }
                string = stringWriter.toString();
            }

            if (string == null) {
                string = "";
            }

            if (200 <= code && code < 300 && string.length() != 0) {
                return new JSONObject(string);
            }
            return null;
        } finally {
            // Runs on every path, including exceptions and the null returns.
            httpURLConnection.disconnect();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);

        // Notification channels exist only from API 26, and the channel is registered before the
        // notification used for startForeground is built.
        if (Build.VERSION.SDK_INT >= 26) {
            ChannelSetup.prepareChannels();
            NotificationChannel channel = ChannelSetup.createListenerChannel();
            ChannelSetup.applyChannelDefaults(channel);
            ChannelSetup.applyChannelOptions(channel);
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 21, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(this, "korr_on_for_calls");
        Notification notification = builder.notification;
        notification.icon = R.drawable.ic_stat_call;

        builder.contentTitle = NotificationBuilder.limitLength("KUKU");

        builder.contentText = NotificationBuilder.limitLength("On for calls");

        // The notification is ongoing, so it can't be swiped away, and it is marked silent.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.silent = true;

        builder.contentIntent = pendingIntent;
        builder.visibility = NotificationCompat.VISIBILITY_PUBLIC;

        Notification built = builder.build();

        // From API 34, ForegroundStarter.startTyped is tried first. If that call or the older one
        // throws, startForeground(1002, ...) is attempted once more in the catch, and a failure
        // there propagates out of onCreate.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                ForegroundStarter.startTyped(this, built);
                return;
            }
            startForeground(1002, built);
        } catch (Exception e) {
            startForeground(1002, built);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tempResolvedUsername = null;
        // Each value prefers the intent extra. It falls back to the saved preference when the
        // intent is null, as on a sticky restart, or when the extra is absent.
        if (intent == null || (tempResolvedUsername = intent.getStringExtra("username")) == null) {
            tempResolvedUsername = this.getPrefs().getString("username", null);
        }

        String tempResolvedRelayUrl = null;
        if (intent == null || (tempResolvedRelayUrl = intent.getStringExtra("relay")) == null) {
            tempResolvedRelayUrl = this.getPrefs().getString("relay", null);
        }

        String tempResolvedAuthToken = null;
        if (intent == null || (tempResolvedAuthToken = intent.getStringExtra("token")) == null) {
            tempResolvedAuthToken = this.getPrefs().getString("token", null);
        }

        String tempResolvedPinHex = null;
        if (intent == null || (tempResolvedPinHex = intent.getStringExtra("pin")) == null) {
            tempResolvedPinHex = this.getPrefs().getString("pin", null);
        }

        // Settings are saved only when both username and relay are non-blank. Otherwise nothing is
        // written, and execution goes straight to the thread check below.
        if (tempResolvedUsername != null && !StringUtils.isBlank(tempResolvedUsername) && tempResolvedRelayUrl != null && !StringUtils.isBlank(tempResolvedRelayUrl)) {
            // Store the relay URL without trailing slashes
            int relayEnd = tempResolvedRelayUrl.length();
            // Strips every trailing slash. For example, a relay ending in "/api//" is saved ending
            // in "/api".
            while (relayEnd > 0 && tempResolvedRelayUrl.charAt(relayEnd - 1) == '/') {
                relayEnd--;
            }
            String trimmedRelayUrl = tempResolvedRelayUrl.substring(0, relayEnd);

            // A null token or pin is stored as an empty string, so later reads of these keys get
            // "" rather than null.
            this.getPrefs().edit()
                    .putString("username", tempResolvedUsername)
                    .putString("relay", trimmedRelayUrl)
                    .putString("token", tempResolvedAuthToken == null ? "" : tempResolvedAuthToken)
                    .putString("pin", tempResolvedPinHex == null ? "" : tempResolvedPinHex)
                    .apply();
        }

        // The check and set are not locked. onStartCommand runs on the main thread, so repeated
        // starts see the flag and leave the existing thread alone.
        if (!this.running) {
            this.running = true;
            Thread thread = new Thread(new CallbackTask(this, 6), "korr-call-listener");
            thread.start();
            this.listenerThread = thread;
        }

        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which the fallbacks above handle.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the interrupt, so the thread finds it false when it wakes.
        this.running = false;
        Thread thread = this.listenerThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.listenerThread = null;
        super.onDestroy();
    }

    public final SharedPreferences getPrefs() {
        return this.getSharedPreferences("korr_listener", MODE_PRIVATE);
    }

    /**
     * Normalizes the pin by trimming, lowercasing and removing colons, so " AB:CD:EF " becomes
     * "abcdef". It then builds a TLS context whose only trust manager is a PinnedTrustManager for
     * that hex. Null key managers and a null SecureRandom select the defaults.
     */
    public static final SSLContext createSslContext(String pinHex) throws KeyManagementException, NoSuchAlgorithmException {
        String normalized = StringUtils.trim(pinHex).toString().toLowerCase(Locale.ROOT);
        String normalizedHex = TextReplace.replaceAll(normalized, ":", "");
        PinnedTrustManager[] trustManagers = new PinnedTrustManager[]{new PinnedTrustManager(normalizedHex)};

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        return sslContext;
    }
}
