// Stands in for the device's telephony side: the call log and contacts providers, the SIM cards
// (SubscriptionManager) and their phone accounts (TelecomManager), the country the network and SIM
// report, Telecom's call screening and the calls Telecom places. Console commands:
//   sim {"id":1,"slot":0,"name":"Home","carrier":"Acme","number":"+15550100","country":"us",
//        "iccid":"8901","account":"1","voice":true}
//       adds an active SIM; "account" is the id of its Telecom phone account (the sub id when
//       left out, none when null); "voice" makes it the default voice SIM.
//   network ISO                    the country the network reports
//   calllog {"number":"+15550100","name":"Ann","type":"missed","date":N,"duration":N}
//   contact {"id":1,"name":"Ann","number":"+1 555-0100"}
//   screen NUMBER|private [incoming|outgoing]   Telecom screens a call through
//       YeivoCallScreeningService; prints its response.
// Printed: `placeCall URI account=ID [extras]` for each call placed through TelecomManager.
package host;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.alrora.korr.YeivoCallScreeningService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;

import static org.robolectric.Shadows.shadowOf;

public final class TelephonyCommands {
    /** The package and service that own the SIM phone accounts on a phone. */
    static final ComponentName SIM_SERVICE = new ComponentName("com.android.phone",
        "com.android.services.telephony.TelephonyConnectionService");
    /** The dialer a phone has before the user picks another. */
    static final String SYSTEM_DIALER = "com.android.dialer";
    private static final List<String> CALL_TYPES = Arrays.asList(
        "", "incoming", "outgoing", "missed", "voicemail", "rejected", "blocked", "answered_externally");

    private static final List<SubscriptionInfo> sims = new ArrayList<>();
    private static int placed;

    private TelephonyCommands() {
    }

    /** The host side only: providers, the roles a phone offers, its system dialer. */
    public static void installHost() {
        sims.clear();
        placed = 0;
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITIES);
        RoleManager roles = Console.app().getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        telecom().setDefaultDialerPackage(SYSTEM_DIALER);
    }

    public static void install() {
        installHost();
        Console.register("sim", rest -> addSim(map(rest)));
        Console.register("network", rest ->
            shadowOf(Console.app().getSystemService(TelephonyManager.class)).setNetworkCountryIso(rest));
        Console.register("calllog", rest -> addCallLog(map(rest)));
        Console.register("contact", rest -> addContact(map(rest)));
        Console.register("screen", rest -> {
            String[] p = rest.split("\\s+");
            boolean outgoing = p.length > 1 && p[1].equals("outgoing");
            Console.print("screened " + p[0] + " " + describe(screen(p[0].equals("private") ? null : p[0], outgoing)));
        });
        Console.addWatcher(TelephonyCommands::printPlacedCalls);
    }

    static ShadowTelecomManager telecom() {
        return shadowOf(Console.app().getSystemService(TelecomManager.class));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(String json) throws Exception {
        return (Map<String, Object>) Console.parse(json);
    }

    private static String text(Map<String, Object> spec, String key, String fallback) {
        Object v = spec.get(key);
        return v == null ? fallback : String.valueOf(v);
    }

    private static long number(Map<String, Object> spec, String key, long fallback) {
        Object v = spec.get(key);
        return v == null ? fallback : ((Number) v).longValue();
    }

    /** An active SIM, and the Telecom phone account that calls through it. */
    public static void addSim(Map<String, Object> spec) {
        int id = (int) number(spec, "id", 0);
        int slot = (int) number(spec, "slot", sims.size());
        sims.add(SubscriptionInfoBuilder.newBuilder()
            .setId(id)
            .setSimSlotIndex(slot)
            .setDisplayName(text(spec, "name", "SIM " + (slot + 1)))
            .setCarrierName(text(spec, "carrier", ""))
            .setNumber(text(spec, "number", ""))
            .setCountryIso(text(spec, "country", ""))
            .setIccId(text(spec, "iccid", ""))
            .buildSubscriptionInfo());
        shadowOf(Console.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        if (Boolean.TRUE.equals(spec.get("voice"))) {
            ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(id);
        }
        if (spec.containsKey("account") && spec.get("account") == null) return;
        PhoneAccountHandle handle = new PhoneAccountHandle(SIM_SERVICE, text(spec, "account", String.valueOf(id)));
        Bundle extras = new Bundle();
        extras.putInt("android.telephony.extra.SUBSCRIPTION_ID", id);
        Console.app().getSystemService(TelecomManager.class).registerPhoneAccount(
            PhoneAccount.builder(handle, text(spec, "name", "SIM " + (slot + 1)))
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .setExtras(extras)
                .build());
        telecom().enablePhoneAccount(handle, true);
    }

    /** A row of the device's call log; "type" is a CallLog.Calls type or its name. */
    public static void addCallLog(Map<String, Object> spec) {
        ContentValues v = new ContentValues();
        Object type = spec.get("type");
        v.put(CallLog.Calls.NUMBER, text(spec, "number", ""));
        v.put(CallLog.Calls.CACHED_NAME, text(spec, "name", null));
        v.put(CallLog.Calls.TYPE, type instanceof Number
            ? ((Number) type).intValue() : CALL_TYPES.indexOf(text(spec, "type", "incoming")));
        v.put(CallLog.Calls.DATE, number(spec, "date", System.currentTimeMillis()));
        v.put(CallLog.Calls.DURATION, number(spec, "duration", 0));
        Console.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** One phone number of a device contact. */
    public static void addContact(Map<String, Object> spec) {
        ContentValues v = new ContentValues();
        v.put(Phone.CONTACT_ID, number(spec, "id", 0));
        v.put(Phone.DISPLAY_NAME, text(spec, "name", ""));
        v.put(Phone.NUMBER, text(spec, "number", ""));
        Console.app().getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    /** Telecom binds the screening service, hands it the call and takes its response. */
    public static CallScreeningService.CallResponse screen(String number, boolean outgoing) {
        // Left created: Robolectric cannot destroy a CallScreeningService (its shadow is no
        // ShadowService).
        ServiceController<YeivoCallScreeningService> controller =
            Robolectric.buildService(YeivoCallScreeningService.class).create();
        Call.Details details = CallDetailsBuilder.newBuilder()
            .setHandle(number == null ? null : Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
            .setCallDirection(outgoing ? Call.Details.DIRECTION_OUTGOING : Call.Details.DIRECTION_INCOMING)
            .setState(outgoing ? Call.STATE_CONNECTING : Call.STATE_RINGING)
            .build();
        controller.get().onScreenCall(details);
        return shadowOf(controller.get()).getLastRespondToCallInput()
            .map(input -> input.getCallResponse()).orElse(null);
    }

    static String describe(CallScreeningService.CallResponse r) {
        if (r == null) return "no response";
        return "disallow=" + r.getDisallowCall() + " reject=" + r.getRejectCall() + " silence=" + r.getSilenceCall()
            + " skipCallLog=" + r.getSkipCallLog() + " skipNotification=" + r.getSkipNotification();
    }

    private static void printPlacedCalls() {
        List<ShadowTelecomManager.OutgoingCallRecord> calls = telecom().getAllOutgoingCalls();
        for (; placed < calls.size(); placed++) {
            ShadowTelecomManager.OutgoingCallRecord call = calls.get(placed);
            StringBuilder line = new StringBuilder("placeCall tel:").append(call.address.getSchemeSpecificPart())
                .append(" account=").append(call.phoneAccount != null ? call.phoneAccount.getId() : "default");
            Bundle extras = call.extras != null ? call.extras : new Bundle();
            for (String key : extras.keySet()) {
                if (key.equals(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)) continue;
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            Console.print(line.toString());
        }
    }
}
