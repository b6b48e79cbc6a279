/*
 * Checks that the MMS PDU composer and parser agree. A send request built by YeivoMms, and one
 * composed directly around a JPEG part, are searched for expected octet runs and then parsed back.
 * A retrieve confirmation and a notification indication are written octet by octet into out and
 * parsed. w appends raw octets and s appends UTF-8 text followed by a zero octet. has searches a
 * PDU for a run at any offset, and at compares a run at a fixed offset.
 */
package app.alrora.korr.mmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.alrora.korr.YeivoMms;
import app.alrora.korr.mmslib.pdu.NotificationInd;
import app.alrora.korr.mmslib.pdu.PduBody;
import app.alrora.korr.mmslib.pdu.PduComposer;
import app.alrora.korr.mmslib.pdu.PduParser;
import app.alrora.korr.mmslib.pdu.PduPart;
import app.alrora.korr.mmslib.pdu.RetrieveConf;
import app.alrora.korr.mmslib.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PduRoundTripTest {

    /**
     * Shared by w and s within one test; JUnit's new instance per test keeps it from carrying
     * over.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    public void sendReqFromYeivoMmsReadsBack() throws Exception {
        // buildSendPdu is reached by reflection with its exact parameter types, so changing its
        // name or signature fails this test at getDeclaredMethod.
        final Method build = YeivoMms.class.getDeclaredMethod(
                "buildSendPdu", Context.class, List.class, String.class, String.class);
        build.setAccessible(true);
        // Two recipients, the text "hello", and null for the last String argument.
        final byte[] pdu = (byte[]) build.invoke(YeivoMms.INSTANCE, RuntimeEnvironment.getApplication(),
                Arrays.asList("+15551230001", "+15551230002"), "hello", null);
        // Message type m-send-req, then Transaction-Id; From without a number is Insert-address.
        assertTrue(at(pdu, 0, 0x8C, 0x80, 0x98, 'T'));
        assertTrue(has(pdu, 0x89, 0x01, 0x81));
        assertTrue(has(pdu, 0x8A, 0x80, 0x88, 0x05, 0x81, 0x03, 0x09, 0x3A, 0x80, 0x8F, 0x81, 0x86,
                0x81, 0x90, 0x81, 0x8E, 0x01, 0x05, 0x84));
        // multipart/related, start=<smil>, type=application/smil
        assertTrue(has(pdu, 0xB3, 0x8A, '<', 's', 'm', 'i', 'l', '>', 0));
        // Parsed back, the second recipient and both body parts survive the round trip.
        final SendReq back = (SendReq) new PduParser(pdu, PduParserUtil.shouldParseContentDisposition()).parse();
        assertEquals(128, back.getMessageType());
        assertEquals("+15551230002", back.getTo()[1].getString());
        final PduBody body = back.getBody();
        // The body holds the SMIL part first and the text part second.
        assertEquals(2, body.getPartsNum());
        assertEquals("application/smil", text(body.getPart(0).getContentType()));
        assertEquals("text/plain", text(body.getPart(1).getContentType()));
        assertEquals("hello", text(body.getPart(1).getData()));
    }

    @Test
    public void jpegPartComposesAndReadsBack() throws Exception {
        final SendReq req = new SendReq();
        final PduBody body = new PduBody();
        final PduPart jpeg = new PduPart();
        jpeg.setContentType("image/jpeg".getBytes(StandardCharsets.UTF_8));
        jpeg.setContentLocation("image.jpg".getBytes(StandardCharsets.UTF_8));
        // 300 zero bytes with 0xD9 last, so the compare covers the final byte as well.
        final byte[] data = new byte[300];
        data[299] = (byte) 0xD9;
        jpeg.setData(data);
        body.addPart(jpeg);
        req.setBody(body);
        // setPriority accepts 0x82, while outOfRangeHeaderValueThrows shows 0x83 is refused.
        req.setPriority(0x82);
        final byte[] pdu = new PduComposer(RuntimeEnvironment.getApplication(), req).make();
        // A body without SMIL is multipart/mixed; 300 octets of data is the uintvar 82 2C.
        assertTrue(has(pdu, 0x84, 0xA3, 0x01));
        assertTrue(has(pdu, 0x0C, 0x82, 0x2C, 0x9E, 0x8E, 'i'));
        final PduPart back = ((SendReq) new PduParser(pdu, true).parse()).getBody().getPart(0);
        assertEquals("image/jpeg", text(back.getContentType()));
        assertTrue(Arrays.equals(data, back.getData()));
    }

    @Test
    public void retrieveConfParses() {
        w(0x8C, 0x84, 0x98); s("T1"); w(0x8D, 0x92, 0x85, 0x04, 0x65, 0, 0, 0);
        w(0x89, 24, 0x80); s("+15550001111/TYPE=PLMN");
        w(0x97); s("+15550002222/TYPE=PLMN");
        w(0x82); s("bob@example.com");
        final byte[] subject = "Grüße".getBytes(StandardCharsets.UTF_8);
        // Grüße is 7 UTF-8 bytes, so the length octet written is 7 + 2 = 9.
        w(0x96, subject.length + 2, 0xEA); out.writeBytes(subject); w(0);
        w(0x84, 27, 0xB3, 0x8A); s("<smil>"); w(0x89); s("application/smil");
        w(0x03);
        w(26, 4); s("application/smil"); w(0xC0, '"'); s("<smil>"); out.writeBytes("<a/>".getBytes());
        w(16, 8, 0x03, 0x83, 0x81, 0xEA, 0x8E); s("text_0.txt"); out.writeBytes("hi there".getBytes());
        w(17, 4, 0x0A, 0x9E, 0x97); s("pic.jpg"); w(0xC0, '"'); s("<i>"); w(0xFF, 0xD8, 0xFF, 0xD9);
        final RetrieveConf conf = (RetrieveConf) new PduParser(out.toByteArray(), true).parse();
        assertEquals(132, conf.getMessageType());
        assertEquals("+15550001111", conf.getFrom().getString());
        assertEquals("+15550002222", conf.getTo()[0].getString());
        assertEquals("bob@example.com", conf.getCc()[0].getString());
        assertEquals("Grüße", conf.getSubject().getString());
        final PduBody body = conf.getBody();
        // The three parts come back in the order written: SMIL, text, then image.
        assertEquals(3, body.getPartsNum());
        assertEquals("text/plain", text(body.getPart(1).getContentType()));
        assertEquals("text_0.txt", text(body.getPart(1).getContentLocation()));
        assertEquals("hi there", text(body.getPart(1).getData()));
        assertEquals("image/jpeg", text(body.getPart(2).getContentType()));
        assertEquals("pic.jpg", text(body.getPart(2).getName()));
        // The image data is four bytes; index 3 is its last byte.
        assertEquals(0xD9, body.getPart(2).getData()[3] & 0xFF);
    }

    @Test
    public void notificationIndParses() {
        w(0x8C, 0x82, 0x98); s("T2"); w(0x8D, 0x92, 0x89, 24, 0x80); s("+15550003333/TYPE=PLMN");
        w(0x8A, 0x80, 0x8E, 0x02, 0x0B, 0xB8, 0x88, 0x05, 0x81, 0x03, 0x09, 0x3A, 0x80, 0x83);
        s("http://mmsc.example/abc");
        final NotificationInd ind = (NotificationInd) new PduParser(out.toByteArray(), true).parse();
        assertEquals(130, ind.getMessageType());
        assertEquals("http://mmsc.example/abc", text(ind.getContentLocation()));
        assertEquals("+15550003333", ind.getFrom().getString());
        // Three octets that do not form a PDU parse to null instead of throwing.
        assertNull(new PduParser(new byte[] {1, 2, 3}, true).parse());
    }

    @Test
    public void outOfRangeHeaderValueThrows() throws Exception {
        // setPriority must throw InvalidHeaderValueException for 0x83; fail runs only if it
        // returns normally.
        try {
            new SendReq().setPriority(0x83);
            fail("priority 0x83 accepted");
        } catch (InvalidHeaderValueException expected) {
        }
    }

    private void w(int... octets) {
        // ByteArrayOutputStream.write keeps the low 8 bits of each int.
        for (int octet : octets) out.write(octet);
    }

    private void s(String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Tries every start offset where the whole run fits, so a run longer than the data answers
     * false without indexing past the end.
     */
    private static boolean has(byte[] data, int... octets) {
        for (int i = 0; i + octets.length <= data.length; i++) {
            if (at(data, i, octets)) return true;
        }
        return false;
    }

    /**
     * Masks both sides with 0xFF, so bytes read as negative compare equal to the octets 0x80 to
     * 0xFF given as ints. No bounds check is made: the caller must keep start plus the run length
     * within data.
     */
    private static boolean at(byte[] data, int start, int... octets) {
        for (int j = 0; j < octets.length; j++) {
            if ((data[start + j] & 0xFF) != (octets[j] & 0xFF)) return false;
        }
        return true;
    }
}
