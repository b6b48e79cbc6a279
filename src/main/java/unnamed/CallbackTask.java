package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;

import app.alrora.korr.CallListenerService;

import com.cloudwebrtc.webrtc.record.FrameCapturer;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.tika.parser.external.ExternalParser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;
import org.webrtc.EglRenderer;
import org.webrtc.VideoFrame;

/**
 * Runs one of several callbacks chosen by type. The target is cast in run to the class that
 * callback needs, so pairing a type with a target of another class fails with ClassCastException.
 */
public final class CallbackTask implements Runnable {
    public final int type;
    public final Object target;

    /**
     * The int argument is ignored; this constructor always builds type 18 with the owner as
     * target.
     */
    public CallbackTask(PlayerHost owner, int unused) {
        this.type = 18;
        this.target = owner;
    }

    public CallbackTask(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * Always type 19; the owner is not stored, only the message.
     */
    public CallbackTask(PlayerHost owner, QueuedMessage target) {
        this.type = 19;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        MediaCodec codec = null;
        switch (i) {
            case 0:
                ReferenceTracker tracker = (ReferenceTracker) this.target;
                // Drains every reference queued so far. Each id is dropped from all maps before
                // the Dart side is told to release its strong reference.
                while (true) {
                    TrackedReference reference = (TrackedReference) tracker.queue.poll();
                    if (reference == null) {
                        break;
                    }
                    Long l = (Long) CallScreen.asMutableMap(tracker.referenceIds).remove(reference);
                    // A reference with no id mapping was already handled, so it is skipped without
                    // sending a message.
                    if (l != null) {
                        tracker.instances.remove(l);
                        tracker.strongInstances.remove(l);
                        final long longValue = l.longValue();
                        ApiHolder apiHolder = tracker.api;
                        final ReferenceApi referenceApi = (ReferenceApi) apiHolder.api;
                        ResultCallback resultCallback = new ResultCallback(longValue);
                        new ChannelOrRepo(referenceApi.messenger, "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference", (MessageEncoder) ReferenceApi.codec.get(), null).send(CallListenerStarter.listOf(l), new ReplyHandler(resultCallback, 0));
                    }
                }
                // Reschedules itself, so cleanup repeats every cleanupIntervalMs for as long as
                // the handler runs.
                tracker.handler.postDelayed(tracker.cleanupTask, tracker.cleanupIntervalMs);
                return;
            case 1:
                ((StreamHandlerSink) this.target).endOfStream();
                return;
            case 2:
                DeliveryCounter counter = (DeliveryCounter) this.target;
                // pendingCount only counts down while not cancelled; reaching exactly zero calls
                // complete.
                synchronized (counter.lock) {
                    if (!counter.cancelled) {
                        long j = counter.pendingCount - 1;
                        counter.pendingCount = j;
                        if (j <= 0) {
                            // Dropping below zero means more deliveries than expected: the error
                            // is recorded and complete is not called. Taking the same monitor
                            // again here is reentrant.
                            if (j < 0) {
                                IllegalStateException illegalStateException = new IllegalStateException();
                                synchronized (counter.lock) {
                                    counter.error = illegalStateException;
                                }
                                return;
                            }
                            counter.complete();
                            return;
                        }
                    }
                    return;
                }
            case 3:
                ReceiverHandle receiverHandle = (ReceiverHandle) this.target;
                ((Context) receiverHandle.context).unregisterReceiver((AudioOutputReceiver) receiverHandle.receiver);
                return;
            case 4:
                AudioOutputReceiver audioOutputReceiver = (AudioOutputReceiver) this.target;
                if (audioOutputReceiver.registration.active) {
                    audioOutputReceiver.owner.player.updatePlayState(3, false);
                    return;
                }
                return;
            case 5:
                ((ResultSink) this.target).deliver(-1, new Status(17));
                return;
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
                                for (Object entry : StringUtils.split(string4, new String[]{","})) {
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
                                if (!optString5.equals(string5) && !optString4.equals(string5) && !muted.contains(optString5) && !muted.contains(optString4) && !CallScreen.foreground) {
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
                        if (jSONObject3 != null && optString8.length() > 0 && !optString8.equals(callListenerService.authToken) && !CallScreen.foreground) {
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
            case 7:
                SerialRunner serialRunner = (SerialRunner) this.target;
                Executor executor = serialRunner.executor;
                ConcurrentLinkedQueue concurrentLinkedQueue = serialRunner.tasks;
                AtomicBoolean atomicBoolean = serialRunner.running;
                // Only one runner at a time. A runner that loses compareAndSet returns at once.
                // The winner runs one task, clears the flag and resubmits itself while tasks
                // remain, so tasks run one by one in queue order.
                if (atomicBoolean.compareAndSet(false, true)) {
                    try {
                        Runnable runnable = (Runnable) concurrentLinkedQueue.poll();
                        if (runnable != null) {
                            runnable.run();
                            return;
                        }
                        return;
                    } finally {
                        // The flag is cleared before the emptiness check so that the resubmitted
                        // runner can win compareAndSet.
                        atomicBoolean.set(false);
                        if (!concurrentLinkedQueue.isEmpty()) {
                            executor.execute(new CallbackTask((Object) serialRunner, 7));
                        }
                    }
                }
                return;
            case 8:
                ActionQueue actionQueue = (ActionQueue) this.target;
                ArrayList arrayList = actionQueue.pending;
                // The head runs before it is removed, so it stays at index 0 while running. If it
                // sets blocker, it is still removed and the rest wait.
                while (!arrayList.isEmpty() && actionQueue.blocker == null) {
                    ((QueuedAction) arrayList.get(0)).runnable.run();
                    arrayList.remove(0);
                }
                return;
            case 9:
                EventDispatcher eventDispatcher = (EventDispatcher) this.target;
                eventDispatcher.sendEvent(eventDispatcher.currentEventTime(), 1028, new EventTask(24));
                eventDispatcher.listeners.release();
                return;
            case 10:
                InactivityMonitor inactivityMonitor = (InactivityMonitor) this.target;
                // Once elapsed reaches 300000 the session is marked expired and the count restarts
                // from zero.
                if (inactivityMonitor.elapsed >= 300000) {
                    ((MonitoredSession) inactivityMonitor.parent.target).expired = true;
                    inactivityMonitor.elapsed = 0L;
                    return;
                }
                return;
            case 11:
                ((Releaser) this.target).resource.release();
                return;
            case 12:
                EglBase10Impl.EglConnection.b((EglBase10Impl.EglConnection) this.target);
                return;
            case 13:
                EglBase14Impl.EglConnection.a((EglBase14Impl.EglConnection) this.target);
                return;
            case 14:
                EglRenderer.h((EglRenderer) this.target);
                return;
            case 15:
                ((EglBase.EglConnection) this.target).release();
                return;
            case 16:
                DeferredTask deferredTask = (DeferredTask) this.target;
                if (!deferredTask.started && deferredTask.pending) {
                    deferredTask.pending = false;
                    deferredTask.started = true;
                    deferredTask.start();
                    return;
                }
                return;
            case 17:
                PlayerCore playerCore = (PlayerCore) this.target;
                SessionIdHolder sessionIdHolder = playerCore.sessionHolder;
                final Context context = playerCore.context;
                final String str = DeviceInfo.summary;
                int generateAudioSessionId = CloseUtils.audioManager(context).generateAudioSessionId();
                // generateAudioSessionId returns -1 (AudioManager.ERROR) on failure; 0 is stored
                // instead.
                Integer integer = generateAudioSessionId == -1 ? 0 : generateAudioSessionId;
                sessionIdHolder.audioSessionId = integer;
                SessionIdNotifier sessionIdNotifier = new SessionIdNotifier(sessionIdHolder, integer, 0);
                LooperHandler looperHandler = (LooperHandler) sessionIdHolder.eventHandler;
                // The notifier is posted only while the handler's looper thread is alive.
                if (looperHandler.androidHandler.getLooper().getThread().isAlive()) {
                    looperHandler.post(sessionIdNotifier);
                    return;
                }
                return;
            case 18:
                EventDispatcher eventDispatcher2 = ((PlayerHost) this.target).events;
                eventDispatcher2.sendEvent(eventDispatcher2.currentEventTime(), 1034, new EventTask(16));
                return;
            case 19:
                QueuedMessage queuedMessage = (QueuedMessage) this.target;
                try {
                    synchronized (queuedMessage) {
                    }
                    try {
                        queuedMessage.target.handleMessage(queuedMessage.type, queuedMessage.payload);
                    } finally {
                        // The message is marked processed even when handleMessage throws.
                        queuedMessage.markProcessed(true);
                    }
                } catch (PlaybackFailure failure) {
                    CallScreen.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure);
                    Failures.report(failure);
                }
                return;
            case 20:
                ExternalParser.a((InputStream) this.target);
                return;
            case 21:
                ((FlutterJNI) ((EngineTask) this.target).engine.flutterJNI).prefetchDefaultFontManager();
                return;
            case 22:
                return;
            case 23:
                loadEmojiMetadata();
                return;
            case 24:
                FrameCapturer.a((FrameCapturer) this.target);
                return;
            case 25:
                ((ScheduledAction) this.target).execute();
                return;
            case 26:
                ((VideoFrame.I420Buffer) this.target).release();
                return;
            case 27:
                String str2 = (String) this.target;
                CallActionChannel callActionChannel = ActivityHolder.channel;
                if (callActionChannel != null) {
                    callActionChannel.invokeMethod("callAction", str2, null);
                    return;
                }
                return;
            case 28:
                EncoderThread encoderThread = (EncoderThread) this.target;
                MediaFormat mediaFormat = encoderThread.format;
                // Bytes per microsecond at 2 bytes per sample: 2 × sample rate × channels ÷
                // 1,000,000. 44100 Hz stereo gives 176400 bytes/s, about 0.1764 per µs.
                encoderThread.bytesPerUs = 2.0f * mediaFormat.getInteger("sample-rate") * mediaFormat.getInteger("channel-count") * 1.0E-6f;
                try {
                    codec = MediaCodec.createByCodecName(encoderThread.codecName);
                    // The callback is set before configure, as asynchronous mode requires; its
                    // events arrive on this thread's looper.
                    codec.setCallback(new EncoderCallback(encoderThread), new Handler(encoderThread.getLooper()));
                    // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE.
                    codec.configure(mediaFormat, null, null, 1);
                    codec.start();
                    MuxerTrack track = encoderThread.muxer.addTrack(encoderThread.config.outputFormat);
                    // codec and track are stored only after start and addTrack succeed, so a
                    // failure leaves both unset.
                    encoderThread.codec = codec;
                    encoderThread.track = track;
                    return;
                } catch (Exception e) {
                    // A codec created before the failure is released rather than left allocated.
                    if (codec != null) {
                        codec.release();
                    }
                    encoderThread.onError(e);
                    return;
                }
            default:
                ((UnimplementedCall) this.target).result.notImplemented();
                return;
        }
    }

    private final void noOp() {
    }

    /**
     * Loads the emoji font and hands its metadata to the callback, doing nothing if the callback
     * is already cleared. Any failure, including a nonzero result code, goes to onFailed, and
     * cleanUp runs on both paths.
     */
    private final void loadEmojiMetadata() {
        EmojiFontLoader loader = (EmojiFontLoader) this.target;
        synchronized (loader.lock) {
            if (loader.callback == null) {
                return;
            }
        }
        try {
            FontResult fontResult = loader.fetchFont();
            int i = fontResult.resultCode;
            if (i == 2) {
                Object obj = loader.lock;
                synchronized (obj) {
                }
            }
            // Only resultCode 0 proceeds.
            if (i != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + i + ")");
            }
            ChannelOrRepo repo;
            try {
                int level = TraceState.level;
                // Each beginSection is matched by an endSection in a finally block, so the trace
                // stays balanced when a step throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Context context = loader.context;
                FontResult[] fonts = new FontResult[]{fontResult};
                CompatHandler compatHandler = TypefaceFactory.impl;
                Trace.beginSection(CallScreen.traceName("TypefaceCompat.createFromFontInfo"));
                Typeface typeface;
                try {
                    typeface = TypefaceFactory.impl.createFromFontInfo(context, fonts, 0);
                } finally {
                    Trace.endSection();
                }
                MappedByteBuffer buffer = CallListenerStarter.mapFile(loader.context, fontResult.uri);
                // The repo needs both the typeface and the mapped font file.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    repo = new ChannelOrRepo(typeface, CallListenerStarter.readMetadata(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            synchronized (loader.lock) {
                // The callback is read again under the lock, since it may have been cleared while
                // loading.
                CompatHandler callback = loader.callback;
                if (callback != null) {
                    callback.onLoaded(repo);
                }
            }
            loader.cleanUp();
        } catch (Throwable th) {
            synchronized (loader.lock) {
                CompatHandler callback = loader.callback;
                if (callback != null) {
                    callback.onFailed(th);
                }
            }
            loader.cleanUp();
        }
    }
}
