// Stands in for Telecom, the system service that binds the default dialer's InCallService and
// drives it through its IInCallService binder: it binds YeivoInCallService, adds cellular calls
// and changes their state, and carries out what the service asks of a call (answer, reject, hang
// up, hold) as the network would. Console commands:
//   telecom bind                          binds YeivoInCallService (the first add does it too)
//   telecom add NUMBER|private incoming|outgoing
//                                         a new cellular call, ringing or dialing; prints its id
//   telecom state ID dialing|ringing|active|holding|disconnected [CAUSE]
//                                         CAUSE: a DisconnectCause name (local, remote, missed,
//                                         rejected, busy, ...); a disconnected call is removed
//   telecom audio ROUTE MASK [muted]      the call audio state; ROUTE and MASK are route names
//                                         (earpiece, bluetooth, wired, speaker), MASK joined by +
// Printed: `telecom call ID NUMBER DIRECTION` for each added call and `telecom METHOD [ARGS]` for
// each request the service makes (answerCall, rejectCallWithReason, disconnectCall, holdCall,
// unholdCall, playDtmfTone, mute, setAudioRoute, ...). Telecom then moves the call or the call
// audio as asked: answering or resuming a call holds the active one.
package host;

import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;

import app.alrora.korr.YeivoInCallService;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public final class TelecomCommands {
    private static final List<String> STATES = Arrays.asList(
        "new", "dialing", "ringing", "holding", "active", "", "", "disconnected");
    private static final List<String> ROUTES = Arrays.asList("earpiece", "bluetooth", "wired", "speaker");

    /** Every request the service made on a call, as printed. */
    public static final List<String> seen = new ArrayList<>();
    private static final Map<String, ParcelableCall> calls = new LinkedHashMap<>();
    private static IInCallService binder;
    private static boolean muted;
    private static int route;
    private static int mask;
    private static int nextId;

    private TelecomCommands() {
    }

    public static void install() {
        reset();
        Console.register("telecom", rest -> {
            String[] p = rest.split("\\s+");
            switch (p[0]) {
                case "bind":
                    bind();
                    break;
                case "add":
                    add(p[1], p[2].equals("outgoing"));
                    break;
                case "state":
                    setState(p[1], STATES.indexOf(p[2]), p.length > 3 ? cause(p[3]) : DisconnectCause.UNKNOWN);
                    break;
                case "audio":
                    audio(route(p[1]), route(p[2]), p.length > 3 && p[3].equals("muted"));
                    break;
                default:
                    Console.print("unknown telecom command " + p[0]);
            }
        });
    }

    /** Forgets the calls and the bound service (each test starts a new device). */
    public static void reset() {
        seen.clear();
        calls.clear();
        binder = null;
        muted = false;
        route = CallAudioState.ROUTE_EARPIECE;
        mask = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER;
        nextId = 0;
    }

    /** Binds the in-call service as Telecom does: onBind, then its in-call adapter. */
    public static void bind() throws Exception {
        if (binder != null) return;
        YeivoInCallService service = Robolectric.buildService(YeivoInCallService.class).create().get();
        binder = (IInCallService) service.onBind(new Intent(InCallService.SERVICE_INTERFACE));
        // Robolectric's shadow gives the service a Phone of its own; Telecom's adapter makes the real one.
        ReflectionHelpers.setField(service, "mPhone", null);
        binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
            new Class<?>[] {IInCallAdapter.class}, (proxy, method, args) -> {
                request(method.getName(), args);
                return null;
            }));
        binder.onCallAudioStateChanged(new CallAudioState(muted, route, mask));
    }

    /** Adds a call, ringing or dialing; returns its Telecom id. */
    public static String add(String number, boolean outgoing) throws Exception {
        bind();
        String id = String.valueOf(++nextId);
        ParcelableCall call = new ParcelableCall.ParcelableCallBuilder()
            .setId(id)
            .setState(outgoing ? Call.STATE_DIALING : Call.STATE_RINGING)
            .setHandle(number.equals("private") ? null : Uri.fromParts("tel", number, null))
            .setCallDirection(outgoing ? Call.Details.DIRECTION_OUTGOING : Call.Details.DIRECTION_INCOMING)
            .setCreationTimeMillis(System.currentTimeMillis())
            .setChildCallIds(new ArrayList<>())
            .setConferenceableCallIds(new ArrayList<>())
            .createParcelableCall();
        calls.put(id, call);
        Console.print("telecom call " + id + " " + number + " " + (outgoing ? "outgoing" : "incoming"));
        binder.addCall(call);
        return id;
    }

    /** Moves a call to a state; a disconnected call ends with the given DisconnectCause code. */
    public static void setState(String id, int state, int cause) throws Exception {
        if (!calls.containsKey(id)) {
            Console.print("no call " + id);
            return;
        }
        ParcelableCall.ParcelableCallBuilder next = ParcelableCall.ParcelableCallBuilder
            .fromParcelableCall(calls.get(id)).setState(state);
        if (state == Call.STATE_ACTIVE) next.setConnectTimeMillis(System.currentTimeMillis());
        if (state == Call.STATE_DISCONNECTED) next.setDisconnectCause(new DisconnectCause(cause));
        ParcelableCall call = next.createParcelableCall();
        if (state == Call.STATE_DISCONNECTED) calls.remove(id);
        else calls.put(id, call);
        binder.updateCall(call);
    }

    /** Sets the call audio state Telecom reports to the service. */
    public static void audio(int newRoute, int newMask, boolean newMuted) throws Exception {
        bind();
        route = newRoute;
        mask = newMask;
        muted = newMuted;
        binder.onCallAudioStateChanged(new CallAudioState(muted, route, mask));
    }

    /** What Telecom does with the service's request on a call, as the network would answer it. */
    private static void request(String method, Object[] args) throws Exception {
        String line = "telecom " + method;
        for (Object arg : args == null ? new Object[0] : args) line += " " + arg;
        seen.add(line);
        Console.print(line);
        if (method.equals("mute")) audio(route, mask, (Boolean) args[0]);
        if (method.equals("setAudioRoute")) {
            int to = (Integer) args[0];
            // Wired-or-earpiece is the wired headset when one is plugged in.
            if (to == CallAudioState.ROUTE_WIRED_OR_EARPIECE) {
                to = (mask & CallAudioState.ROUTE_WIRED_HEADSET) != 0 ? CallAudioState.ROUTE_WIRED_HEADSET
                    : CallAudioState.ROUTE_EARPIECE;
            }
            audio(to, mask, muted);
        }
        String id = args != null && args.length > 0 ? String.valueOf(args[0]) : "";
        if (!calls.containsKey(id)) return;
        switch (method) {
            case "answerCall":
            case "unholdCall":
                // Telecom holds the other active call when one is answered or resumed.
                for (Map.Entry<String, ParcelableCall> e : new ArrayList<>(calls.entrySet())) {
                    if (e.getValue().getState() == Call.STATE_ACTIVE && !e.getKey().equals(id)) {
                        setState(e.getKey(), Call.STATE_HOLDING, 0);
                    }
                }
                setState(id, Call.STATE_ACTIVE, 0);
                break;
            case "holdCall":
                setState(id, Call.STATE_HOLDING, 0);
                break;
            case "rejectCall":
            case "rejectCallWithReason":
                setState(id, Call.STATE_DISCONNECTED, DisconnectCause.REJECTED);
                break;
            case "disconnectCall":
                setState(id, Call.STATE_DISCONNECTED, DisconnectCause.LOCAL);
                break;
            default:
                break;
        }
    }

    private static int cause(String name) throws Exception {
        return DisconnectCause.class.getField(name.toUpperCase(Locale.ROOT)).getInt(null);
    }

    private static int route(String names) {
        int bits = 0;
        for (String name : names.split("\\+")) bits |= 1 << ROUTES.indexOf(name);
        return bits;
    }
}
