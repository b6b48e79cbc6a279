/*
 * Sends and receives MMS through the platform SmsManager, and reads and writes the system MMS
 * provider. An outgoing message is composed into a SendReq PDU and written to a cache file. That
 * file is exposed through a content URI under the app's own mms authority and handed to
 * sendMultimediaMessage. An outbox row is also written, which onSent later moves to the sent or
 * failed box. Incoming WAP push notifications are parsed in handleWapPush, downloaded on a single
 * background thread into another cache file, and imported by onDownloaded into the inbox. The
 * listing methods turn provider rows into string-keyed maps, looking up address, text and
 * attachments per message, and every cache PDU file is deleted by the callback that receives its
 * file name.
 */
package app.alrora.korr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.alrora.korr.mmslib.InvalidHeaderValueException;
import app.alrora.korr.mmslib.PduParserUtil;
import app.alrora.korr.mmslib.pdu.EncodedStringValue;
import app.alrora.korr.mmslib.pdu.GenericPdu;
import app.alrora.korr.mmslib.pdu.NotificationInd;
import app.alrora.korr.mmslib.pdu.PduBody;
import app.alrora.korr.mmslib.pdu.PduComposer;
import app.alrora.korr.mmslib.pdu.PduParser;
import app.alrora.korr.mmslib.pdu.PduPart;
import app.alrora.korr.mmslib.pdu.RetrieveConf;
import app.alrora.korr.mmslib.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.StringUtils;
import unnamed.TextBlocks;
import unnamed.CharsetHolder;
import unnamed.Logger;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.LooperUtil;
import unnamed.EmptyListHolder;
import unnamed.ActivityHolder;
import unnamed.CloseUtils;
import unnamed.IoUtils;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.CoroutineErrors;
import unnamed.TextConcat;

/**
 * Holds no per-message state. Methods that touch the provider take the Context as a parameter, so
 * the single INSTANCE serves receivers, the WAP push path and the listing code alike. Most public
 * methods catch provider exceptions and log them, returning empty lists, zero counts or false
 * rather than throwing.
 */
public final class YeivoMms {



    /**
     * Shared singleton. The private constructor makes it the only instance, and static code such
     * as startDownload reaches instance methods through it.
     */
    public static final YeivoMms INSTANCE=new YeivoMms();

    /**
     * A single worker thread, so requests queued by download() run one after another in submission
     * order. It only serializes the call into SmsManager; the platform download finishes later and
     * reports back through the downloaded broadcast.
     */
    private static final ExecutorService io=
            Executors.newSingleThreadExecutor();

    /**
     * Action of the explicit broadcast sent to YeivoMmsSentReceiver when the platform finishes a
     * send started by send().
     */
    public static final String ACTION_MMS_SENT="app.alrora.korr.MMS_SENT";
    /**
     * Action of the explicit broadcast sent to YeivoMmsDownloadedReceiver when a download started
     * by startDownload completes.
     */
    public static final String ACTION_MMS_DOWNLOADED="app.alrora.korr.MMS_DOWNLOADED";

    /**
     * Intent extra keys shared with the receivers. The file name is how onSent and onDownloaded
     * find and delete the cache PDU. EXTRA_MMS_ID carries the outbox stub id, or -1 when no stub
     * was stored.
     */
    public static final String EXTRA_FILE_NAME="file_name";
    public static final String EXTRA_ADDRESS="address";
    public static final String EXTRA_BODY="body";
    public static final String EXTRA_OUTGOING="outgoing";
    public static final String EXTRA_MMS_ID="mms_id";

    private static final String TAG="YeivoMms";

    private static final long DEFAULT_EXPIRY=604800L;
    /**
     * Longest image side, in pixels, allowed before loadCompressedImage starts halving the decode
     * size.
     */
    private static final int MAX_IMAGE_EDGE=1280;
    /**
     * Target size in bytes for the JPEG attachment. Compression lowers quality step by step until
     * the output fits or the lowest step has been tried.
     */
    private static final int MAX_IMAGE_BYTES=280000;

    private YeivoMms(){}

    /**
     * Composes and submits one outgoing MMS. It returns after logging when no recipient survives
     * splitting, or when both the image URI and the body are blank; a body alone or an image alone
     * is enough to send. An IOException can only come from writing the cache file. A compose
     * failure is reported and the method returns. The outbox stub is best effort, and its failure
     * does not stop the send.
     */
    public void send(
            Context context,
            String to,
            String body,
            String imageUri,
            Integer subscriptionId
    ) throws IOException{

        // Recipients arrive as one string. Splitting trims the pieces and drops blanks and
        // duplicates, so an input such as ", ," yields an empty list and the send stops here.
        final List<String> recipients=splitRecipients(to);
        if(recipients.isEmpty()){
            Logger.error("empty address");
            return;
        }
        if((imageUri==null||StringUtils.isBlank(imageUri))
                &&StringUtils.isBlank(body)){
            Logger.error("empty mms");
            return;
        }

        // The timestamped name gives each send its own cache file. The same name goes into the
        // sent intent so that onSent deletes exactly this file and no other.
        final String fileName="mms-send-"+
                System.currentTimeMillis()+".pdu";
        final File cacheFile=new File(context.getCacheDir(),fileName);

        // The PDU is built before anything is written, so a compose failure leaves neither a cache
        // file nor an outbox row behind.
        final byte[] pdu=buildSendPdu(context,recipients,body,imageUri);
        if(pdu==null){
            CoroutineErrors.report("pdu compose failed");
            return;
        }

        // On a write error the stream is closed through closeFinally and the error is rethrown. On
        // success it is closed normally, so the file is complete before the platform reads it.
        final FileOutputStream output=new FileOutputStream(cacheFile);
        try{
            output.write(pdu);
        }catch(Throwable error){
            CloseUtils.closeFinally(output,error);
            throw error;
        }
        output.close();

        // The platform reads the PDU through this content URI, not a file path. Its only path
        // segment is the cache file name, under the app's own mms authority.
        final Uri contentUri=new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("app.alrora.korr.mms")
                .appendPath(fileName)
                .build();

        // -1 means no stub exists. persistOutgoingStub returns -1 when the app is not the default
        // SMS app or the insert yields nothing, and an exception here also leaves -1. In that case
        // onSent updates the newest outbox row instead.
        long stubId=-1L;
        try{
            stubId=persistOutgoingStub(
                    context,recipients,body,imageUri
            );
        }catch(Exception error){
            Log.w(TAG,"outbox stub failed",error);
        }

        // Everything onSent needs travels in the extras: the file name for cleanup, the recipients
        // joined with ", ", the body, an outgoing flag and the stub id.
        final Intent sentIntent=new Intent(ACTION_MMS_SENT)
                .setClass(context,YeivoMmsSentReceiver.class)
                .putExtra(EXTRA_FILE_NAME,fileName)
                .putExtra(
                        EXTRA_ADDRESS,
                        CollectionUtils.joinToString(
                                recipients,", ",null,null,null,62
                        )
                )
                .putExtra(EXTRA_BODY,body)
                .putExtra(EXTRA_OUTGOING,true)
                .putExtra(EXTRA_MMS_ID,stubId);

        // The request code is the file name's hash. Two sends in flight therefore get separate
        // PendingIntents, instead of the second one replacing the extras of the first under
        // FLAG_UPDATE_CURRENT.
        final PendingIntent pendingIntent=PendingIntent.getBroadcast(
                context,
                fileName.hashCode(),
                sentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        |PendingIntent.FLAG_IMMUTABLE
        );

        // A null location URL and null config overrides leave the carrier settings to the
        // platform. The send result arrives later through pendingIntent.
        smsManager(context,subscriptionId).sendMultimediaMessage(
                context,contentUri,null,null,pendingIntent
        );
        // The stub row, if one was written, is already in the outbox, so listeners are told now
        // rather than after the send result.
        YeivoSms.INSTANCE.notifyInboxChanged();
    }

    /**
     * Queues a platform download of the message at url onto the single io thread and returns at
     * once. The address is only carried along to label the result, or the placeholder if the
     * request cannot be made.
     */
    public void download(
            Context context,
            String url,
            String address
    ){
        io.execute(()->startDownload(context,address,url));
    }

    /**
     * Handles the sent broadcast. RESULT_OK moves the row to the sent box; any other code moves it
     * to the failed box. A positive mmsId targets the stub written by send; otherwise the outbox
     * row with the newest date is the one updated. Provider errors are logged, and the finally
     * block deletes the cache PDU in every case.
     */
    public void onSent(
            Context context,
            int resultCode,
            String fileName,
            long mmsId
    ){
        // Built from the extra's name in the same way send built it, so both refer to the same
        // cache file.
        final File file=new File(context.getCacheDir(),fileName);
        final boolean ok=resultCode==Activity.RESULT_OK;
        try{
            Log.i(TAG,"MMS send result="+resultCode+
                    " ok="+ok+" mmsId="+mmsId);
            final ContentValues values=new ContentValues();
            values.put(
                    Telephony.Mms.MESSAGE_BOX,
                    ok
                            ?Telephony.Mms.MESSAGE_BOX_SENT
                            :Telephony.Mms.MESSAGE_BOX_FAILED
            );
            // Provider failures are caught here, so the inbox-change notice and the file cleanup
            // still run.
            try{
                if(mmsId>0L){
                    context.getContentResolver().update(
                            ContentUris.withAppendedId(
                                    Telephony.Mms.CONTENT_URI,mmsId
                            ),
                            values,null,null
                    );
                }else{
                    // Without a known id, promote the newest outbox entry.
                    final Cursor cursor=context.getContentResolver().query(
                            Telephony.Mms.Outbox.CONTENT_URI,
                            new String[]{Telephony.Mms._ID},
                            null,null,Telephony.Mms.DATE+" DESC"
                    );
                    if(cursor!=null){
                        try{
                            // Only the first row of the date-descending query is used, so at most
                            // one outbox message changes box per callback.
                            if(cursor.moveToFirst()){
                                final long id=cursor.getLong(0);
                                context.getContentResolver().update(
                                        ContentUris.withAppendedId(
                                                Telephony.Mms.CONTENT_URI,id
                                        ),
                                        values,null,null
                                );
                            }
                        }catch(Throwable error){
                            CloseUtils.closeFinally(cursor,error);
                            throw error;
                        }
                        cursor.close();
                    }
                }
            }catch(Exception error){
                Log.w(TAG,"promote outbox failed",error);
            }
            YeivoSms.INSTANCE.notifyInboxChanged();
        }finally{
            try{
                // Errors from delete are swallowed, so cleanup never masks the outcome above.
                file.delete();
            }catch(Exception ignored){
            }
        }
    }

    /**
     * Imports a downloaded MMS from its cache file. A failed result or an empty file becomes a
     * placeholder row. A parsed RetrieveConf is stored as a real inbox MMS and announced with an
     * alert. If storing fails, the raw bytes are scanned for a JPEG and a text entry is written
     * instead. The finally block deletes the cache file on every path, including the early
     * returns.
     */
    public void onDownloaded(
            Context context,
            int resultCode,
            String fileName,
            String fromAddress
    ){
        final File file=new File(context.getCacheDir(),fileName);
        try{
            // Non-OK results are not parsed. A placeholder is written under the notified sender,
            // or under "MMS" when that is empty.
            if(resultCode!=Activity.RESULT_OK){
                Log.w(TAG,"MMS download failed code="+resultCode);
                fallbackPlaceholder(
                        context,null,fromAddress.length()==0
                                ?"MMS":fromAddress
                );
                return;
            }
            // startDownload creates this file empty beforehand. A zero length therefore means
            // nothing was written into it, even though the result code was OK.
            if(!file.exists()||file.length()==0L){
                Log.w(TAG,"MMS download empty file");
                fallbackPlaceholder(
                        context,null,fromAddress.length()==0
                                ?"MMS":fromAddress
                );
                return;
            }

            // Parse errors are logged and leave pdu null. That skips the RetrieveConf branch and
            // sends control to the raw image scan below.
            GenericPdu pdu=null;
            try{
                final byte[] bytes=ActivityHolder.readBytes(file);
                final PduParser parser=new PduParser(
                        bytes,
                        PduParserUtil.shouldParseContentDisposition()
                );
                pdu=parser.parse();
            }catch(Exception error){
                Log.w(TAG,"RetrieveConf parse failed",error);
            }

            String body="";
            String address=fromAddress;
            Uri imported=null;

            // Only a retrieve confirmation is imported; any other PDU type goes to the image scan.
            // The From header inside the PDU, trimmed, takes precedence over the address from the
            // notification. That address is used only when From is missing or blank.
            if(pdu instanceof RetrieveConf){
                final RetrieveConf conf=(RetrieveConf)pdu;
                final EncodedStringValue encodedFrom=conf.getFrom();
                final String fromText=encodedFrom!=null
                        ?encodedFrom.getString():null;
                address=fromText!=null
                        ?StringUtils.trim(fromText).toString():"";
                if(address.length()==0)address=fromAddress;
                body=extractText(conf);
                // persistRetrieveConf returns null on any failure, including a null insert URI,
                // and null routes to the fallback below.
                imported=persistRetrieveConf(context,conf,address);
            }

            // The saved JPEG only serves as a signal here. Its file URI is not passed on, and the
            // entry written below records just the snippet.
            if(imported==null){
                // Not stored as a proper MMS: fall back to scanning the raw PDU for an image.
                if(extractAndSaveFirstImage(context,file)!=null){
                    // Body text found in the PDU is used as it is; without any, the fixed photo
                    // label takes its place.
                    final String snippet=body.length()==0
                            ?"\uD83D\uDCF7 Photo":body;
                    final YeivoSms sms=YeivoSms.INSTANCE;
                    // This fallback goes through YeivoSms.persistIncoming rather than the MMS
                    // provider, dated at the moment of import.
                    sms.persistIncoming(
                            context,
                            address.length()==0?"MMS":address,
                            snippet,
                            System.currentTimeMillis()
                    );
                    sms.notifyInboxChanged();
                    Log.i(TAG,"MMS downloaded via image scan addr="+address);
                }else{
                    fallbackPlaceholder(
                            context,null,address.length()==0
                                    ?"MMS":address
                    );
                }
                return;
            }

            // Snippet rules after a successful import: text with a media part gets the photo
            // prefix, text alone stays as it is, media alone becomes the photo label, and neither
            // gives "Multimedia message". firstImagePartUri also exports the message's media parts
            // to the cache as a side effect.
            String snippet=body;
            if(snippet.length()>0){
                final String image=firstImagePartUri(context,imported);
                if(image!=null)snippet="\uD83D\uDCF7 "+snippet;
            }else{
                final String image=firstImagePartUri(context,imported);
                snippet=image!=null?"\uD83D\uDCF7 Photo":
                        "Multimedia message";
            }

            // Only this successful import path calls YeivoSmsAlerts. The placeholder and
            // image-scan paths above return without raising an alert.
            YeivoSmsAlerts.INSTANCE.show(
                    context,
                    address.length()==0?"MMS":address,
                    snippet
            );
            YeivoSms.INSTANCE.notifyInboxChanged();
            Log.i(TAG,"MMS downloaded imported="+imported+
                    " addr="+address);
        }finally{
            try{
                file.delete();
            }catch(Exception ignored){
            }
        }
    }

    /**
     * Entry point for WAP push intents. Only the WAP_PUSH_DELIVER action is handled, and other
     * actions return silently. Missing bytes or a parse failure produce a placeholder. An
     * m-notification-ind with a content location starts a download, and any other PDU type is
     * logged and dropped.
     */
    public void handleWapPush(
            Context context,
            Intent intent
    ){
        if(!LooperUtil.areEqual(
                intent.getAction(),
                "android.provider.Telephony.WAP_PUSH_DELIVER")
        )return;

        // This check only warns. Processing continues with the bytes whatever the declared type
        // is.
        if(!"application/vnd.wap.mms-message"
                .equalsIgnoreCase(intent.getType())
                &&intent.getType()!=null
                &&!StringUtils.startsWith(
                intent.getType(),"mms",true)){
            Log.w(TAG,"WAP push unexpected type="+
                    intent.getType());
        }

        // The PDU bytes arrive in the "data" extra of the delivery intent; a null or zero-length
        // array cannot be parsed.
        final byte[] data=intent.getByteArrayExtra("data");
        if(data==null||data.length==0){
            Log.w(TAG,"WAP push missing PDU bytes");
            fallbackPlaceholder(context,intent,"MMS");
            return;
        }

        GenericPdu pdu=null;
        try{
            final PduParser parser=new PduParser(
                    data,
                    PduParserUtil.shouldParseContentDisposition()
            );
            pdu=parser.parse();
        }catch(Exception error){
            Log.w(TAG,"WAP push parse failed",error);
        }

        // Nothing was parsed, so the sender for the placeholder is guessed from the intent extras.
        if(pdu==null){
            fallbackPlaceholder(
                    context,intent,guessAddress(intent)
            );
            return;
        }

        // 130: m-notification-ind
        if(pdu.getMessageType()==130){
            final NotificationInd indication=
                    (NotificationInd)pdu;
            // The content location is the URL the platform downloads from. It is decoded as UTF-8
            // and trimmed, and a null location becomes empty so that the check below catches both
            // cases.
            final byte[] locator=
                    indication.getContentLocation();
            String contentLocation=(locator!=null)
                    ?StringUtils.trim(
                    new String(locator,CharsetHolder.UTF_8)
            ).toString():null;
            if(contentLocation==null)contentLocation="";

            String from="";
            final EncodedStringValue encodedFrom=
                    indication.getFrom();
            if(encodedFrom!=null){
                final String fromText=encodedFrom.getString();
                if(fromText!=null){
                    from=StringUtils.trim(fromText).toString();
                }
            }
            // The notification's own From comes first. guessAddress then supplies a value from the
            // extras and ends at "MMS" when none exists, so from is never empty after this line.
            if(from.length()==0)from=INSTANCE.guessAddress(intent);

            if(contentLocation.length()==0){
                Log.w(TAG,"NotificationInd missing content-location");
                fallbackPlaceholder(
                        context,intent,from.length()==0?
                                "MMS":from
                );
                return;
            }
            Log.i(TAG,
                    "MMS notification from="+from+
                            " loc="+StringUtils.abbreviate(
                                    64,contentLocation)
            );
            // Hands off to the io thread. The result comes back as ACTION_MMS_DOWNLOADED, with
            // from in EXTRA_ADDRESS.
            download(context,contentLocation,from);
        }else{
            Log.i(TAG,"Ignoring WAP push type="+
                    pdu.getMessageType());
        }
    }

    /**
     * Folds MMS messages into a caller-supplied conversation map keyed by thread id, updating
     * existing entries rather than replacing them. Rows are read newest first, and at most 400 are
     * processed. A new key gets a seven-field entry. An existing key takes this message's snippet,
     * date and address only when it is strictly newer than the stored dateMs, and gains one unread
     * for each unread inbox message. A failed query returns without touching the map.
     */
    public void mergeConversations(
            Context context,
            LinkedHashMap<
                    Long,Map<String,Object>> byThread
    ){
        final Cursor cursor;
        try{
            cursor=context.getContentResolver().query(
                    Telephony.Mms.CONTENT_URI,
                    new String[]{
                            Telephony.Mms._ID,
                            Telephony.Mms.THREAD_ID,
                            Telephony.Mms.DATE,
                            Telephony.Mms.MESSAGE_BOX,
                            Telephony.Mms.READ,
                            Telephony.Mms.SUBJECT,
                    },
                    null,null,Telephony.Mms.DATE+" DESC"
            );
            // A null cursor leaves the map exactly as the caller passed it.
            if(cursor==null)return;
        }catch(Exception error){
            Log.w(TAG,"mergeConversations failed",error);
            return;
        }

        try{
            try{
                // Each column index is checked against -1 below, so a provider that lacks a column
                // yields default values instead of failing.
                final int idIndex=
                        cursor.getColumnIndex(Telephony.Mms._ID);
                final int threadIndex=
                        cursor.getColumnIndex(Telephony.Mms.THREAD_ID);
                final int dateIndex=
                        cursor.getColumnIndex(Telephony.Mms.DATE);
                final int boxIndex=
                        cursor.getColumnIndex(
                                Telephony.Mms.MESSAGE_BOX
                        );
                final int readIndex=
                        cursor.getColumnIndex(Telephony.Mms.READ);
                final int subjectIndex=
                        cursor.getColumnIndex(Telephony.Mms.SUBJECT);
                int seen=0;
                while(cursor.moveToNext()){
                    // The counter is incremented before the test, so rows 1 to 400 are processed
                    // and the loop stops on the 401st.
                    if((++seen)>400)break;
                    if(idIndex<0)continue;
                    final long mmsId=cursor.getLong(idIndex);
                    long threadId=threadIndex>=0
                            ?cursor.getLong(threadIndex):0L;
                    // DATE is stored in seconds, and multiplying by 1000 gives the milliseconds
                    // used for dateMs; for example, a stored 1234 becomes 1234000.
                    final long dateMs=(dateIndex>=0
                            ?cursor.getLong(dateIndex):0L)*1000L;
                    // A missing box column counts the row as inbox, and a missing read column
                    // counts it as read, so such rows never add to unread.
                    final int box=boxIndex>=0
                            ?cursor.getInt(boxIndex)
                            :Telephony.Mms.MESSAGE_BOX_INBOX;
                    final boolean read=readIndex<0
                            ||cursor.getInt(readIndex)==1;
                    String subjectFallback="";
                    if(subjectIndex>=0){
                        final String subject=cursor.getString(subjectIndex);
                        if(subject!=null)subjectFallback=subject;
                    }
                    // The display address comes from the addr rows. A message with no usable
                    // address is grouped under the literal "MMS".
                    final String address=mmsAddress(
                            context,mmsId,box
                    );
                    final String addr=address.length()==0
                            ?"MMS":address;
                    // A row without a system thread id is mapped through resolveThreadId, using
                    // the comma-separated participants of its address.
                    if(threadId<=0L){
                        threadId=resolveThreadId(
                                context,splitRecipients(addr)
                        );
                    }
                    // Real thread ids are positive, so a negative key cannot clash with them, and
                    // a zero hash maps to -2. Example: a digit key whose hash is 12345 gives
                    // threadId -12345, and every later message from that address lands in the same
                    // entry.
                    if(threadId<=0L){
                        // No system thread: use a negative key derived from the address.
                        String key=normalizeDigits(addr);
                        // An address with no digits, such as a name, is hashed exactly as written.
                        if(key.length()==0)key=addr;
                        final long synthetic=key.hashCode();
                        threadId=synthetic==0L
                                ?-2L
                                :-Math.abs(synthetic);
                    }
                    // Each row costs extra part and addr queries. mmsSnippet reads both text and
                    // attachments, and listing the attachments copies them to the cache.
                    final String snippet=mmsSnippet(
                            context,mmsId,subjectFallback
                    );
                    // Rows arrive newest first, so the first row seen for a key sets its snippet
                    // and date. Later, older rows only add unread counts unless their date is
                    // strictly greater.
                    final Map<String,Object> existing=
                            byThread.get(threadId);
                    if(existing==null){
                        // normalized uses only the first comma-separated address, trimmed and
                        // reduced to digits, so "+1 555 1234, 666" gives "+15551234". A synthetic
                        // negative key is stored as threadId 0 inside the entry, while the map key
                        // keeps the negative value. lane is asked from YeivoSms using the address
                        // and snippet.
                        final KeyValue[] pairs=new KeyValue[]{
                                new KeyValue("address",addr),
                                new KeyValue(
                                        "normalized",
                                        normalizeDigits(
                                                StringUtils.trim(
                                                        (String)CollectionUtils.first(
                                                                StringUtils.splitString(addr,new String[]{","})
                                                        )
                                                ).toString()
                                        )
                                ),
                                new KeyValue("snippet",snippet),
                                new KeyValue("dateMs",dateMs),
                                new KeyValue(
                                        "unread",
                                        (!read&&
                                                box==Telephony
                                                        .Mms
                                                        .MESSAGE_BOX_INBOX)
                                                ?1:0
                                ),
                                new KeyValue(
                                        "threadId",
                                        threadId>0L?threadId:0L
                                ),
                                new KeyValue(
                                        "lane",
                                        YeivoSms.INSTANCE.classifyLane(
                                                context,addr,snippet
                                        )
                                )
                        };
                        // A LinkedHashMap keeps the keys in the order of the pairs above.
                        final LinkedHashMap<String,Object> entry=
                                new LinkedHashMap<>(MapUtils.mapCapacity(7));
                        MapUtils.putAll(entry,pairs);
                        byThread.put(threadId,entry);
                    }else{
                        // A dateMs that is missing or not a Number counts as 0, so any real date
                        // replaces it.
                        final Object previous=existing.get("dateMs");
                        long prev=0L;
                        if(previous instanceof Number){
                            prev=((Number)previous).longValue();
                        }
                        if(dateMs>prev){
                            existing.put("snippet",snippet);
                            existing.put("dateMs",dateMs);
                            existing.put("address",addr);
                        }
                        // Only unread inbox rows are counted. A stored unread value that is not an
                        // Integer restarts the count from 0.
                        if(!read&&box==Telephony.Mms.MESSAGE_BOX_INBOX){
                            final Object current=existing.get("unread");
                            final int unread=current
                                    instanceof Integer?
                                    (Integer)current:
                                    0;
                            existing.put("unread",unread+1);
                        }
                    }
                }
            }catch(Throwable error){
                CloseUtils.closeFinally(cursor,error);
                throw error;
            }
            cursor.close();
        }catch(Exception error){
            Log.w(TAG,"mergeConversations failed",error);
        }
    }

    /**
     * Lists every MMS in one system thread, oldest first and with no row cap. Ids of 0 or below,
     * including the synthetic negative keys from mergeConversations, return the shared empty list.
     * ownAddress stands in as the address of any message that has none.
     */
    public List<Map<String,Object>> listMessagesForThread(
            Context context,
            long threadId,
            String ownAddress
    ){
        // Ids of 0 or below never reach the provider, since no real thread can match them.
        if(threadId<=0L)return EmptyListHolder.INSTANCE;
        return listMmsRows(
                context,
                Telephony.Mms.THREAD_ID+" = ?",
                new String[]{String.valueOf(threadId)},
                ownAddress
        );
    }

    /**
     * Lists MMS exchanged with one number when no thread id is known, by scanning the whole table
     * oldest first and comparing digits. The input must yield at least 6 digits after its last 10
     * are kept. Only the first 300 rows of the table are examined, whether or not they match.
     */
    public List<Map<String,Object>> listMessagesForAddress(
            Context context,
            String address
    ){
        if(StringUtils.isBlank(address))return EmptyListHolder.INSTANCE;
        // Example: "+1 (555) 123-4567" normalizes to "+15551234567", and its last 10 characters
        // are "5551234567". An input of "12-34" leaves "1234", under 6, so nothing is listed.
        final String digits=StringUtils.takeLast(
                10,normalizeDigits(address)
        );
        if(digits.length()<6)return EmptyListHolder.INSTANCE;

        final List<Map<String,Object>> results=new ArrayList<>();
        final Cursor cursor;
        try{
            cursor=context.getContentResolver().query(
                    Telephony.Mms.CONTENT_URI,
                    new String[]{
                            Telephony.Mms._ID,
                            Telephony.Mms.DATE,
                            Telephony.Mms.MESSAGE_BOX,
                            Telephony.Mms.READ,
                            Telephony.Mms.SUBJECT,
                    },
                    null,null,Telephony.Mms.DATE+" ASC"
            );
        }catch(Exception error){
            Log.w(TAG,"listMessagesForAddress failed",error);
            return results;
        }
        if(cursor==null)return results;

        try{
            try{
                final int idIndex=
                        cursor.getColumnIndex(Telephony.Mms._ID);
                final int dateIndex=
                        cursor.getColumnIndex(Telephony.Mms.DATE);
                final int boxIndex=
                        cursor.getColumnIndex(
                                Telephony.Mms.MESSAGE_BOX
                        );
                final int readIndex=
                        cursor.getColumnIndex(Telephony.Mms.READ);
                final int subjectIndex=
                        cursor.getColumnIndex(Telephony.Mms.SUBJECT);
                int seen=0;
                while(cursor.moveToNext()){
                    // The cap counts every row read, so non-matching rows use it up as well.
                    if((++seen)>300)break;
                    if(idIndex<0)continue;
                    final long mmsId=cursor.getLong(idIndex);
                    final int box=boxIndex>=0
                            ?cursor.getInt(boxIndex)
                            :Telephony.Mms.MESSAGE_BOX_INBOX;
                    final String raw=INSTANCE.mmsAddress(
                            context,mmsId,box
                    );
                    // With query digits "5551234567", a stored "+15551234567" ends with them and
                    // matches. A stored "1234567" matches because the query digits end with it. A
                    // stored address with no digits never matches.
                    final String rawDigits=
                            INSTANCE.normalizeDigits(raw);
                    // Match when either number ends with the other's last 10 digits.
                    if(rawDigits.length()==0
                            ||!(rawDigits.endsWith(digits)
                            ||digits.endsWith(
                            StringUtils.takeLast(10,rawDigits)))){
                        continue;
                    }
                    // The searched address is passed as the fallback for messages whose addr rows
                    // yield nothing.
                    results.add(INSTANCE.mmsRowMap(
                            context,mmsId,box,dateIndex,
                            readIndex,subjectIndex,cursor,address
                    ));
                }
            }catch(Throwable error){
                CloseUtils.closeFinally(cursor,error);
                throw error;
            }
            cursor.close();
        }catch(Exception error){
            Log.w(TAG,"listMessagesForAddress failed",error);
        }
        return results;
    }

    /**
     * Deletes one MMS by id and reports whether the provider removed a row. Ids of 0 or below
     * return false without a query, and provider errors are logged and also give false.
     */
    public boolean deleteMessage(
            Context context,
            long mmsId
    ){
        if(mmsId<=0L)return false;
        try{
            final int deleted=context.getContentResolver().delete(
                    ContentUris.withAppendedId(
                            Telephony.Mms.CONTENT_URI,mmsId
                    ),
                    null,null
            );
            return deleted>0;
        }catch(Exception error){
            Log.w(TAG,"delete MMS failed",error);
            return false;
        }
    }

    /**
     * Deletes every MMS row in one system thread and returns the provider's count. Non-positive
     * ids, such as synthetic keys, delete nothing and return 0.
     */
    public int deleteThread(
            Context context,
            long threadId
    ){
        if(threadId<=0L)return 0;
        try{
            return context.getContentResolver().delete(
                    Telephony.Mms.CONTENT_URI,
                    Telephony.Mms.THREAD_ID+" = ?",
                    new String[]{String.valueOf(threadId)}
            );
        }catch(Exception error){
            Log.w(TAG,"delete MMS thread failed",error);
            return 0;
        }
    }

    /**
     * Sets READ and SEEN only on the thread's rows where READ is 0, so the count returned is the
     * number that changed and already-read rows are not rewritten. Errors return 0 without
     * logging.
     */
    public int markThreadRead(
            Context context,
            long threadId
    ){
        if(threadId<=0L)return 0;
        final ContentValues values=new ContentValues();
        values.put(Telephony.Mms.READ,1);
        values.put(Telephony.Mms.SEEN,1);
        try{
            return context.getContentResolver().update(
                    Telephony.Mms.CONTENT_URI,
                    values,
                    Telephony.Mms.THREAD_ID+
                            " = ? AND "+Telephony.Mms.READ+
                            " = 0",
                    new String[]{String.valueOf(threadId)}
            );
        }catch(Exception error){
            return 0;
        }
    }

    /**
     * Copies one provider part into the cache directory as mms-part-<id>.<ext> and returns its
     * file URI string. It returns null when the part cannot be opened or copied. An existing
     * non-empty file is reused without reading the provider again, so repeated listing costs one
     * copy per part id. The extension is chosen from the MIME string and defaults to jpg.
     */
    private String exportPartToCache(
            Context context,
            long partId,
            String mime
    ){
        try{
            String extension="jpg";
            if(StringUtils.startsWith(mime,"png",false)){
                extension="png";
            }else if(StringUtils.startsWith(mime,"gif",false)){
                extension="gif";
            }else if(StringUtils.startsWith(mime,"webp",false)){
                extension="webp";
            }else if(mime.startsWith("video/")){
                extension="mp4";
            }else if(mime.startsWith("audio/")){
                extension="audio";
            }
            final File file=new File(
                    context.getCacheDir(),
                    "mms-part-"+partId+"."+extension
            );
            // An empty file is treated as absent and copied again.
            if(!file.exists()||file.length()==0L){
                final Uri partUri=ContentUris.withAppendedId(
                        Uri.parse("content://mms/part"),partId
                );
                final InputStream stream=
                        context.getContentResolver().openInputStream(
                                partUri
                        );
                if(stream==null)return null;
                try{
                    final FileOutputStream output=
                            new FileOutputStream(file);
                    try{
                        IoUtils.copyTo(stream,output);
                    }catch(Throwable error){
                        CloseUtils.closeFinally(output,error);
                        throw error;
                    }
                    output.close();
                }catch(Throwable error){
                    CloseUtils.closeFinally(stream,error);
                    throw error;
                }
                stream.close();
            }
            return Uri.fromFile(file).toString();
        }catch(Exception error){
            Log.w(TAG,"exportPartToCache failed",error);
            return null;
        }
    }

    /**
     * Splits a recipient string on commas, semicolons and newlines, trims each piece, drops empty
     * pieces and removes duplicates while keeping the first-seen order. Example: "555; 666, 555"
     * gives 555 and 666. Duplicates are compared exactly, so "555" and "+555" both stay.
     */
    public List<String> splitRecipients(final String raw){
        final Iterable<String> pieces=StringUtils.splitChars(
                raw,new char[]{',',';','\n'},6
        );
        final ArrayList<String> parts=new ArrayList<>(
                IterableUtils.sizeOrDefault(pieces)
        );
        for(final String piece:pieces){
            parts.add(StringUtils.trim(piece).toString());
        }
        final ArrayList<String> nonEmpty=new ArrayList<>();
        for(final String part:parts){
            if(part.length()>0)nonEmpty.add(part);
        }
        // The LinkedHashSet drops repeats but keeps the first position of each address.
        return CollectionUtils.toList(new LinkedHashSet<>(nonEmpty));
    }

    /**
     * Chooses the SmsManager for a subscription. A null or negative id uses the default manager.
     * If looking up the given id throws, the default is used as well.
     */
    SmsManager smsManager(
            Context context,
            Integer subscriptionId
    ){
        if(subscriptionId==null||subscriptionId<0){
            return SmsManager.getDefault();
        }
        try{
            return SmsManager.getSmsManagerForSubscriptionId(
                    subscriptionId
            );
        }catch(Exception error){
            return SmsManager.getDefault();
        }
    }

    /**
     * Builds the encoded send-request bytes for send, or returns null when any step throws. The
     * body holds an optional UTF-8 text part, an optional JPEG part, and a SMIL part placed first
     * that lays out the media. The From header is the device's line number when the platform
     * provides one; otherwise it is left unset.
     */
    private byte[] buildSendPdu(
            Context context,
            final List<String> recipients,
            final String body,
            String imageUri
    ){
        try{
            final SendReq sendReq=new SendReq();

            // getLine1Number can throw, for example without phone permission, and can return null
            // or blank. All three cases leave from unset.
            String from=null;
            try{
                final Object telephonyManager=
                        context.getSystemService(
                                Context.TELEPHONY_SERVICE
                        );
                from=((TelephonyManager)telephonyManager)
                        .getLine1Number();
            }catch(Exception ignored){
            }
            if(from!=null&&!StringUtils.isBlank(from)){
                sendReq.setFrom(
                        new EncodedStringValue(from)
                );
            }

            final ArrayList<EncodedStringValue> toList=
                    new ArrayList<>(
                            IterableUtils.sizeOrDefault(recipients)
                    );
            for(final String number:recipients){
                toList.add(new EncodedStringValue(number));
            }
            sendReq.setTo(
                    toList.toArray(new EncodedStringValue[0])
            );

            // The PDU date is in seconds, not milliseconds.
            sendReq.setDate(
                    System.currentTimeMillis()/1000L
            );

            final PduBody pduBody=new PduBody();
            // size adds only text and image bytes. The SMIL part added later is not counted in the
            // message size header.
            int size=0;
            // hasImage depends only on the URI being non-blank, and it alone picks the SMIL layout
            // below.
            final boolean hasImage=imageUri!=null
                    &&!StringUtils.isBlank(imageUri);
            final boolean textOnly=!hasImage;

            // A blank body adds no text part. The part's content location text_0.txt is the name
            // the SMIL text element points to, so the two strings must stay equal.
            if(!StringUtils.isBlank(body)){
                final PduPart textPart=new PduPart();
                // 106: UTF-8
                textPart.setCharset(106);
                textPart.setContentType(
                        "text/plain".getBytes(
                                CharsetHolder.UTF_8
                        )
                );
                textPart.setContentLocation(
                        "text_0.txt".getBytes(
                                CharsetHolder.UTF_8
                        )
                );
                textPart.setContentId(
                        "text".getBytes(
                                CharsetHolder.UTF_8
                        )
                );
                final byte[] bytes=
                        body.getBytes(CharsetHolder.UTF_8);
                textPart.setData(bytes);
                pduBody.addPart(textPart);
                size+=bytes.length;
            }

            if(!textOnly){
                // The image is re-encoded as JPEG whatever its source format, so the part is
                // always typed image/jpeg. image.jpg must match the SMIL img source.
                final byte[] compressed=loadCompressedImage(
                        context,Uri.parse(imageUri)
                );
                if(compressed!=null&&compressed.length!=0){
                    final PduPart imagePart=new PduPart();
                    imagePart.setContentType(
                            "image/jpeg".getBytes(
                                    CharsetHolder.UTF_8
                            )
                    );
                    imagePart.setContentLocation(
                            "image.jpg".getBytes(
                                    CharsetHolder.UTF_8
                            )
                    );
                    imagePart.setContentId(
                            "image".getBytes(
                                    CharsetHolder.UTF_8
                            )
                    );
                    imagePart.setData(compressed);
                    pduBody.addPart(imagePart);
                    size+=compressed.length;
                }
            }

            // Three layouts are possible. When a body and an image URI are both present, the image
            // sits over the text in an 80/20 split. With only the image, it fills the screen;
            // otherwise the text fills it. Each layout is a single par lasting 5000 ms and is
            // passed through trimIndent.
            final String smil=
                    (!textOnly&&!StringUtils.isBlank(body))?
                            TextBlocks.trimIndent(new StringBuilder()
                                    .append("\n                <smil><head><layout><root-layout/>\n                <region id=\"Image\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\"/>\n                <region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\"/>\n                </layout></head><body><par dur=\"5000ms\">\n                <img src=\"")
                                    .append("image.jpg").append("\" region=\"Image\"/><text src=\"").append("text_0.txt")
                                    .append("\" region=\"Text\"/>\n                </par></body></smil>\n                ").toString()
                    ):!textOnly?
                            TextBlocks.trimIndent(new StringBuilder()
                                    .append("\n                <smil><head><layout><root-layout/>\n                <region id=\"Image\" top=\"0\" left=\"0\" height=\"100%\" width=\"100%\"/>\n                </layout></head><body><par dur=\"5000ms\">\n                <img src=\"")
                                    .append("image.jpg")
                                    .append("\" region=\"Image\"/>\n                </par></body></smil>\n                ").toString()
                            ):
                            TextBlocks.trimIndent(new StringBuilder()
                                    .append("\n                <smil><head><layout><root-layout/>\n                <region id=\"Text\" top=\"0\" left=\"0\" height=\"100%\" width=\"100%\"/>\n                </layout></head><body><par dur=\"5000ms\">\n                <text src=\"")
                                    .append("text_0.txt")
                                    .append("\" region=\"Text\"/>\n                </par></body></smil>\n                ").toString()
                            );

            final PduPart smilPart=new PduPart();
            smilPart.setContentId(
                    "smil".getBytes(CharsetHolder.UTF_8)
            );
            smilPart.setContentLocation(
                    "smil.xml".getBytes(CharsetHolder.UTF_8)
            );
            smilPart.setContentType(
                    "application/smil".getBytes(
                            CharsetHolder.UTF_8
                    )
            );
            smilPart.setData(
                    smil.getBytes(CharsetHolder.UTF_8)
            );
            // Index 0 puts the SMIL part ahead of the text and image parts that were added first.
            pduBody.addPart(0,smilPart);

            sendReq.setBody(pduBody);
            sendReq.setMessageSize(size);
            sendReq.setMessageClass(
                    "personal"
                            .getBytes(CharsetHolder.UTF_8)
            );
            sendReq.setExpiry(604800L);
            // These setters declare InvalidHeaderValueException. If one rejects its value, the
            // rest of this block is skipped, but composing continues.
            try{
                sendReq.setPriority(129);
                sendReq.setDeliveryReport(129);
                sendReq.setReadReport(129);
            }catch(InvalidHeaderValueException ignored){
            }

            // Whatever make() returns is passed back, and send treats null as a compose failure.
            return new PduComposer(
                    context,sendReq
            ).make();
        }catch(Exception error){
            Log.w(TAG,"buildSendPdu failed",error);
            return null;
        }
    }

    /**
     * Decodes the image at source, downsampled by a power of two until its longer side is at most
     * 1280 px. It then encodes the bitmap as JPEG at falling quality until the output fits 280000
     * bytes or quality 45 has been tried. Returns null when the source cannot be opened or
     * decoded, or when anything throws. The stream is opened twice: once to read only the bounds,
     * once to decode.
     */
    private byte[] loadCompressedImage(
            Context context,
            Uri source
    ){
        try{
            final BitmapFactory.Options bounds=
                    new BitmapFactory.Options();
            bounds.inJustDecodeBounds=true;
            final InputStream boundsStream=
                    context.getContentResolver().openInputStream(
                            source
                    );
            if(boundsStream!=null){
                try{
                    BitmapFactory.decodeStream(
                            boundsStream,null,bounds
                    );
                }catch(Throwable error){
                    CloseUtils.closeFinally(boundsStream,error);
                    throw error;
                }
                boundsStream.close();
            }

            final int maxEdge=Math.max(
                    bounds.outWidth,bounds.outHeight
            );
            // Example: a 4000x3000 image has maxEdge 4000. Both 4000/1 and 4000/2=2000 exceed
            // 1280, while 4000/4=1000 does not, so sampleSize is 4 and the decode is about
            // 1000x750. If the bounds were not read, maxEdge is 0 or below and sampleSize stays 1.
            int sampleSize=1;
            while(maxEdge/sampleSize>MAX_IMAGE_EDGE){
                sampleSize*=2;
            }

            final BitmapFactory.Options decode=
                    new BitmapFactory.Options();
            decode.inSampleSize=sampleSize;

            final InputStream stream=
                    context.getContentResolver().openInputStream(
                            source
                    );
            // Even when the bounds pass could not open the source, this second open decides; a
            // null stream here returns null.
            if(stream==null)return null;

            final Bitmap bitmap;
            try{
                bitmap=BitmapFactory.decodeStream(
                        stream,null,decode
                );
            }catch(Throwable error){
                CloseUtils.closeFinally(stream,error);
                throw error;
            }
            stream.close();
            // A null bitmap means the data could not be decoded as an image.
            if(bitmap==null)return null;

            // Lower JPEG quality step by step until the size limit is met.
            int quality=85;
            byte[] out;
            // The qualities tried are 85, 75, 65, 55 and 45. After 45 the value drops to 35 and
            // the loop ends, so the output can still exceed MAX_IMAGE_BYTES and is returned as it
            // is.
            do{
                final ByteArrayOutputStream output=
                        new ByteArrayOutputStream();
                bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        quality,
                        output
                );
                out=output.toByteArray();
                quality-=10;
            }while(out.length>MAX_IMAGE_BYTES&&quality>=40);
            // The decoded bitmap is released once its encoded bytes are taken.
            bitmap.recycle();
            return out;
        }catch(Exception error){
            Log.w(TAG,"loadCompressedImage failed",error);
            return null;
        }
    }

    /**
     * Runs on the io thread. It creates an empty cache file, exposes it through the same content
     * URI scheme as send, and asks the platform to download loc into it. ACTION_MMS_DOWNLOADED
     * carries the file name and address back. Any exception while preparing or submitting stores a
     * placeholder instead.
     */
    private static  void startDownload(
            Context context,String address,String loc){
        try{
            final String fileName=
                    "mms-dl-"+System.currentTimeMillis()+
                            ".pdu";
            final File cacheFile=new File(
                    context.getCacheDir(),fileName
            );
            // Created empty up front. onDownloaded treats a file that is still empty after the
            // callback as a failed download.
            cacheFile.createNewFile();

            final Uri contentUri=new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("app.alrora.korr.mms")
                    .appendPath(fileName)
                    .build();

            final Intent downloadedIntent=new Intent(
                    ACTION_MMS_DOWNLOADED
            )
                    .setClass(
                            context,
                            YeivoMmsDownloadedReceiver.class
                    )
                    .putExtra(EXTRA_FILE_NAME,fileName)
                    .putExtra(EXTRA_ADDRESS,address);

            // As in send, the request code is the file name's hash, so concurrent downloads keep
            // separate PendingIntents.
            final PendingIntent pendingIntent=
                    PendingIntent.getBroadcast(
                            context,
                            fileName.hashCode(),
                            downloadedIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    |PendingIntent
                                    .FLAG_IMMUTABLE
                    );

            // Downloads always go through the default SmsManager, since no subscription id is
            // passed.
            INSTANCE.smsManager(context,null).downloadMultimediaMessage(
                    context,loc,contentUri,null,pendingIntent
            );
        }catch(Exception error){
            Log.w(TAG,"downloadMultimediaMessage failed",error);
            INSTANCE.fallbackPlaceholder(
                    context,null,address.length()==0?
                            "MMS":address
            );
        }
    }

    /**
     * Writes an outbox row for a message being sent and returns its id, or -1. It returns -1 when
     * the app is not the default SMS app, when there are no recipients, or when the insert returns
     * null. One to addr row is added per recipient, and a text part for a non-blank body. An image
     * with no body gets a text part holding only the photo label; the image bytes themselves are
     * not stored.
     */
    private long persistOutgoingStub(
            Context context,
            final List<String> recipients,
            final String body,
            String imageUri
    ){
        // Writing to the system MMS provider is reserved for the default SMS app, so other apps
        // skip the stub entirely.
        if(!YeivoSms.INSTANCE.isDefaultSmsApp(context)
                ||recipients.isEmpty()){
            return -1L;
        }
        // A thread id of 0 means the lookup found nothing, and the row is inserted without one.
        final long threadId=resolveThreadId(
                context,recipients
        );
        final ContentValues values=new ContentValues();
        values.put(
                Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.MESSAGE_BOX_OUTBOX
        );
        values.put(Telephony.Mms.READ,1);
        values.put(Telephony.Mms.SEEN,1);
        // DATE is stored in seconds, like the other dates in the MMS table.
        values.put(
                Telephony.Mms.DATE,
                System.currentTimeMillis()/1000L
        );
        values.put(Telephony.Mms.MESSAGE_TYPE,128);
        if(threadId>0L){
            values.put(Telephony.Mms.THREAD_ID,threadId);
        }
        final Uri inserted=context.getContentResolver().insert(
                Telephony.Mms.Outbox.CONTENT_URI,values
        );
        if(inserted==null)return -1L;
        final long mmsId=ContentUris.parseId(inserted);

        for(final String recipient:recipients){
            final ContentResolver resolver=
                    context.getContentResolver();
            final Uri addrUri=Uri.parse(
                    "content://mms/"+mmsId+"/addr"
            );
            final ContentValues addr=new ContentValues();
            addr.put(Telephony.Mms.Addr.ADDRESS,recipient);
            // 151: "to" address
            addr.put(
                    Telephony.Mms.Addr.TYPE,
                    151
            );
            addr.put(
                    Telephony.Mms.Addr.CHARSET,
                    106
            );
            resolver.insert(addrUri,addr);
        }

        if(!StringUtils.isBlank(body)){
            final ContentResolver resolver=
                    context.getContentResolver();
            final Uri partUri=Uri.parse(
                    "content://mms/"+mmsId+"/part"
            );
            final ContentValues part=new ContentValues();
            part.put(
                    Telephony.Mms.Part.CONTENT_TYPE,
                    "text/plain"
            );
            part.put(
                    "chset",
                    106
            );
            part.put(
                    Telephony.Mms.Part.FILENAME,
                    "text_0.txt"
            );
            part.put(Telephony.Mms.Part.TEXT,body);
            resolver.insert(partUri,part);
        }

        // This part is added only when there is no body, so a message with both text and image
        // gets just the text part.
        if(imageUri!=null&&!StringUtils.isBlank(imageUri)
                &&StringUtils.isBlank(body)){
            final ContentResolver resolver=
                    context.getContentResolver();
            final Uri partUri=Uri.parse(
                    "content://mms/"+mmsId+"/part"
            );
            final ContentValues part=new ContentValues();
            part.put(
                    Telephony.Mms.Part.CONTENT_TYPE,
                    "text/plain"
            );
            part.put(
                    Telephony.Mms.Part.TEXT,
                    "\uD83D\uDCF7 Photo"
            );
            resolver.insert(partUri,part);
        }

        return mmsId;
    }

    /**
     * Records an incoming text entry saying an MMS is pending or failed, dated now, under the
     * given address or "MMS" when that is empty. The download and WAP push paths use it when
     * nothing better can be stored.
     */
    private void fallbackPlaceholder(
            Context context,
            Intent intent,
            String address
    ){
        YeivoSms.INSTANCE.persistIncoming(
                context,
                address.length()==0?"MMS":address,
                "\uD83D\uDCCE Multimedia message "+
                        "(download pending or failed)",
                System.currentTimeMillis()
        );
    }

    /**
     * Looks for a sender in the intent extras in this order: EXTRA_ADDRESS, then "from", then
     * "sender", each trimmed. The first non-empty value wins. "MMS" is returned when all are
     * missing or blank, or when the intent is null.
     */
    private String guessAddress(Intent intent){
        if(intent==null)return "MMS";
        final String rawAddress=intent.getStringExtra(EXTRA_ADDRESS);
        String address=rawAddress!=null
                ?StringUtils.trim(rawAddress).toString()
                :"";
        if(address.length()==0){
            final String from=intent.getStringExtra("from");
            address=from!=null
                    ?StringUtils.trim(from).toString()
                    :"";
        }
        if(address.length()==0){
            final String sender=
                    intent.getStringExtra("sender");
            address=sender!=null
                    ?StringUtils.trim(sender).toString()
                    :"";
        }
        return address.length()==0?"MMS":address;
    }

    /**
     * Joins the text/plain and text/html parts of a retrieved PDU with newlines and trims the
     * result, returning "" for a missing body. Types are matched by lower-cased prefix, so
     * "text/plain; charset=utf-8" counts. All data is decoded as UTF-8, whatever charset the part
     * declares.
     */
    private String extractText(RetrieveConf conf){
        final PduBody body=conf.getBody();
        if(body==null)return "";
        final StringBuilder builder=new StringBuilder();
        final int partsNum=body.getPartsNum();
        for(int i=0;i<partsNum;i++){
            final PduPart part=body.getPart(i);
            if(part==null)continue;
            final byte[] contentType=part.getContentType();
            if(contentType==null)continue;
            final String type=new String(
                    contentType,CharsetHolder.UTF_8
            ).toLowerCase(Locale.ROOT);
            if(type.startsWith("text/plain")
                    ||type.startsWith("text/html")){
                final byte[] data=part.getData();
                if(data==null)continue;
                if(builder.length()>0)builder.append('\n');
                builder.append(new String(data,CharsetHolder.UTF_8));
            }
        }
        return StringUtils.trim(builder.toString()).toString();
    }

    /**
     * Stores a retrieved message as an unread inbox MMS and returns its URI. It returns null on a
     * failed insert or any exception. The participants choose the thread; the row's date is the
     * import time, not the PDU's own. The sender gets a from addr row and every other participant
     * a to row. Each part except SMIL is stored: text inline, other types by writing their bytes
     * to the new part's stream.
     */
    private Uri persistRetrieveConf(
            Context context,
            RetrieveConf conf,
            String fallbackAddress
    ){
        try{
            final LinkedHashSet<String> participants=
                    new LinkedHashSet<>();
            final EncodedStringValue rawFrom=conf.getFrom();
            if(rawFrom!=null){
                final String fromText=rawFrom.getString();
                if(fromText!=null){
                    final String trimmed=StringUtils.trim(fromText).toString();
                    if(trimmed.length()>0)participants.add(trimmed);
                }
            }
            final EncodedStringValue[] rawTo=conf.getTo();
            if(rawTo!=null){
                for(final EncodedStringValue value:rawTo){
                    if(value==null)continue;
                    final String text=value.getString();
                    if(text!=null){
                        final String trimmed=StringUtils.trim(text).toString();
                        if(trimmed.length()>0)participants.add(trimmed);
                    }
                }
            }
            final EncodedStringValue[] rawCc=conf.getCc();
            if(rawCc!=null){
                for(final EncodedStringValue value:rawCc){
                    if(value==null)continue;
                    final String text=value.getString();
                    if(text!=null){
                        final String trimmed=StringUtils.trim(text).toString();
                        if(trimmed.length()>0)participants.add(trimmed);
                    }
                }
            }
            // Participants come from From, To and Cc, in that order, with repeats dropped by the
            // set. Example: From "A" and To "me", "A" gives A and me. fallbackAddress is used only
            // when no header yields a name.
            if(participants.isEmpty()&&!StringUtils.isBlank(fallbackAddress)){
                participants.add(fallbackAddress);
            }
            final long threadId=resolveThreadId(context,
                    CollectionUtils.toList(participants));
            // The row is dated now rather than by any date inside the PDU, and it is stored in
            // seconds below.
            final long dateMs=System.currentTimeMillis();
            final ContentValues values=new ContentValues();
            values.put(
                    Telephony.Mms.MESSAGE_BOX,
                    Telephony.Mms.MESSAGE_BOX_INBOX
            );
            values.put(Telephony.Mms.READ,0);
            values.put(Telephony.Mms.SEEN,0);
            values.put(
                    Telephony.Mms.DATE,
                    dateMs/1000L
            );
            // 132: m-retrieve-conf
            values.put(
                    Telephony.Mms.MESSAGE_TYPE,
                    132
            );
            if(threadId>0L){
                values.put(Telephony.Mms.THREAD_ID,threadId);
            }
            final EncodedStringValue subject=conf.getSubject();
            String subjectText=null;
            if(subject!=null)subjectText=subject.getString();
            if(subjectText!=null&&!StringUtils.isBlank(subjectText)){
                values.put(
                        Telephony.Mms.SUBJECT,
                        subjectText
                );
            }

            final Uri uri=context.getContentResolver().insert(
                    Telephony.Mms.Inbox.CONTENT_URI,values
            );
            if(uri==null)return null;
            final long mmsId=ContentUris.parseId(uri);

            final EncodedStringValue encodedFrom=
                    conf.getFrom();
            final String fromText=encodedFrom!=null
                    ?encodedFrom.getString():null;
            String from=fromText!=null
                    ?StringUtils.trim(fromText).toString()
                    :"";
            // from is derived here the same way as the first participant, falling back to the
            // notified address. The loop below skips exactly this string, so the sender is not
            // also written as a to address.
            if(from.length()==0)from=fallbackAddress;

            if(!StringUtils.isBlank(from)){
                final ContentResolver resolver=
                        context.getContentResolver();
                final Uri addrUri=Uri.parse(
                        "content://mms/"+mmsId+"/addr"
                );
                final ContentValues addr=new ContentValues();
                addr.put(Telephony.Mms.Addr.ADDRESS,from);
                // 137: "from" address
                addr.put(
                        Telephony.Mms.Addr.TYPE,
                        137
                );
                addr.put(
                        Telephony.Mms.Addr.CHARSET,
                        106
                );
                resolver.insert(addrUri,addr);
            }

            // The comparison is exact, so a participant that differs from from only in formatting
            // also gets a to row.
            for(final String other:participants){
                if(other.equals(from))continue;
                final ContentResolver resolver=
                        context.getContentResolver();
                final Uri addrUri=Uri.parse(
                        "content://mms/"+mmsId+"/addr"
                );
                final ContentValues addr=new ContentValues();
                addr.put(Telephony.Mms.Addr.ADDRESS,other);
                // 151: "to" address
                addr.put(
                        Telephony.Mms.Addr.TYPE,
                        151
                );
                addr.put(
                        Telephony.Mms.Addr.CHARSET,
                        106
                );
                resolver.insert(addrUri,addr);
            }

            final PduBody body=conf.getBody();
            if(body!=null){
                final int partsNum=body.getPartsNum();
                for(int i=0;i<partsNum;i++){
                    final PduPart part=body.getPart(i);
                    if(part==null)continue;
                    final byte[] rawType=part.getContentType();
                    if(rawType==null)continue;
                    final String type=new String(
                            rawType,CharsetHolder.UTF_8
                    );
                    // SMIL parts are not stored, so the imported message keeps no layout.
                    if(type.equalsIgnoreCase(
                            "application/smil"
                    )){
                        continue;
                    }
                    final byte[] data=part.getData();
                    if(data==null)continue;

                    final ContentValues partValues=
                            new ContentValues();
                    partValues.put(
                            Telephony.Mms.Part.CONTENT_TYPE,
                            type
                    );
                    partValues.put(
                            "chset",
                            106
                    );
                    // The name comes from the content location, then the part's name, then "part"
                    // plus its index, such as part2. It fills both the filename column and the
                    // cid, wrapped in angle brackets.
                    String name;
                    final byte[] location=
                            part.getContentLocation();
                    if(location!=null){
                        name=new String(
                                location,CharsetHolder.UTF_8
                        );
                    }else{
                        final byte[] nameBytes=part.getName();
                        name=nameBytes!=null
                                ?new String(
                                nameBytes,CharsetHolder.UTF_8
                        )
                                :"part"+i;
                    }
                    partValues.put(
                            Telephony.Mms.Part.FILENAME,
                            name
                    );
                    partValues.put(
                            "cid","<"+name+">"
                    );
                    // Text parts are stored inline in the TEXT column, decoded as UTF-8. The check
                    // below skips the stream write for them.
                    if(type.startsWith("text/")){
                        partValues.put(
                                Telephony.Mms.Part.TEXT,
                                new String(
                                        data,CharsetHolder.UTF_8
                                )
                        );
                    }
                    final Uri partUri=
                            context.getContentResolver().insert(
                                    Uri.parse(
                                            "content://mms/"+
                                                    mmsId+"/part"
                                    ),
                                    partValues
                            );
                    // Binary bytes are written to the URI of the part row just inserted. A write
                    // failure is logged, and the import continues with the next part.
                    if(partUri==null||type.startsWith("text/")){
                        continue;
                    }
                    try{
                        final OutputStream output=
                                context.getContentResolver()
                                        .openOutputStream(
                                                partUri
                                        );
                        if(output!=null){
                            try{
                                output.write(data);
                            }catch(Throwable error){
                                CloseUtils.closeFinally(output,error);
                                throw error;
                            }
                            output.close();
                        }
                    }catch(Exception error){
                        Log.w(TAG,"write part data failed",error);
                    }
                }
            }
            return uri;
        }catch(Exception error){
            Log.w(TAG,"persistRetrieveConf failed",error);
            return null;
        }
    }

    /**
     * Returns the uri of the first image, video or audio part of a stored MMS. It returns null
     * when the URI is null, has no numeric id, or the message has no such part. Listing the
     * attachments exports every one of them to the cache, not just the first.
     */
    private String firstImagePartUri(
            Context context,
            Uri mmsUri
    ){
        if(mmsUri==null)return null;
        final long mmsId;
        try{
            mmsId=ContentUris.parseId(mmsUri);
        }catch(Exception ignored){
            return null;
        }
        final List<Map<String,Object>> attachments=
                mmsAttachmentMaps(context,mmsId);
        final Map<String,Object> first=
                (Map<String,Object>)CollectionUtils.firstOrNull(attachments);
        final Object value=first!=null
                ?first.get("uri"):null;
        return value instanceof String
                ?(String)value
                :null;
    }

    /**
     * Recovers a picture from the raw PDU bytes. It reads the whole file and finds the first FF D8
     * start marker that has a later FF D9 end marker. The bytes between them, markers included,
     * are saved as mms-<time>.jpg in the files directory. Returns that file's URI, or null when no
     * such pair exists or any error occurs. The search works byte by byte, so a marker pair inside
     * other data also matches.
     */
    private Uri extractAndSaveFirstImage(
            Context context,
            File source
    ){
        try{
            final InputStream stream=new FileInputStream(source);
            final byte[] blob;
            try{
                blob=IoUtils.readBytes(stream);
            }catch(Throwable error){
                CloseUtils.closeFinally(stream,error);
                throw error;
            }
            stream.close();
            // Look for the first JPEG between SOI (FF D8) and EOI (FF D9) markers.
            int index=0;
            // The outer bound leaves room for two marker bytes. If a start marker has no end
            // marker after it, the scan moves on by one byte and can test later start markers
            // against the same tail.
            while(index<blob.length-2){
                if(blob[index]==(byte)0xFF
                        &&blob[index+1]==(byte)0xD8){
                    for(int j=index+2;j<blob.length-1;j++){
                        if(blob[j]==(byte)0xFF
                                &&blob[j+1]==(byte)0xD9){
                            // j stops at length-2, so j+2 is never beyond the array. Example: in
                            // 10 bytes with FF D8 at index 3 and FF D9 at index 7, indexes 3 to 8
                            // are copied, 6 bytes.
                            final int jpegEnd=
                                    Math.min(j+2,blob.length);
                            IoUtils.checkRangeEnd(jpegEnd,blob.length);
                            final byte[] jpeg=Arrays.copyOfRange(
                                    blob,index,jpegEnd
                            );
                            final File output=new File(
                                    context.getFilesDir(),
                                    "mms-"+System.currentTimeMillis()+
                                            ".jpg"
                            );
                            final FileOutputStream fileOutput=
                                    new FileOutputStream(output);
                            try{
                                fileOutput.write(jpeg);
                            }catch(Throwable error){
                                CloseUtils.closeFinally(fileOutput,error);
                                throw error;
                            }
                            fileOutput.close();
                            return Uri.fromFile(output);
                        }
                    }
                }
                index++;
            }
        }catch(Exception ignored){
        }
        return null;
    }
    /**
     * Builds the display address of one MMS from its addr rows. Rows whose type matches the target
     * come first and all others follow; duplicates are then removed, keeping first position.
     * Several addresses are joined with ", ". Example: an inbox message with from A and to B and C
     * gives "A, B, C", while a sent one gives "B, C, A". A query error keeps what was collected so
     * far, possibly "".
     */
    private String mmsAddress(
            Context context,
            long mmsId,
            int box
    ){
        // Incoming messages prefer the "from" (137) entry, others the "to" (151) entries.
        final int target=box==Telephony.Mms
                .MESSAGE_BOX_INBOX
                ?137
                :151;
        final ArrayList<String> primary=new ArrayList<>();
        final ArrayList<String> secondary=new ArrayList<>();

        try{
            final Cursor cursor=context.getContentResolver().query(
                    Uri.parse(
                            "content://mms/"+mmsId+"/addr"
                    ),
                    new String[]{
                            Telephony.Mms.Addr.ADDRESS,
                            Telephony.Mms.Addr.TYPE,
                    },
                    null,null,null
            );
            if(cursor!=null){
                try{
                    final int addrIndex=cursor.getColumnIndex(
                            Telephony.Mms.Addr.ADDRESS
                    );
                    final int typeIndex=cursor.getColumnIndex(
                            Telephony.Mms.Addr.TYPE
                    );
                    while(cursor.moveToNext()){
                        // A missing type column makes every row type 0, so all addresses land in
                        // the secondary list.
                        final int type=typeIndex>=0?
                                cursor.getInt(typeIndex):0;
                        String address="";
                        if(addrIndex>=0){
                            final String value=cursor.getString(addrIndex);
                            if(value!=null){
                                address=StringUtils.trim(value).toString();
                            }
                        }
                        if(address.length()==0)continue;
                        // The literal insert-address-token entry is skipped like an empty address,
                        // so it never appears in the result.
                        if(address.equals("insert-address-token"))continue;
                        if(type==target){
                            primary.add(address);
                        }else{
                            secondary.add(address);
                        }
                    }
                }catch(Throwable error){
                    CloseUtils.closeFinally(cursor,error);
                    throw error;
                }
                cursor.close();
            }
        }catch(Exception ignored){
        }

        final ArrayList<String> combined=new ArrayList<>(
                primary.size()+secondary.size()
        );
        combined.addAll(primary);
        combined.addAll(secondary);
        final List<String> unique=CollectionUtils.toList(
                new LinkedHashSet<String>(combined)
        );
        if(!unique.isEmpty()){
            return unique.size()==1
                    ?(String)CollectionUtils.first(unique)
                    :CollectionUtils.joinToString(
                    unique,", ",null,null,null,62
            );
        }
        return "";
    }

    /**
     * Collects the text/plain and text/html parts of a stored MMS in provider order, one trimmed
     * piece per line. A part whose TEXT column is empty is read from its stream instead, and blank
     * pieces are skipped. Errors end the scan and return whatever was gathered.
     */
    private String mmsText(
            Context context,
            long mmsId
    ){
        final StringBuilder builder=new StringBuilder();
        try{
            final Cursor cursor=context.getContentResolver().query(
                    Uri.parse(
                            "content://mms/"+mmsId+"/part"
                    ),
                    new String[]{
                            Telephony.Mms.Part._ID,
                            Telephony.Mms.Part.CONTENT_TYPE,
                            Telephony.Mms.Part.TEXT,
                    },
                    null,null,null
            );
            if(cursor==null)return builder.toString();
            try{
                final int typeIndex=cursor.getColumnIndex(
                        Telephony.Mms.Part.CONTENT_TYPE
                );
                final int textIndex=cursor.getColumnIndex(
                        Telephony.Mms.Part.TEXT
                );
                final int idIndex=cursor.getColumnIndex(
                        Telephony.Mms.Part._ID
                );
                while(cursor.moveToNext()){
                    String type="";
                    if(typeIndex>=0){
                        final String value=cursor.getString(typeIndex);
                        if(value!=null){
                            type=value.toLowerCase(Locale.ROOT);
                        }
                    }
                    if(!(type.startsWith("text/plain")
                            ||type.startsWith("text/html"))){
                        continue;
                    }
                    String text="";
                    if(textIndex>=0){
                        final String value=cursor.getString(textIndex);
                        if(value!=null)text=value;
                    }
                    // Part text may be kept as part data instead of in the TEXT column, so an
                    // empty value is read from the part's stream.
                    if(text.length()==0&&idIndex>=0){
                        final long partId=
                                cursor.getLong(idIndex);
                        text=INSTANCE.readPartText(
                                context,partId
                        );
                    }
                    if(StringUtils.isBlank(text))continue;
                    if(builder.length()>0){
                        builder.append('\n');
                    }
                    builder.append(
                            StringUtils.trim(text).toString()
                    );
                }
            }catch(Throwable error){
                CloseUtils.closeFinally(cursor,error);
                throw error;
            }
            cursor.close();
        }catch(Exception ignored){
        }
        return builder.toString();
    }

    /**
     * Keeps only digits, plus a '+' when it arrives before anything else has been kept. "+1 (555)
     * 123-4567" becomes "+15551234567", and "1+2" becomes "12". Character.isDigit also accepts
     * digits from other scripts. A null value throws.
     */
    String normalizeDigits(String value){
        final StringBuilder builder=new StringBuilder();
        final int length=value.length();
        for(int i=0;i<length;i++){
            final char c=value.charAt(i);
            if(c=='+'&&builder.length()==0){
                builder.append(c);
            }else if(Character.isDigit(c)){
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Reads a part's whole stream and decodes it as UTF-8. A missing stream or any error gives "",
     * which mmsText then skips as blank.
     */
    private String readPartText(
            Context context,
            long partId
    ){
        try{
            final Uri uri=ContentUris.withAppendedId(
                    Uri.parse("content://mms/part"),partId
            );
            final InputStream stream=
                    context.getContentResolver().openInputStream(uri);
            if(stream==null)return "";
            final String text;
            try{
                text=new String(IoUtils.readBytes(stream),CharsetHolder.UTF_8);
            }catch(Throwable error){
                CloseUtils.closeFinally(stream,error);
                throw error;
            }
            stream.close();
            return text;
        }catch(Exception ignored){
            return "";
        }
    }

    /**
     * Chooses the preview text in this order. Body text gets the photo prefix when a media part
     * exists and stays as it is otherwise. Without text, the subject is used, then the photo label
     * when there is only media, then "Multimedia message". Example: no text, subject "Hi" and one
     * image give "Hi".
     */
    private String mmsSnippet(
            Context context,
            long mmsId,
            final String subjectFallback
    ){
        final String text=mmsText(context,mmsId);
        final boolean hasPart=
                !mmsAttachmentMaps(context,mmsId).isEmpty();
        if(text.length()>0&&hasPart){
            return TextConcat.concat("\uD83D\uDCF7 ",text);
        }
        if(text.length()>0)return text;
        if(subjectFallback.length()>0)return subjectFallback;
        if(hasPart)return "\uD83D\uDCF7 Photo";
        return "Multimedia message";
    }

    private List<Map<String,Object>> mmsAttachmentMaps(
            Context context,
            long mmsId
    ){
        final List<Map<String,Object>> out=new ArrayList<>();
        try{
            final Cursor cursor=context.getContentResolver().query(
                    Uri.parse(
                            "content://mms/"+mmsId+"/part"
                    ),
                    new String[]{
                            Telephony.Mms.Part._ID,
                            Telephony.Mms.Part.CONTENT_TYPE,
                            Telephony.Mms.Part.FILENAME,
                            "name",
                    },
                    null,null,null
            );
            if(cursor==null)return out;
            try{
                final int idIndex=cursor.getColumnIndex(
                        Telephony.Mms.Part._ID
                );
                final int typeIndex=cursor.getColumnIndex(
                        Telephony.Mms.Part.CONTENT_TYPE
                );
                final int filenameIndex=
                        cursor.getColumnIndex(
                                Telephony.Mms.Part.FILENAME
                        );
                final int nameIndex=cursor.getColumnIndex("name");
                while(cursor.moveToNext()){
                    String type="";
                    if(typeIndex>=0){
                        final String value=cursor.getString(typeIndex);
                        if(value!=null){
                            type=value.toLowerCase(Locale.ROOT);
                        }
                    }
                    if(!(type.startsWith("image/")
                            ||type.startsWith("video/")
                            ||type.startsWith("audio/"))){
                        continue;
                    }
                    // A part cannot be exported or addressed without its id, so rows lacking the
                    // id column are skipped.
                    if(idIndex<0)continue;
                    final long partId=cursor.getLong(idIndex);
                    String name=
                            filenameIndex>=0
                                    ?cursor.getString(
                                    filenameIndex
                            )
                                    :null;
                    if(name==null){
                        final String partName=nameIndex>=0
                                ?cursor.getString(
                                nameIndex
                        )
                                :null;
                        name=partName!=null?partName:"attachment";
                    }
                    final String uri=INSTANCE.exportPartToCache(
                            context,partId,type
                    );
                    out.add(MapUtils.mapOf(
                            new KeyValue(
                                    "uri",
                                    (uri!=null)
                                            ?uri
                                            :("content://mms/part/"+
                                            partId)
                            ),
                            new KeyValue("mime",type),
                            new KeyValue("name",name)
                    ));
                }
            }catch(Throwable error){
                CloseUtils.closeFinally(cursor,error);
                throw error;
            }
            cursor.close();
        }catch(Exception ignored){
        }
        return out;
    }

    /**
     * Queries the MMS table with the caller's selection, oldest first, and turns each row that has
     * an id into a row map, with no cap. A failed query gives an empty list, and later errors keep
     * the rows built so far.
     */
    private List<Map<String,Object>> listMmsRows(
            Context context,
            String selection,
            String[] selectionArgs,
            String ownAddress
    ){
        final ArrayList<Map<String,Object>> rows=new ArrayList<>();
        final Cursor cursor;
        try{
            cursor=context.getContentResolver().query(
                    Telephony.Mms.CONTENT_URI,
                    new String[]{
                            Telephony.Mms._ID,
                            Telephony.Mms.DATE,
                            Telephony.Mms.MESSAGE_BOX,
                            Telephony.Mms.READ,
                            Telephony.Mms.SUBJECT,
                    },
                    selection,selectionArgs,Telephony.Mms.DATE+" ASC"
            );
            if(cursor==null)return rows;
        }catch(Exception error){
            Log.w(TAG,"listMmsRows failed",error);
            return rows;
        }
        try{
            try{
                final int idIndex=cursor.getColumnIndex(Telephony.Mms._ID);
                final int dateIndex=cursor.getColumnIndex(Telephony.Mms.DATE);
                final int boxIndex=cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX);
                final int readIndex=cursor.getColumnIndex(Telephony.Mms.READ);
                final int subjectIndex=cursor.getColumnIndex(Telephony.Mms.SUBJECT);
                while(cursor.moveToNext()){
                    if(idIndex<0)continue;
                    final long mmsId=cursor.getLong(idIndex);
                    final int box=boxIndex>=0
                            ?cursor.getInt(boxIndex)
                            :Telephony.Mms.MESSAGE_BOX_INBOX;
                    rows.add(INSTANCE.mmsRowMap(
                            context,mmsId,box,dateIndex,readIndex,subjectIndex,cursor,ownAddress
                    ));
                }
            }catch(Throwable error){
                CloseUtils.closeFinally(cursor,error);
                throw error;
            }
            cursor.close();
        }catch(Exception error){
            Log.w(TAG,"listMmsRows failed",error);
        }
        return rows;
    }

    /**
     * Builds one message map from the cursor's current row plus per-message lookups of text,
     * attachments and address, so the cursor must be positioned on the row for mmsId. Sent, outbox
     * and failed boxes count as outgoing and map to the statuses sent, sending and failed; any
     * other box gives none. Ids carry an "mms:" prefix, as in "mms:42".
     */
    private Map<String,Object> mmsRowMap(
            Context context,
            long mmsId,
            int box,
            int dateIndex,
            int readIndex,
            int subjectIndex,
            Cursor cursor,
            String ownAddress
    ){
        final boolean outgoing=box==Telephony.Mms.MESSAGE_BOX_SENT
                ||box==Telephony.Mms.MESSAGE_BOX_OUTBOX
                ||box==Telephony.Mms.MESSAGE_BOX_FAILED;
        String subject="";
        if(subjectIndex>=0){
            final String value=cursor.getString(subjectIndex);
            if(value!=null)subject=value;
        }
        final String body=mmsText(context,mmsId);
        // The body falls back from part text to the subject. When both are empty, the map uses the
        // photo label if attachments exist and "Multimedia message" if not.
        final String snippetBody=(body.length()==0)
                ?subject
                :body;
        final List<Map<String,Object>> attachments=
                mmsAttachmentMaps(context,mmsId);
        final String address=mmsAddress(context,mmsId,box);
        final String displayAddress=address.length()==0
                ?ownAddress
                :address;

        // dateMs is the seconds column times 1000. read is true when the column is missing or
        // holds 1. lane is always personal here, whereas mergeConversations asks YeivoSms for it.
        return MapUtils.mapOf(
                new KeyValue("id","mms:"+mmsId),
                new KeyValue("address",displayAddress),
                new KeyValue(
                        "body",
                        snippetBody.length()==0
                                ?(attachments.isEmpty()?"Multimedia message":
                                "\uD83D\uDCF7 Photo")
                                :snippetBody
                ),
                new KeyValue("dateMs",
                        (dateIndex>=0?cursor.getLong(dateIndex):0L)*1000L),
                new KeyValue("read",
                        readIndex<0||cursor.getInt(readIndex)==1),
                new KeyValue("outgoing",outgoing),
                new KeyValue(
                        "status",
                        box==Telephony.Mms.MESSAGE_BOX_SENT?"sent":
                                box==Telephony.Mms.MESSAGE_BOX_OUTBOX?"sending":
                                        box==Telephony.Mms.MESSAGE_BOX_FAILED?"failed":"none"
                ),
                new KeyValue("lane","personal"),
                new KeyValue("kind","mms"),
                new KeyValue("attachments",attachments)
        );
    }

    /**
     * Maps addresses to a system thread id through Telephony.Threads.getOrCreateThreadId, which
     * creates the thread when needed. Addresses are trimmed and blanks dropped. An empty result or
     * any exception returns 0, which callers treat as no thread. One distinct address uses the
     * single-address overload; more use the set overload.
     */
    private long resolveThreadId(
            Context context,
            Collection<String> addresses
    ){
        final ArrayList<String> trimmedAll=new ArrayList<>(
                IterableUtils.sizeOrDefault(addresses)
        );
        for(final String address:addresses){
            trimmedAll.add(StringUtils.trim(address).toString());
        }
        final ArrayList<String> compact=new ArrayList<>();
        for(final String value:trimmedAll){
            if(value.length()>0)compact.add(value);
        }
        // The set collapses repeated addresses, so ["555", "555"] counts as one and takes the
        // single-address path.
        final Set<String> candidates=
                CollectionUtils.toSet(compact);
        if(candidates.isEmpty())return 0L;

        try{
            if(candidates.size()==1){
                return Telephony.Threads.getOrCreateThreadId(
                        context,(String)CollectionUtils.single(candidates)
                );
            }
            return Telephony.Threads.getOrCreateThreadId(context,candidates);
        }catch(Exception error){
            Log.w(TAG,"getOrCreateThreadId failed",error);
            return 0L;
        }
    }

}
