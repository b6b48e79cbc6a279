/*
 * Runs MMS end to end under Robolectric with the app as the default SMS app. Sends go through the
 * SMS method channel and are captured by the CarrierCommands host, which then feeds a send or
 * download result back into the app. Incoming messages arrive as push broadcasts; each leads to a
 * download request, an import into the content providers and a notification. Outcomes are read
 * back through listConversations and listMessages, the sms and mms providers, and the cache
 * directory, where the mms-send- and mms-dl- temp files must be gone once a result is handled.
 */
package app.alrora.korr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import app.alrora.korr.mmslib.pdu.PduBody;
import app.alrora.korr.mmslib.pdu.PduParser;
import app.alrora.korr.mmslib.pdu.SendReq;

import host.CarrierCommands;
import host.SmsCommands;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager.DownloadMultimediaMessageParams;
import org.robolectric.shadows.ShadowSmsManager.SendMultimediaMessageParams;
import org.robolectric.shadows.ShadowTelephony;

/** Job 4: MMS sent through the SMS channel, and received by WAP push, download and import. */
@RunWith(RobolectricTestRunner.class)
public class MmsFlowTest {
    /**
     * Body stored for an incoming MMS that cannot be read or fetched; rows are matched on this
     * exact string, leading character included.
     */
    private static final String PLACEHOLDER = "\uD83D\uDCCE Multimedia message (download pending or failed)";
    private ActivityController<MainActivity> controller;
    private Application app;

    @Before
    public void setUp() {
        // Prepared before the activity is built, so the app starts against a fresh carrier state.
        SmsCommands.installHost();
        CarrierCommands.reset();
        app = RuntimeEnvironment.getApplication();
        // The app is the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Sets both the default SMS package and the held SMS role.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        // Built with no intent, which makes it a plain launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void sentPduReadsBackAndOkMarksTheOutboxRowSent() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.jpg");
        Files.write(picture.toPath(), CarrierCommands.jpeg());
        // Recipients are split on ';' and trimmed, giving two To addresses; the image is a JPEG in
        // the cache dir, passed as a file Uri.
        assertEquals(true, call("sendMms", "to", "+15550101; +15550102", "body", "Look at this",
                "imageUri", Uri.fromFile(picture).toString()));
        SendMultimediaMessageParams send = handedSend();
        SendReq req;
        // Reads the PDU back from the content Uri the app handed to SmsManager and parses it as a
        // SendReq.
        try (InputStream in = app.getContentResolver().openInputStream(send.getContentUri())) {
            req = (SendReq) new PduParser(in.readAllBytes(), true).parse();
        }
        assertEquals("+15550101", req.getTo()[0].getString());
        assertEquals("+15550102", req.getTo()[1].getString());
        PduBody body = req.getBody();
        // Three parts in order: the SMIL layout, the text, then the image.
        assertEquals(3, body.getPartsNum());
        assertEquals("application/smil", text(body.getPart(0).getContentType()));
        assertEquals("Look at this", text(body.getPart(1).getData()));
        assertEquals("image/jpeg", text(body.getPart(2).getContentType()));
        byte[] jpeg = body.getPart(2).getData();
        // 0xD8 is the second byte of the JPEG start marker, and the bytes still decode as a
        // bitmap.
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // The outbox row stays "sending" until the carrier answers.
        assertEquals("sending", onlyRow().get("status"));

        // Delivers RESULT_OK to the sent PendingIntent; idling runs the handler, which marks the
        // row sent and deletes the mms-send- temp file.
        CarrierCommands.answer(send.getSentIntent(), Activity.RESULT_OK);
        idle();
        assertEquals("sent", onlyRow().get("status"));
        assertEquals(0L, cacheFiles("mms-send-"));
    }

    @Test
    public void emptySendsAreRefusedAndAnErrorMarksTheOutboxRowFailed() {
        // No recipient, or neither text nor image: nothing is sent.
        assertEquals(false, call("sendMms", "to", " ; ", "body", "x"));
        // A blank body with no image is refused as well; text alone is enough to send.
        assertEquals(false, call("sendMms", "to", "+15550103", "body", "  "));
        assertEquals(true, call("sendMms", "to", "+15550103", "body", "Text only"));
        SendMultimediaMessageParams send = handedSend();
        // The temp PDU file stays in place until the carrier answers.
        assertEquals(1L, cacheFiles("mms-send-"));
        // An I/O error marks the row failed but keeps its body, and the temp file is still
        // removed.
        CarrierCommands.answer(send.getSentIntent(), SmsManager.MMS_ERROR_IO_ERROR);
        idle();
        Map<String, Object> row = onlyRow();
        assertEquals("failed", row.get("status"));
        assertEquals("Text only", row.get("body"));
        assertEquals(0L, cacheFiles("mms-send-"));
    }

    @Test
    public void pushedNotificationIsDownloadedImportedAndAlerted() throws Exception {
        push(CarrierCommands.notificationInd(CarrierCommands.spec("from=+15550177 location=http://mmsc.example/m1")));
        // The download is requested off the main thread, so it has to be polled for.
        DownloadMultimediaMessageParams download = requestedDownload();
        assertEquals("http://mmsc.example/m1", download.getLocationUrl());
        // Answers OK with a retrieve-conf that carries a subject, text and an image.
        CarrierCommands.answerDownload(download, Activity.RESULT_OK, CarrierCommands.retrieveConf(
                CarrierCommands.spec("from=+15550177 subject=Trip text=Here we are image=yes")));
        idle();

        Map<String, Object> thread = list("listConversations").get(0);
        assertEquals("+15550177", thread.get("address"));
        // The snippet is the text behind an image marker, and the thread counts one unread
        // message.
        assertEquals("\uD83D\uDCF7 Here we are", thread.get("snippet"));
        assertEquals(1, thread.get("unread"));
        Map<String, Object> row = list("listMessages", "address", "+15550177").get(0);
        assertEquals("Here we are", row.get("body"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) row.get("attachments");
        assertEquals(1, attachments.size());
        assertEquals("image/jpeg", attachments.get(0).get("mime"));
        // The attachment Uri points to a file that holds exactly the JPEG bytes that were sent.
        File image = new File(Uri.parse((String) attachments.get(0).get("uri")).getPath());
        assertArrayEquals(CarrierCommands.jpeg(), Files.readAllBytes(image.toPath()));
        // The subject is stored in the mms table's sub column.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms"), new String[] {"sub"},
                null, null, null)) {
            c.moveToFirst();
            assertEquals("Trip", c.getString(0));
        }

        // The alert uses the sender as its title and the snippet as its text.
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("+15550177", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("\uD83D\uDCF7 Here we are", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0L, cacheFiles("mms-dl-"));
    }

    @Test
    public void pushWithoutDataUnparsableOrFailedDownloadStoresThePlaceholder() throws Exception {
        push(null);
        assertEquals(1, placeholders());
        push(new byte[] {1, 2, 3});
        assertEquals(2, placeholders());
        push(CarrierCommands.notificationInd(CarrierCommands.spec("from=+15550188 location=http://mmsc.example/m2")));
        CarrierCommands.answerDownload(requestedDownload(), SmsManager.MMS_ERROR_HTTP_FAILURE, null);
        idle();
        assertEquals(3, placeholders());
        // The placeholder is filed under the sender named in the notification.
        assertEquals(PLACEHOLDER, list("listMessages", "address", "+15550188").get(0).get("body"));
        assertEquals(0L, cacheFiles("mms-dl-"));
    }

    private void push(byte[] data) {
        // Idling runs the receiver; a download it asks for is picked up separately by
        // requestedDownload.
        app.sendBroadcast(CarrierCommands.pushIntent(data));
        idle();
    }

    private static SendMultimediaMessageParams handedSend() {
        // watch() collects what reached SmsManager; exactly one send must be there, and it is
        // removed so a later check starts empty.
        CarrierCommands.watch();
        assertEquals(1, CarrierCommands.sends.size());
        return CarrierCommands.sends.remove(0);
    }

    // The download is asked for on the app's worker thread.
    private static DownloadMultimediaMessageParams requestedDownload() throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 s), calling watch() each time, then
        // requires exactly one download.
        for (int i = 0; i < 200 && CarrierCommands.downloads.isEmpty(); i++) {
            Thread.sleep(50);
            CarrierCommands.watch();
        }
        assertEquals(1, CarrierCommands.downloads.size());
        return CarrierCommands.downloads.remove(0);
    }

    private int placeholders() {
        // Counts placeholder rows in the SMS provider, because messages that cannot be imported
        // are stored there as text messages.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "body = ?",
                new String[] {PLACEHOLDER}, null)) {
            return c.getCount();
        }
    }

    private Map<String, Object> onlyRow() {
        // Lists the messages of the first conversation and requires exactly one.
        List<Map<String, Object>> rows = list("listMessages", "threadId", list("listConversations").get(0).get("threadId"));
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private long cacheFiles(String prefix) {
        // Counts cache files by name prefix, to show that temp PDUs are created and later deleted.
        return Arrays.stream(app.getCacheDir().list()).filter(name -> name.startsWith(prefix)).count();
    }

    private static void idle() {
        // idle() runs every task that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String method, Object... keyValues) {
        return (List<Map<String, Object>>) call(method, keyValues);
    }

    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // Stays null if no reply arrives; an error or notImplemented fails the test at once with
        // the method name.
        Object[] out = new Object[1];
        controller.get().getFlutterEngine().getDartExecutor().call("app.alrora.korr/sms", method, args,
                new MethodChannel.Result() {
                    public void success(Object result) {
                        out[0] = result;
                    }

                    public void error(String code, String message, Object details) {
                        throw new AssertionError(method + ": " + code + " " + message);
                    }

                    public void notImplemented() {
                        throw new AssertionError(method + " not implemented");
                    }
                });
        idle();
        return out[0];
    }
}
