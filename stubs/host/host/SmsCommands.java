// Stands in for the device's messaging side: the SMS/MMS/threads providers (TelephonyProvider),
// the radio that SmsManager hands text messages to, and the network delivering SMS to the
// default SMS app. Console command:
//   sms-in FROM BODY      an SMS from FROM arrives: SMS_DELIVER with real 3GPP PDUs
//                         (UCS-2, split into parts above 70 characters) to YeivoSmsDeliverReceiver.
// Printed: `sms TO BODY` for each text message handed to SmsManager.
package host;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

public final class SmsCommands {

    private static int reference;

    private SmsCommands() {
    }

    /**
     * Robolectric's SmsManager shadow keeps only the last message; this one also lists each
     * message handed over, so that a send to several recipients shows every one. Sessions and
     * tests that use it name it in @Config(shadows = ...).
     */
    @Implements(SmsManager.class)
    public static class Radio extends ShadowSmsManager {
        /** Each message handed over, as {to, body}, until taken. */
        private static final List<String[]> handed = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            synchronized (handed) {
                handed.add(new String[] {destinationAddress, text});
            }
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
                ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                ArrayList<PendingIntent> deliveryIntents) {
            super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
            synchronized (handed) {
                handed.add(new String[] {destinationAddress, String.join("", parts)});
            }
        }

        /**
         * The platform asks the SIM's SMS service, which Robolectric lacks. Here ASCII text goes
         * as 7-bit (160 characters, 153 a part when split) and anything else as UCS-2 (70, 67).
         */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            boolean ascii = text.chars().allMatch(c -> c < 128);
            int single = ascii ? 160 : 70;
            int part = ascii ? 153 : 67;
            ArrayList<String> parts = new ArrayList<>();
            if (text.length() <= single) {
                parts.add(text);
                return parts;
            }
            for (int i = 0; i < text.length(); i += part) parts.add(text.substring(i, Math.min(text.length(), i + part)));
            return parts;
        }

        /** Takes the messages handed over since the last call. */
        public static List<String[]> take() {
            synchronized (handed) {
                List<String[]> out = new ArrayList<>(handed);
                handed.clear();
                return out;
            }
        }
    }

    /** The host side only: the providers. */
    public static void installHost() {
        Radio.take();
        Robolectric.setupContentProvider(TelephonyProvider.class, TelephonyProvider.AUTHORITIES);
    }

    public static void install() {
        installHost();
        Console.addWatcher(() -> {
            for (String[] m : Radio.take()) Console.print("sms " + m[0] + " " + m[1]);
        });
        Console.register("sms-in", rest -> {
            String[] p = rest.split("\\s+", 2);
            Console.app().sendBroadcast(deliverIntent(p[0], p.length > 1 ? p[1] : ""));
        });
    }

    /** SMS_DELIVER for the app's receiver, as the phone sends it to the default SMS app. */
    public static Intent deliverIntent(String from, String body) {
        List<byte[]> pdus = new ArrayList<>();
        int count = body.length() <= 70 ? 1 : (body.length() + 66) / 67;
        int ref = ++reference & 0xFF;
        for (int i = 0; i < count; i++) {
            String text = count == 1 ? body : body.substring(i * 67, Math.min(body.length(), (i + 1) * 67));
            pdus.add(deliverPdu(from, text, count == 1 ? null : new int[] {ref, count, i + 1}));
        }
        return new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setComponent(new ComponentName(Console.app(), "app.alrora.korr.YeivoSmsDeliverReceiver"))
                .putExtra("pdus", pdus.toArray(new Object[0]))
                .putExtra("format", "3gpp");
    }

    /** One GSM SMS-DELIVER PDU in UCS-2; concat is {reference, parts, this part} or null. */
    private static byte[] deliverPdu(String from, String text, int[] concat) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                                  // no SMSC
        out.write(concat == null ? 0x04 : 0x44);          // SMS-DELIVER, no more messages, UDH flag
        String digits = from.replaceAll("[^0-9]", "");
        out.write(digits.length());
        out.write(from.trim().startsWith("+") ? 0x91 : 0x81);
        semiOctets(out, digits);
        out.write(0x00);                                  // protocol id
        out.write(0x08);                                  // UCS-2
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        semiOctets(out, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        if (concat == null) {
            out.write(ud.length);
        } else {
            out.write(6 + ud.length);
            out.write(new byte[] {5, 0, 3, (byte) concat[0], (byte) concat[1], (byte) concat[2]}, 0, 6);
        }
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    // Digits two to a byte, low nibble first, an odd count padded with F.
    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((hi << 4) | lo);
        }
    }
}
