/*
 * Tests MainActivity's telephony channel and its call screening under Robolectric.
 * TelephonyCommands installs the host and supplies SIMs, call log rows, contacts and screening
 * calls. Each call goes through the Flutter engine's DartExecutor on YeivoTelephony.CHANNEL and
 * comes back as the reply or an "error CODE MESSAGE" string, so refusals are compared as plain
 * values. Permissions and roles are granted on Robolectric shadows partway through a test, so most
 * tests check the denied answer first and the granted one after. Placed calls are read back from
 * ShadowTelecomManager. Events on the call_route channel are collected into routes by a DartPeer.
 */
package app.alrora.korr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;

import host.TelephonyCommands;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowTelecomManager;

/** Jobs 9 and 10: the telephony channel and call screening, through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyChannelTest {
    private MainActivity activity;
    private Application app;
    /**
     * Events sent on the call_route channel, in arrival order.
     */
    private final List<Object> routes = new ArrayList<>();

    @Before
    public void setUp() {
        TelephonyCommands.installHost();
        app = RuntimeEnvironment.getApplication();
        BinaryMessenger.peer = new BinaryMessenger.DartPeer() {
            public void invoke(String channel, String method, Object args, MethodChannel.Result callback) { }
            public void event(String channel, Object event) {
                if (channel.equals("app.alrora.korr/call_route")) routes.add(event);
            }
            public void eventError(String channel, String code, String message, Object details) { }
            public void endOfStream(String channel) { }
        };
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity pops one recorded start per call, so the loop empties the list
        // and later assertions see only starts that the channel caused.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // Drops what the launch itself opened.
        }
    }

    /** Calls the telephony channel as the Dart side does: the reply, or "error CODE MESSAGE". */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // Starts as "no reply" so that a method which never answers is told apart from one that
        // answers null.
        Object[] out = {"no reply"};
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        messenger.call(YeivoTelephony.CHANNEL, method, args, new MethodChannel.Result() {
            public void success(Object result) { out[0] = result; }
            public void error(String code, String message, Object details) { out[0] = "error " + code + " " + message; }
            public void notImplemented() { out[0] = "notImplemented"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** What the console's `role dialer` does: the role, and Telecom's default dialer with it. */
    private void holdDialerRole() {
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
    }

    private void addSims() {
        // Two SIMs, ids 1 and 2 in slots 0 and 1; the tests below refer to them by these ids.
        TelephonyCommands.addSim(Map.of("id", 1, "slot", 0, "name", "Home", "carrier", "Acme", "country", "us"));
        TelephonyCommands.addSim(Map.of("id", 2, "slot", 1, "name", "Work", "carrier", "Beta", "country", "us"));
    }

    /**
     * The most recent call TelecomManager recorded, or null when none was placed.
     */
    private ShadowTelecomManager.OutgoingCallRecord lastPlaced() {
        List<ShadowTelecomManager.OutgoingCallRecord> calls =
            shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    @Test
    public void rolesReportAndOpenTheSystemScreens() {
        // Before holdDialerRole the default dialer is com.android.dialer; the same package comes
        // back in the not_dialer error.
        assertEquals("com.android.dialer", call("getDefaultDialerPackage"));
        assertEquals(false, call("isDefaultDialer"));
        assertEquals(false, call("isCallScreener"));
        assertEquals(false, call("hasCallPhonePermission"));
        // Not yet the dialer: the request answers true and starts an activity for result with
        // REQ_DEFAULT_DIALER.
        assertEquals(true, call("requestDefaultDialer"));
        assertEquals(YeivoTelephony.REQ_DEFAULT_DIALER, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(true, call("openCallScreeningSettings"));
        assertEquals(YeivoTelephony.REQ_CALL_SCREENING, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // The requests above are in this list too.
        }
        assertEquals(true, call("openDefaultAppsSettings"));
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        holdDialerRole();
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        grant(Manifest.permission.CALL_PHONE);
        assertEquals(app.getPackageName(), call("getDefaultDialerPackage"));
        assertEquals(true, call("isDefaultDialer"));
        assertEquals(true, call("isCallScreener"));
        assertEquals(true, call("hasCallPhonePermission"));
        // Already held: nothing is opened.
        assertEquals(true, call("requestDefaultDialer"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void simsRegionAndTheDefaultSimOfActionCall() {
        addSims();
        // Without READ_PHONE_STATE the SIM list is empty instead of an error.
        assertEquals(Arrays.asList(), call("listSims"));
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        List<?> sims = (List<?>) call("listSims");
        assertEquals(2, sims.size());
        Map<?, ?> work = (Map<?, ?>) sims.get(1);
        assertEquals("Work", work.get("label"));
        // accountId is the SIM id as text, which is how lastPlaced's phone account is compared
        // below.
        assertEquals("2", work.get("accountId"));
        assertEquals(true, work.get("usable"));

        holdDialerRole();
        assertEquals(true, call("syncDefaultSim", "subscriptionId", 2));
        YeivoTelephony.INSTANCE.handleActionCall(app, "+1 (555) 010-0199");
        // The number "+1 (555) 010-0199" is placed as +15550100199, on phone account 2, the SIM
        // just synced as default.
        assertEquals("+15550100199", lastPlaced().address.getSchemeSpecificPart());
        assertEquals("2", lastPlaced().phoneAccount.getId());

        // The network country is set to de while both SIMs say us; the reply upper-cases each.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("de");
        Map<?, ?> region = (Map<?, ?>) call("phoneRegion");
        assertEquals("DE", region.get("networkIso"));
        assertEquals("US", region.get("simIso"));
        assertEquals(true, call("isEmergencyNumber", "number", "911"));
        assertEquals(false, call("isEmergencyNumber", "number", "5550100"));
    }

    @Test
    public void placeCallAnswersWhereTheCodeSays() {
        addSims();
        // Refusals come in order: a blank number first, then the missing CALL_PHONE permission,
        // and after granting it the missing dialer role.
        assertEquals("error bad_number Empty number", call("placeCall", "number", "  "));
        assertEquals("error permission CALL_PHONE denied", call("placeCall", "number", "5550100"));
        // An emergency number needs neither the permission nor the dialer role.
        assertEquals(true, call("placeCall", "number", "911", "subscriptionId", 2));
        assertEquals("911", lastPlaced().address.getSchemeSpecificPart());
        // No phone account is attached to the emergency call, although subscription 2 was asked
        // for.
        assertNull(lastPlaced().phoneAccount);

        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        assertEquals("error not_dialer com.android.dialer", call("placeCall", "number", "5550100"));
        holdDialerRole();
        assertEquals(true, call("placeCall", "number", "5550100", "subscriptionId", 1));
        assertEquals("1", lastPlaced().phoneAccount.getId());
        // A SIM asked for that maps to no phone account is refused, not guessed.
        assertEquals("error sim_unresolved sim_unresolved", call("placeCall", "number", "5550100", "subscriptionId", 7));
        assertEquals("error sim_unresolved sim_unresolved", call("placeCall", "number", "5550100", "slot", 1));
    }

    @Test
    public void callLogAndContactsComeFromTheProviders() {
        TelephonyCommands.addCallLog(Map.of("number", "+15550100", "name", "Ann", "type", "missed", "date", 1000L));
        TelephonyCommands.addCallLog(Map.of("number", "+15550101", "type", "outgoing", "date", 2000L, "duration", 30));
        TelephonyCommands.addContact(Map.of("id", 2, "name", "Bob", "number", "+1 555-0101"));
        TelephonyCommands.addContact(Map.of("id", 1, "name", "Ann", "number", "+1 555-0100"));
        TelephonyCommands.addContact(Map.of("id", 1, "name", "Ann", "number", "+15550100"));
        // Without READ_CALL_LOG and READ_CONTACTS both reads answer empty lists, and the
        // permission state reports granted false.
        assertEquals(Arrays.asList(), call("readSystemCallLog"));
        assertEquals(Arrays.asList(), call("listDeviceContacts"));
        assertEquals(false, ((Map<?, ?>) call("callLogPermissionState")).get("granted"));

        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        List<?> log = (List<?>) call("readSystemCallLog");
        assertEquals(2, log.size());
        // Rows come newest first: the entry dated 2000 before the one dated 1000.
        Map<?, ?> newest = (Map<?, ?>) log.get(0);
        assertEquals("sys_2", newest.get("id"));
        assertEquals("outgoing", newest.get("direction"));
        // The duration given when the row was added comes back as durationSec.
        assertEquals(30, newest.get("durationSec"));
        Map<?, ?> oldest = (Map<?, ?>) log.get(1);
        assertEquals("Ann", oldest.get("name"));
        assertEquals("missed", oldest.get("direction"));
        // What the in-call service stashes when a call ends is drained once.
        YeivoCallLogBridge.INSTANCE.stash(app, Map.of("id", "incall_4000_missed_+15550102",
            "number", "+15550102", "direction", "missed", "durationSec", 0, "atMs", 4000L));
        List<?> drained = (List<?>) call("drainPendingCallLogs");
        assertEquals(1, drained.size());
        assertEquals("+15550102", ((Map<?, ?>) drained.get(0)).get("number"));
        // A second drain after the first answers an empty list.
        assertEquals(Arrays.asList(), call("drainPendingCallLogs"));

        List<?> contacts = (List<?>) call("listDeviceContacts");
        assertEquals(2, contacts.size());
        // Ann's two rows with id 1 give a single entry with the number "+1 555-0100" and the id as
        // text. Ann is listed before Bob although Bob was added first.
        assertEquals(Map.of("id", "1", "name", "Ann", "phone", "+1 555-0100"), contacts.get(0));
        assertEquals("Bob", ((Map<?, ?>) contacts.get(1)).get("name"));
    }

    @Test
    public void callRoutesAreHandedOutOnce() {
        // "+1 555 0100" is stashed and comes back as +15550100, marked as a placeCall route.
        YeivoTelephony.INSTANCE.stashPlaceCall(app, "+1 555 0100");
        Map<?, ?> route = (Map<?, ?>) call("consumeCallRoute");
        assertEquals("+15550100", route.get("number"));
        assertEquals(true, route.get("placeCall"));
        assertNull(call("consumeCallRoute"));

        // Nobody listens yet: the route is parked, then delivered once when the Dart side listens.
        YeivoTelephony.INSTANCE.markOpenInCall(app);
        shadowOf(Looper.getMainLooper()).idle();
        // No listener on call_route yet, so nothing is sent even after the looper runs.
        assertTrue(routes.isEmpty());
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        messenger.listen("app.alrora.korr/call_route", null);
        assertEquals(1, routes.size());
        assertEquals(true, ((Map<?, ?>) routes.get(0)).get("inCall"));
        messenger.cancel("app.alrora.korr/call_route", null);
        messenger.listen("app.alrora.korr/call_route", null);
        // Cancelling and listening again does not resend the route already delivered.
        assertEquals(1, routes.size());
        // While listening, a route goes straight to the channel.
        YeivoTelephony.INSTANCE.markOpenInCall(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, routes.size());
    }

    @Test
    public void screeningFollowsTheSpamStoreSettings() {
        // The blocked number is given with spaces and matched below as "+15550111222"; the region
        // " de " is stored trimmed and upper-cased.
        assertEquals(true, call("syncBlockedPhones", "phones", Arrays.asList("+1 555 0111 222")));
        assertEquals(true, call("syncKnownPhones", "phones", Arrays.asList("5550133444")));
        assertEquals(true, call("syncPhoneRegion", "iso", " de "));
        assertEquals("DE", YeivoSpamStore.INSTANCE.region(app));

        CallScreeningService.CallResponse blocked = TelephonyCommands.screen("+15550111222", false);
        // A blocked caller is disallowed, rejected and not notified, yet still kept in the call
        // log, and screenedCount rises to 1.
        assertTrue(blocked.getDisallowCall() && blocked.getRejectCall() && blocked.getSkipNotification());
        assertFalse(blocked.getSkipCallLog());
        assertEquals(1, YeivoSpamStore.INSTANCE.screenedCount(app));

        // Silence-unknown off: unknown callers ring.
        assertFalse(TelephonyCommands.screen("+15550199999", false).getSilenceCall());
        assertEquals(true, call("setSilenceUnknown", "value", true));
        CallScreeningService.CallResponse unknown = TelephonyCommands.screen("+15550199999", false);
        assertTrue(unknown.getSilenceCall());
        assertFalse(unknown.getDisallowCall());
        // A null number is treated as unknown and silenced too.
        assertTrue(TelephonyCommands.screen(null, false).getSilenceCall());
        // The known number matches although stored as "5550133444" and screened as "+1 555 013
        // 3444".
        CallScreeningService.CallResponse known = TelephonyCommands.screen("+1 555 013 3444", false);
        assertFalse(known.getSilenceCall() || known.getDisallowCall());
        // Silencing unknown callers leaves screenedCount at 1; only the block raised it.
        assertEquals(1, YeivoSpamStore.INSTANCE.screenedCount(app));
    }
}
