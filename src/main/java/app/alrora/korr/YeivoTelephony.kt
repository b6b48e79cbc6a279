/*
 * Connects a Flutter method channel to Android telephony and call control. `handle` dispatches
 * each channel method to one of several groups: dialer and call-screening role checks and
 * requests, SIM and contact listing, call placement, and controls applied through the active
 * in-call service. Pending navigation ("routes") lives in private shared preferences. The stash
 * and mark functions write one route and clear the others, `notifyRouteReady` pushes the current
 * route to a sink without clearing it, and `consumeCallRoute` reads and clears it under
 * `routeLock`. `placeCall` requires this app to be the default dialer unless the number is an
 * emergency number, and it picks the SIM account from explicit handle parts first, then from
 * subscription and slot matching. Role and settings requests always run on the main thread through
 * `runOnMain`, which blocks a background caller for up to eight seconds.
 */
package app.alrora.korr

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.PhoneNumberUtils
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import unnamed.ActivityHolder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object YeivoTelephony {
    private const val TAG = "YeivoTelephony"
    const val CHANNEL = "app.alrora.korr/telephony"
    /**
     * Passed to `startActivityForResult` as request codes, so the results of the dialer-role
     * prompt and the screening-role prompt can be told apart.
     */
    const val REQ_DEFAULT_DIALER = 4202
    const val REQ_CALL_SCREENING = 4201

    /**
     * One preferences file holds the call-log flag, the stored default SIM and the four route keys
     * below.
     */
    private const val PREFS = "yeivo_telephony"
    private const val K_CALL_LOG_NEEDS_SETTINGS = "call_log_needs_settings"
    /**
     * Holds a subscription id. It is written only by `syncDefaultSim`, and only with non-negative
     * values; a missing key means no stored SIM.
     */
    private const val K_DEFAULT_SIM_SUB = "default_sim_sub_id"
    /**
     * The four route keys are written together by the stash and mark functions, and each of those
     * clears the route keys it does not set. So the stored route is recents, a pending dial, a
     * dial plus a place-call flag, or open in-call.
     */
    private const val K_OPEN_INCALL = "open_incall"
    private const val K_OPEN_RECENTS = "open_recents"
    private const val K_PENDING_DIAL = "pending_dial"
    private const val K_PLACE_CALL = "place_call"

    /**
     * Only `consumeCallRoute` takes this lock. The stash and mark writers do not, so the lock only
     * keeps two consumers from reading the same route.
     */
    private val routeLock = Any()

    /**
     * Handles an incoming dial request. The cleaned number is stashed as a pending dial first, so
     * Flutter still has it if placing the call fails. When `CALL_PHONE` is granted and this app is
     * the default dialer, the call is placed natively and the route switches to in-call.
     * Otherwise, or if placement throws, the route becomes place-call, so Flutter places the call
     * itself. Example: "+1 (555) 010-9999" becomes "+15550109999". Input with no dialable
     * characters returns without touching any state.
     */
    fun handleActionCall(context: Context, number: String) {
        val clean = sanitizeDial(number)
        if (clean.isEmpty()) return
        stashPendingDial(context, clean)
        val canNative = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED && isDefaultDialer(context)
        if (canNative) {
            try {
                // The stored value defaults to -1 when absent, and a negative value becomes null.
                // With null, `placeCall` gets no SIM preference, and `resolvePhoneAccount` may
                // then use the default voice subscription.
                val defaultSim = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(K_DEFAULT_SIM_SUB, -1)
                val sub = if (defaultSim < 0) null else defaultSim
                placeCall(context, clean, sub, null)
                // Replaces the pending dial stashed above with the in-call route and pushes it to
                // Flutter at once.
                markOpenInCall(context)
                Log.i(TAG, "ACTION_CALL placed n=$clean sim=$sub")
            } catch (e: Exception) {
                Log.w(TAG, "ACTION_CALL native place failed — Flutter will retry", e)
                // Keeps the same number and adds the place-call flag, so the Flutter side sees
                // `placeCall` true when it consumes the route.
                stashPlaceCall(context, clean)
            }
        } else {
            stashPlaceCall(context, clean)
        }
    }

    /**
     * Every branch answers `result` in some way. The in-call branches catch their own exceptions
     * and report success true even when no in-call service or call exists, so their result does
     * not say whether anything changed.
     */
    fun handle(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDefaultDialerPackage" -> result.success(defaultDialerPackage(context))
            "isDefaultDialer" -> result.success(isDefaultDialer(context))
            "listSims" -> result.success(listSims(context))
            "requestDefaultDialer" -> {
                try {
                    // True means the app already was the default dialer or some prompt or settings
                    // screen was launched. It does not mean the role was granted.
                    val role = requestDefaultDialerRole(context)
                    result.success(role)
                } catch (e: Exception) {
                    result.error("dialer", e.message, null)
                }
            }
            "openDefaultAppsSettings" -> {
                try {
                    result.success(openDefaultAppsSettings(context))
                } catch (e: Exception) {
                    result.error("settings", e.message, null)
                }
            }
            "hasCallPhonePermission" -> result.success(
                ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
            )
            "isCallScreener" -> result.success(isCallScreener(context))
            "openCallScreeningSettings" -> {
                try {
                    result.success(requestCallScreeningRole(context))
                } catch (e: Exception) {
                    result.error("settings", e.message, null)
                }
            }
            "clearMissedCallAlerts" -> {
                YeivoMissedCallAlerts.clearAll(context)
                result.success(true)
            }
            "readSystemCallLog" -> {
                try {
                    result.success(YeivoCallLogBridge.readSystemCallLog(context))
                } catch (e: Exception) {
                    result.error("call_log", e.message, null)
                }
            }
            "listDeviceContacts" -> {
                try {
                    result.success(listDeviceContacts(context))
                } catch (e: Exception) {
                    result.error("contacts", e.message, null)
                }
            }
            "drainPendingCallLogs" -> {
                try {
                    result.success(YeivoCallLogBridge.drain(context))
                } catch (e: Exception) {
                    result.error("call_log", e.message, null)
                }
            }
            "callLogPermissionState" -> result.success(callLogPermissionState(context))
            "consumeCallRoute" -> result.success(consumeCallRoute(context))
            "syncDefaultSim" -> {
                // A null, negative or unparsable `subscriptionId` removes the stored default SIM.
                syncDefaultSim(context, readIntArg(call, "subscriptionId"))
                result.success(true)
            }
            "phoneRegion" -> result.success(phoneRegion(context))
            "isEmergencyNumber" -> {
                // A missing number becomes an empty string, which `isEmergencyNumber` reports as
                // false.
                val number = (call.argument<String>("number")?.trim().orEmpty())
                result.success(isEmergencyNumber(context, number))
            }
            "placeCall" -> {
                // Missing arguments become empty strings here. Empty account parts are turned into
                // null when `placeCall` is called below.
                val number = call.argument<String>("number")?.trim().orEmpty()
                val subId = readIntArg(call, "subscriptionId")
                val slot = readIntArg(call, "slot")
                val acctId = call.argument<String>("accountId")?.trim().orEmpty()
                val acctPkg = call.argument<String>("accountPackage")?.trim().orEmpty()
                val acctCls = call.argument<String>("accountClass")?.trim().orEmpty()
                if (number.isEmpty()) {
                    result.error("bad_number", "Empty number", null)
                    return
                }
                // An emergency number skips both the permission check and the dialer check, and
                // all SIM and account arguments are dropped for it.
                val e911 = isEmergencyNumber(context, number)
                if (!e911 && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    result.error("permission", "CALL_PHONE denied", null)
                    return
                }
                if (!e911 && !isDefaultDialer(context)) {
                    // The error message is the current default dialer package, or "unknown" when
                    // Telecom reports none. The details map carries the role and screener state
                    // alongside it.
                    result.error(
                        "not_dialer",
                        defaultDialerPackage(context) ?: "unknown",
                        mapOf(
                            "defaultDialer" to (defaultDialerPackage(context) ?: ""),
                            "roleHeld" to isRoleDialerHeld(context),
                            "screener" to isCallScreener(context),
                        ),
                    )
                    return
                }
                try {
                    placeCall(
                        context,
                        number,
                        if (e911) null else subId,
                        if (e911) null else slot,
                        accountId = if (e911 || acctId.isEmpty()) null else acctId,
                        accountPackage = if (e911 || acctPkg.isEmpty()) null else acctPkg,
                        accountClass = if (e911 || acctCls.isEmpty()) null else acctCls,
                        isEmergency = e911,
                    )
                    result.success(true)
                } catch (e: Exception) {
                    Log.w(TAG, "placeCall failed", e)
                    // `placeCall` throws a `SecurityException` with the message
                    // "not_dialer:<package>" when another app holds the dialer.
                    // `error("sim_unresolved")` throws an `IllegalStateException` whose message
                    // matches the second case.
                    val perm = e is SecurityException &&
                        e.message?.startsWith("not_dialer") == true
                    when {
                        perm -> result.error("not_dialer", e.message, null)
                        e.message == "sim_unresolved" -> result.error("sim_unresolved", e.message, null)
                        else -> result.error("place_call", e.message, null)
                    }
                }
            }
            "answerCellularCall" -> {
                YeivoInCallService.answerCall()
                result.success(true)
            }
            "endCellularCall" -> {
                YeivoInCallService.endCall()
                result.success(true)
            }
            "setCellularSpeaker" -> {
                // A missing or non-Boolean value counts as off.
                val on = call.argument<Boolean>("value") == true
                try {
                    YeivoInCallService.active?.let { svc ->
                        if (on) {
                            svc.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
                        } else {
                            // Turning the speaker off picks Bluetooth first, then a wired headset,
                            // else the combined wired-or-earpiece route. A null audio state gives
                            // mask 0 and therefore the earpiece route. Example: with only earpiece
                            // and speaker supported, the result is `ROUTE_WIRED_OR_EARPIECE`.
                            val mask = svc.callAudioState?.supportedRouteMask ?: 0
                            val next = when {
                                mask and CallAudioState.ROUTE_BLUETOOTH != 0 -> CallAudioState.ROUTE_BLUETOOTH
                                mask and CallAudioState.ROUTE_WIRED_HEADSET != 0 -> CallAudioState.ROUTE_WIRED_HEADSET
                                else -> CallAudioState.ROUTE_WIRED_OR_EARPIECE
                            }
                            svc.setAudioRoute(next)
                        }
                        svc.pushAudioState()
                    }
                } catch (e: Exception) {
                    Log.w("YeivoInCall", "setSpeaker failed", e)
                }
                result.success(true)
            }
            "cycleCellularAudioRoute" -> {
                try {
                    YeivoInCallService.active?.let { svc ->
                        val state = svc.callAudioState ?: return@let
                        val mask = state.supportedRouteMask
                        // Cycle order is earpiece, Bluetooth, headset, speaker, keeping only the
                        // routes set in the supported mask.
                        val order = listOf(
                            CallAudioState.ROUTE_WIRED_OR_EARPIECE,
                            CallAudioState.ROUTE_BLUETOOTH,
                            CallAudioState.ROUTE_WIRED_HEADSET,
                            CallAudioState.ROUTE_SPEAKER,
                        ).filter { (mask and it) != 0 }
                        if (order.isEmpty()) return@let
                        val cur = state.route
                        // idx is -1 when the current route is not in the filtered list, so (idx +
                        // 1) % size gives 0 and the cycle restarts at the first supported route.
                        // Example: with earpiece and speaker supported and speaker current, idx is
                        // 1 and the next index is (1 + 1) % 2 = 0, the earpiece. The last match
                        // is taken, so a current wired headset is its own entry, not the combined
                        // one, and the cycle moves on past it.
                        val idx = order.indexOfLast { (cur and it) != 0 }
                        val next = order[((idx + 1) % order.size).let { if (it < 0) 0 else it }]
                        svc.setAudioRoute(next)
                        svc.pushAudioState()
                    }
                } catch (e: Exception) {
                    Log.w("YeivoInCall", "cycleAudioRoute failed", e)
                }
                result.success(true)
            }
            "setCellularHold" -> {
                // Hold and unhold act only on the call found by `findActiveCall`. The state event
                // is emitted only when the service has a track entry for that call.
                val on = call.argument<Boolean>("value") == true
                try {
                    YeivoInCallService.active?.let { svc ->
                        val c = YeivoInCallService.findActiveCall()
                            ?: return@let
                        if (on) c.hold() else c.unhold()
                        svc.tracks[c]?.let {
                            svc.emit(
                                "state",
                                c.state,
                                it.number,
                                it.outgoing,
                                it.connectedAt,
                            )
                        }
                        svc.pushAudioState()
                    }
                } catch (e: Exception) {
                    Log.w("YeivoInCall", "hold failed", e)
                }
                result.success(true)
            }
            "swapCellularCalls" -> {
                try {
                    val svc = YeivoInCallService.active
                    if (svc != null) {
                        // A ringing call takes priority and is answered audio-only. With no
                        // ringing call, a held call from the tracks is resumed. If a different
                        // call is active, that call is held first, and a failure to hold it is
                        // ignored. With neither a ringing nor a held call, nothing happens.
                        val wait = YeivoInCallService.findRingingCall()
                        if (wait != null) {
                            wait.answer(VideoProfile.STATE_AUDIO_ONLY)
                        } else {
                            val hold = svc.tracks.keys.firstOrNull {
                                it.state == Call.STATE_HOLDING
                            }
                            val act = YeivoInCallService.findActiveCall()
                            when {
                                hold != null && act != null && hold != act -> {
                                    try { act.hold() } catch (_: Exception) {}
                                    hold.unhold()
                                }
                                hold != null -> hold.unhold()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("YeivoInCall", "swapCalls failed", e)
                }
                result.success(true)
            }
            "playCellularDtmf" -> {
                // Only the first character of the digit string is played. A null or empty argument
                // plays nothing.
                val tone = call.argument<String>("digit")?.firstOrNull()
                if (tone != null) {
                    try {
                        // Falls back to `currentCall` when no call is active.
                        val c = YeivoInCallService.findActiveCall()
                            ?: YeivoInCallService.currentCall
                        c?.let {
                            it.playDtmfTone(tone)
                            // The tone is stopped 280 ms later on the main looper, and a failure
                            // to stop it is ignored.
                            Handler(Looper.getMainLooper()).postDelayed({
                                try { it.stopDtmfTone() } catch (_: Exception) {}
                            }, 280)
                        }
                    } catch (e: Exception) {
                        Log.w("YeivoInCall", "dtmf failed", e)
                    }
                }
                result.success(true)
            }
            "setCellularMuted" -> {
                val on = call.argument<Boolean>("value") == true
                try {
                    YeivoInCallService.active?.let { svc ->
                        svc.setMuted(on)
                        svc.pushAudioState()
                    }
                } catch (e: Exception) {
                    Log.w("YeivoInCall", "setMuted failed", e)
                }
                result.success(true)
            }
            "resyncCellularCall" -> {
                // Returns false when there is no service, no call to focus or no track for that
                // call. When `currentCall` is null, the call from `pickFocus` is stored as
                // `currentCall` before the focus event and the audio state are emitted.
                val ok = try {
                    run {
                        val svc = YeivoInCallService.active ?: return@run false
                        val c = YeivoInCallService.currentCall
                            ?: svc.pickFocus()?.also { YeivoInCallService.currentCall = it }
                            ?: return@run false
                        val track = svc.tracks[c] ?: return@run false
                        svc.emit("focus", c.state, track.number, track.outgoing, track.connectedAt)
                        svc.callAudioState?.let { svc.emitAudio(it) }
                        true
                    }
                } catch (e: Exception) {
                    Log.w("YeivoInCall", "resyncToFlutter failed", e)
                    false
                }
                result.success(ok)
            }
            else -> result.notImplemented()
        }
    }

    // Accepts any numeric type or numeric string coming over the channel.
    private fun readIntArg(call: MethodCall, key: String): Int? {
        // Non-integer numbers are truncated: 2.9 gives 2. A string such as "12" gives 12, while
        // "abc" and any other type give null.
        val value = call.argument<Any>(key) ?: return null
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /**
     * The Telecom default dialer package is compared with this package whenever it is known. Only
     * when Telecom returns null, or the lookup throws, does the answer come from the `ROLE_DIALER`
     * role, which is false below Android Q.
     */
    fun isDefaultDialer(context: Context): Boolean {
        val pm = defaultDialerPackage(context)
        return if (pm != null) {
            pm == context.packageName
        } else {
            isRoleDialerHeld(context)
        }
    }

    /**
     * Any exception, or a missing `TelecomManager`, yields null.
     */
    fun defaultDialerPackage(context: Context): String? {
        return try {
            val tm = context.getSystemService(TelecomManager::class.java)
            tm?.defaultDialerPackage
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Always false below Android Q, or when `RoleManager` is unavailable or throws.
     */
    fun isCallScreener(context: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = context.getSystemService(RoleManager::class.java)
            rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        } else {
            false
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Same rules as `isCallScreener`, applied to the dialer role.
     */
    fun isRoleDialerHeld(context: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = context.getSystemService(RoleManager::class.java)
            rm != null && rm.isRoleHeld(RoleManager.ROLE_DIALER)
        } else {
            false
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Tries each screen in turn until one launches: the role-request prompt, then
     * `ACTION_CHANGE_DEFAULT_DIALER` naming this package, then default-apps settings, then this
     * app's details page. If the main thread has not run the block within eight seconds, the value
     * read is whatever the block has written so far, false unless it already finished.
     */
    fun requestDefaultDialerRole(context: Context): Boolean {
        val activity = ActivityHolder.activity
        // A one-element array lets the lambda passed to `runOnMain` set the result that this
        // function returns.
        val ok = booleanArrayOf(false)
        runOnMain {
            if (isDefaultDialer(context)) {
                ok[0] = true
                return@runOnMain
            }
            var launched = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // `getSystemService` uses the activity when one is held, otherwise the given
                // context.
                val host = activity ?: context
                try {
                    val rm = host.getSystemService(RoleManager::class.java)
                    // If the role is unavailable or already held by this app, no role intent is
                    // launched, and the chain moves on to the change-default intent.
                    if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER) &&
                        !rm.isRoleHeld(RoleManager.ROLE_DIALER)
                    ) {
                        val intent = rm.createRequestRoleIntent(RoleManager.ROLE_DIALER)
                        launched = startRoleOrDialerIntent(activity, context, intent, REQ_DEFAULT_DIALER)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "ROLE_DIALER failed", e)
                }
            }
            if (!launched) {
                try {
                    val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).apply {
                        putExtra(
                            TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                            context.packageName,
                        )
                    }
                    launched = startRoleOrDialerIntent(activity, context, intent, REQ_DEFAULT_DIALER)
                } catch (e: Exception) {
                    Log.w(TAG, "CHANGE_DEFAULT_DIALER failed", e)
                }
            }
            if (!launched) {
                launched = launch(activity, context, Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
            }
            if (!launched) launched = launchAppDetails(activity, context)
            ok[0] = launched
            Log.i(
                TAG,
                "requestDefaultDialer ok=$launched host=${activity != null} " +
                    "current=${defaultDialerPackage(context)} role=${isRoleDialerHeld(context)}",
            )
        }
        return ok[0]
    }

    /**
     * Follows the same chain as the dialer request, minus the change-default-dialer intent: role
     * prompt, then default-apps settings, then app details. The same eight-second limit applies.
     */
    fun requestCallScreeningRole(context: Context): Boolean {
        val activity = ActivityHolder.activity
        val ok = booleanArrayOf(false)
        runOnMain {
            if (isCallScreener(context)) {
                ok[0] = true
                return@runOnMain
            }
            var launched = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val host = activity ?: context
                try {
                    val rm = host.getSystemService(RoleManager::class.java)
                    if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
                        !rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
                    ) {
                        val intent = rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                        launched = startRoleOrDialerIntent(activity, context, intent, REQ_CALL_SCREENING)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "ROLE_CALL_SCREENING failed", e)
                }
            }
            if (!launched) {
                launched = launch(activity, context, Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
            }
            if (!launched) launched = launchAppDetails(activity, context)
            ok[0] = launched
        }
        return ok[0]
    }

    /**
     * Opens default-apps settings, falling back to this app's details page, and returns whether
     * either launched.
     */
    fun openDefaultAppsSettings(context: Context): Boolean {
        val activity = ActivityHolder.activity
        val ok = booleanArrayOf(false)
        runOnMain {
            var launched = launch(activity, context, Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
            if (!launched) launched = launchAppDetails(activity, context)
            ok[0] = launched
        }
        return ok[0]
    }

    /**
     * Starting from an activity clears `FLAG_ACTIVITY_NEW_TASK`, so the screen opens in that
     * activity's task. Starting from a plain context requires the flag. The intent's flags are
     * changed in place. Any exception, such as no matching activity, is logged and reported as
     * false.
     */
    private fun launch(activity: MainActivity?, context: Context, intent: Intent): Boolean = try {
        if (activity != null) {
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
            activity.startActivity(intent)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        true
    } catch (e: Exception) {
        Log.w(TAG, "launch failed: ${intent.action}", e)
        false
    }

    private fun launchAppDetails(activity: MainActivity?, context: Context): Boolean {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The URI "package:<this package>" selects this app's own details page.
            data = Uri.fromParts("package", context.packageName, null)
        }
        return launch(activity, context, intent)
    }

    /**
     * `FLAG_ACTIVITY_NEW_TASK` is cleared first because an activity started for a result in a new
     * task returns a cancelled result at once. If the activity cannot start the intent for a
     * result, a plain start is tried. Without an activity, or if both attempts fail, `launch`
     * starts it from the context with `NEW_TASK` added back.
     */
    fun startRoleOrDialerIntent(
        activity: MainActivity?,
        context: Context,
        intent: Intent,
        requestCode: Int,
    ): Boolean {
        intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        if (activity != null) {
            try {
                activity.startActivityForResult(intent, requestCode)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "startActivityForResult failed: ${intent.action}", e)
                try {
                    activity.startActivity(intent)
                    return true
                } catch (e2: Exception) {
                    Log.w(TAG, "startActivity failed: ${intent.action}", e2)
                }
            }
        }
        return launch(null, context, intent)
    }

    fun screeningComponent(context: Context): ComponentName =
        ComponentName(context, YeivoCallScreeningService::class.java)

    /**
     * A granted permission also deletes the stored needs-settings flag. `needsSettings` is
     * therefore true only while the permission is denied and `markCallLogNeedsSettings` has run
     * since the last grant. Example: denied with the flag set gives granted false and
     * needsSettings true; a later grant clears the flag for good.
     */
    fun callLogPermissionState(context: Context): Map<String, Any> {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CALL_LOG,
        ) == PackageManager.PERMISSION_GRANTED
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (granted) {
            prefs.edit().remove(K_CALL_LOG_NEEDS_SETTINGS).apply()
        }
        val needsSettings = !granted && prefs.getBoolean(K_CALL_LOG_NEEDS_SETTINGS, false)
        return mapOf("granted" to granted, "needsSettings" to needsSettings)
    }

    fun markCallLogNeedsSettings(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_CALL_LOG_NEEDS_SETTINGS, true)
            .apply()
    }

    /**
     * Reads all four route keys and clears them in one step under the lock. It uses `commit`
     * rather than `apply`, so the removal is written before the lock is released and a second call
     * sees nothing.
     */
    fun consumeCallRoute(context: Context): Map<String, Any?>? {
        synchronized(routeLock) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val openRecents = prefs.getBoolean(K_OPEN_RECENTS, false)
            val number = prefs.getString(K_PENDING_DIAL, null)?.trim().orEmpty()
            val placeCall = prefs.getBoolean(K_PLACE_CALL, false)
            val openInCall = prefs.getBoolean(K_OPEN_INCALL, false)
            // Nothing stashed returns null rather than a map of false values.
            if (!openRecents && number.isEmpty() && !placeCall && !openInCall) return null
            prefs.edit()
                .remove(K_OPEN_RECENTS)
                .remove(K_PENDING_DIAL)
                .remove(K_PLACE_CALL)
                .remove(K_OPEN_INCALL)
                .commit()
            // A blank stored number is reported as null. Example: only place-call stored with
            // "+15550109999" gives number "+15550109999", placeCall true, and openRecents and
            // inCall false.
            return mapOf(
                "openRecents" to openRecents,
                "number" to number.ifEmpty { null },
                "placeCall" to placeCall,
                "inCall" to openInCall,
            )
        }
    }

    /**
     * Sets the recents route and removes every other route key.
     */
    fun stashOpenRecents(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_OPEN_RECENTS, true)
            .remove(K_PENDING_DIAL)
            .remove(K_PLACE_CALL)
            .remove(K_OPEN_INCALL)
            .apply()
    }

    /**
     * The number is cleaned again here. If nothing dialable remains, nothing is written and any
     * earlier route is kept.
     */
    fun stashPendingDial(context: Context, number: String) {
        val clean = sanitizeDial(number)
        if (clean.isEmpty()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_PENDING_DIAL, clean)
            .remove(K_OPEN_RECENTS)
            .remove(K_PLACE_CALL)
            .remove(K_OPEN_INCALL)
            .apply()
    }

    /**
     * Stores the number together with the place-call flag. Both are cleared by the next
     * `consumeCallRoute`.
     */
    fun stashPlaceCall(context: Context, number: String) {
        val clean = sanitizeDial(number)
        if (clean.isEmpty()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_PENDING_DIAL, clean)
            .putBoolean(K_PLACE_CALL, true)
            .remove(K_OPEN_RECENTS)
            .remove(K_OPEN_INCALL)
            .apply()
    }

    fun markOpenInCall(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_OPEN_INCALL, true)
            .remove(K_OPEN_RECENTS)
            .remove(K_PENDING_DIAL)
            .remove(K_PLACE_CALL)
            .apply()
        // `apply` has already updated the in-memory preferences, so `notifyRouteReady` reads the
        // in-call flag just written.
        notifyRouteReady(context)
    }

    /**
     * Builds the payload from the stored route without clearing it, so a later `consumeCallRoute`
     * returns the same route again. Delivery happens on the main looper: straight to the sink when
     * one exists, otherwise the payload is kept as `pendingCallRoute`, replacing any earlier one.
     */
    fun notifyRouteReady(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hasPayload = prefs.getBoolean(K_OPEN_RECENTS, false) ||
            !prefs.getString(K_PENDING_DIAL, null).isNullOrBlank() ||
            prefs.getBoolean(K_PLACE_CALL, false) ||
            prefs.getBoolean(K_OPEN_INCALL, false)
        if (!hasPayload) return
        val payload = mapOf(
            "openRecents" to prefs.getBoolean(K_OPEN_RECENTS, false),
            "number" to prefs.getString(K_PENDING_DIAL, null),
            "placeCall" to prefs.getBoolean(K_PLACE_CALL, false),
            "inCall" to prefs.getBoolean(K_OPEN_INCALL, false),
        )
        Handler(Looper.getMainLooper()).post {
            val sink = YeivoWidgetBridge.callRouteSink
            if (sink != null) {
                sink.success(payload)
            } else {
                YeivoWidgetBridge.pendingCallRoute = payload
            }
        }
    }

    /**
     * Null or negative ids remove the key, which `handleActionCall` then reads back as -1.
     */
    fun syncDefaultSim(context: Context, subscriptionId: Int?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = prefs.edit()
        if (subscriptionId != null && subscriptionId >= 0) {
            ed.putInt(K_DEFAULT_SIM_SUB, subscriptionId)
        } else {
            ed.remove(K_DEFAULT_SIM_SUB)
        }
        ed.apply()
    }

    /**
     * Returns an empty list without `READ_PHONE_STATE`, or when no subscription manager or active
     * list exists. Each entry gets the account fields only when `resolvePhoneAccount` maps it to a
     * call-capable account.
     */
    fun listSims(context: Context): List<Map<String, Any>> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList()
        }
        val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        @Suppress("DEPRECATION")
        val subs = sm.activeSubscriptionInfoList ?: return emptyList()
        val tm = context.getSystemService(TelecomManager::class.java)
        return subs.map { info ->
            val label = info.displayName?.toString()?.takeIf { it.isNotBlank() }
                ?: info.carrierName?.toString()?.takeIf { it.isNotBlank() }
                ?: "SIM ${info.simSlotIndex + 1}"
            val carrier = info.carrierName?.toString().orEmpty()
            // A SIM counts as usable only with a non-blank carrier name and a label other than "no
            // service" or "no services", in any case.
            val usable = carrier.isNotBlank() &&
                !label.equals("no service", ignoreCase = true) &&
                !label.equals("no services", ignoreCase = true)
            val handle = tm?.let {
                // Passing both the subscription and the slot makes each a target, so either the id
                // or the slot naming can match.
                resolvePhoneAccount(context, it, info.subscriptionId, info.simSlotIndex)
            }
            buildMap<String, Any>(8) {
                put("subscriptionId", info.subscriptionId)
                put("slot", info.simSlotIndex)
                put("label", label)
                put("carrier", carrier)
                put("number", info.number ?: "")
                // The country code is trimmed and upper-cased, so "us" becomes "US". A missing
                // value becomes an empty string.
                put("countryIso", info.countryIso?.trim()?.uppercase(Locale.US) ?: "")
                put("usable", usable)
                if (handle != null) {
                    put("accountId", handle.id)
                    put("accountPackage", handle.componentName.packageName)
                    put("accountClass", handle.componentName.className)
                }
            }
        }
    }

    /**
     * Returns an empty list without `READ_CONTACTS`. Rows come in display-name order, one per
     * distinct contact-and-number pair, up to 5000 entries. A missing column yields an empty id or
     * name.
     */
    fun listDeviceContacts(context: Context): List<Map<String, String>> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        val out = ArrayList<Map<String, String>>()
        val seen = HashSet<String>()
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        context.contentResolver.query(uri, projection, null, null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
        )?.use { cur ->
            val idIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val phoneIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cur.moveToNext()) {
                val id = if (idIdx >= 0) cur.getLong(idIdx).toString() else ""
                val name = if (nameIdx >= 0) cur.getString(nameIdx)?.trim().orEmpty() else ""
                val phone = if (phoneIdx >= 0) cur.getString(phoneIdx)?.trim().orEmpty() else ""
                // Rows with no number are skipped entirely. An empty name is replaced by the
                // number below.
                if (phone.isEmpty()) continue
                // The key keeps only digits and '+', so "+1 555-0100" and "+15550100" under the
                // same contact id count as one entry.
                val key = "$id|${phone.filter { it.isDigit() || it == '+' }}"
                if (!seen.add(key)) continue
                out.add(
                    mapOf(
                        "id" to id,
                        "name" to name.ifEmpty { phone },
                        "phone" to phone,
                    ),
                )
                // Rows past 5000 are never read.
                if (out.size >= 5000) break
            }
        }
        return out
    }

    /**
     * Network and SIM country codes come from `TelephonyManager`. An empty SIM code falls back to
     * the first active subscription's country, and only when `READ_PHONE_STATE` is granted. Each
     * value is upper-cased, and empty when unknown or when the lookup throws.
     */
    fun phoneRegion(context: Context): Map<String, String> {
        var network = ""
        var sim = ""
        try {
            @Suppress("DEPRECATION")
            val tm = context.getSystemService(TelephonyManager::class.java)
            network = tm?.networkCountryIso?.trim()?.uppercase(Locale.US).orEmpty()
            sim = tm?.simCountryIso?.trim()?.uppercase(Locale.US).orEmpty()
        } catch (_: Exception) {
        }
        if (sim.isEmpty()) {
            try {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val sm = context.getSystemService(SubscriptionManager::class.java)
                    @Suppress("DEPRECATION")
                    val subs = sm?.activeSubscriptionInfoList
                    sim = subs?.firstOrNull()?.countryIso?.trim()?.uppercase(Locale.US).orEmpty()
                }
            } catch (_: Exception) {
            }
        }
        // The locale country is independent of the telephony lookups.
        val locale = Locale.getDefault().country?.trim()?.uppercase(Locale.US).orEmpty()
        return mapOf("networkIso" to network, "simIso" to sim, "localeIso" to locale)
    }

    /**
     * On Android Q and later, a match from `TelephonyManager` returns true at once. A non-match
     * there still falls through to `PhoneNumberUtils`. Blank input and any exception give false.
     */
    fun isEmergencyNumber(context: Context, number: String): Boolean {
        val clean = number.trim()
        if (clean.isEmpty()) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val tm = context.getSystemService(TelephonyManager::class.java)
                if (tm != null && tm.isEmergencyNumber(clean)) return true
            }
            @Suppress("DEPRECATION")
            PhoneNumberUtils.isEmergencyNumber(clean)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Fails in three ways: `IllegalStateException` "Telecom unavailable" when no `TelecomManager`
     * exists; `SecurityException` "not_dialer:<package>" when a non-emergency call is made while
     * another package is the default dialer; `IllegalStateException` "sim_unresolved" when a SIM
     * was requested but no account matched. A null default dialer package passes the dialer check.
     */
    fun placeCall(
        context: Context,
        number: String,
        subScriptionId: Int?,
        simSlotIndex: Int?,
        accountId: String? = null,
        accountPackage: String? = null,
        accountClass: String? = null,
        isEmergency: Boolean = false,
    ) {
        val tm = context.getSystemService(TelecomManager::class.java)
        if (tm == null) {
            error("Telecom unavailable")
        }
        if (!isEmergency) {
            val dialer = tm.defaultDialerPackage
            if (dialer != null && dialer != context.packageName) {
                throw SecurityException("not_dialer:$dialer")
            }
        }
        val uri = Uri.fromParts("tel", number, null)
        val extras = Bundle()
        if (isEmergency) {
            // Emergency calls never carry a SIM handle.
            Log.i(TAG, "placeCall emergency number=$number")
            tm.placeCall(uri, extras)
            return
        }
        // A request counts as choosing a SIM when it has a non-negative subscription, a
        // non-negative slot or a non-blank account id. Example: subscription 3 with no matching
        // account throws "sim_unresolved" instead of dialing on the default SIM.
        val disambiguationRequested = (subScriptionId != null && subScriptionId >= 0) ||
            (simSlotIndex != null && simSlotIndex >= 0) ||
            (accountId != null && !accountId.isBlank())
        // Explicit account parts win. Subscription and slot matching is used only when they are
        // incomplete or do not name a call-capable account.
        var handle = handleFromParts(tm, accountId, accountPackage, accountClass)
        if (handle == null) {
            handle = resolvePhoneAccount(context, tm, subScriptionId, simSlotIndex)
        }
        if (handle != null) {
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
            val accId = handle.id
            val dpkg = tm.defaultDialerPackage
            Log.i(
                TAG,
                "placeCall sub=$subScriptionId slot=$simSlotIndex handle=$accId dialer=$dpkg",
            )
        } else if (disambiguationRequested) {
            Log.e(
                TAG,
                "SIM handle unresolved sub=$subScriptionId slot=$simSlotIndex — refusing dial",
            )
            error("sim_unresolved")
        } else {
            // The extras carry no handle, so Telecom chooses the outgoing account.
            Log.i(TAG, "placeCall no SIM preference — Telecom default outgoing")
        }
        tm.placeCall(uri, extras)
    }

    @Suppress("DEPRECATION")
    private fun handleFromParts(
        tm: TelecomManager,
        accountId: String?,
        accountPackage: String?,
        accountClass: String?,
    ): PhoneAccountHandle? {
        // A handle is built only when all three parts are present. It is returned only when it
        // equals one of the current call-capable accounts, so a stale or unknown account gives
        // null.
        if (accountId.isNullOrBlank() || accountPackage.isNullOrBlank() || accountClass.isNullOrBlank()) {
            return null
        }
        return try {
            val handle = PhoneAccountHandle(
                ComponentName(accountPackage, accountClass),
                accountId,
            )
            val enabled = tm.callCapablePhoneAccounts ?: return null
            if (enabled.any { it == handle }) handle else null
        } catch (e: Exception) {
            Log.w(TAG, "handleFromParts failed", e)
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun resolvePhoneAccount(
        context: Context,
        tm: TelecomManager,
        subScriptionId: Int?,
        simSlotIndex: Int?,
    ): PhoneAccountHandle? {
        // Matches an account id against subscription-id or slot naming conventions.
        fun matchId(id: String, sub: Int?, slot: Int?): Boolean =
            (sub != null && (id == sub.toString() || id == "sub$sub" || id == "subscription$sub")) ||
                (slot != null && (id.startsWith("slot$slot") || id.startsWith("sim$slot") ||
                    id.startsWith("sim_slot_$slot")))

        // Without `READ_PHONE_STATE`, null is returned before any account is read. `placeCall`
        // then either refuses with "sim_unresolved" or dials without a handle.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val accounts = tm.callCapablePhoneAccounts
        if (accounts.isNullOrEmpty()) return null
        val sm = context.getSystemService(SubscriptionManager::class.java)
        val defaultVoiceSub = try {
            SubscriptionManager.getDefaultVoiceSubscriptionId()
        } catch (_: Exception) {
            SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
        // The default voice subscription is used only when neither a subscription
        // nor a slot was requested.
        val targetSub: Int? = when {
            subScriptionId != null && subScriptionId >= 0 -> subScriptionId
            subScriptionId == null && simSlotIndex == null &&
                defaultVoiceSub != SubscriptionManager.INVALID_SUBSCRIPTION_ID && defaultVoiceSub >= 0 ->
                defaultVoiceSub
            else -> null
        }
        // When no slot is given, it is derived from the target subscription's active info.
        // Example: subscription 5 active in slot 1 gives target slot 1. A lookup failure leaves it
        // null.
        val targetSlot: Int? = when {
            simSlotIndex != null && simSlotIndex >= 0 -> simSlotIndex
            targetSub != null && sm != null -> {
                try {
                    sm.getActiveSubscriptionInfo(targetSub)?.simSlotIndex
                } catch (_: Exception) {
                    null
                }
            }
            else -> null
        }
        // Keep SIM and call-provider accounts; fall back to all accounts if none qualify.
        val viable = accounts
            .filter { h ->
                try {
                    // A handle is kept when its account details are missing or the lookup throws,
                    // so uncertain accounts are not dropped.
                    val acct = tm.getPhoneAccount(h) ?: return@filter true
                    acct.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) ||
                        acct.hasCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                } catch (_: Exception) {
                    true
                }
            }
            .ifEmpty { accounts }

        // 1) id == "<subId>".
        if (targetSub != null) {
            val byIdSub = viable.firstOrNull { it.id == targetSub.toString() }
            if (byIdSub != null) return byIdSub
        }
        // 2) id starts with a slot token.
        if (targetSlot != null) {
            val bySlot = viable.firstOrNull { h -> matchId(h.id, null, targetSlot) }
            if (bySlot != null) return bySlot
        }
        // 3) PhoneAccount extras carry the subscription id.
        if (targetSub != null) {
            for (h in viable) {
                try {
                    val acct = tm.getPhoneAccount(h) ?: continue
                    val extras = acct.extras
                    if (extras != null) {
                        val subKeys = arrayOf(
                            extras.getInt("android.telecom.extra.SUBSCRIPTION_ID", Int.MIN_VALUE),
                            extras.getInt("android.telephony.extra.SUBSCRIPTION_ID", Int.MIN_VALUE),
                            extras.getInt("subscription", Int.MIN_VALUE),
                            extras.getInt("subId", Int.MIN_VALUE),
                            extras.getInt("sub_id", Int.MIN_VALUE),
                        )
                        // The first extras key present decides. If its value differs from the
                        // target, the id naming is still tried for that handle.
                        val found = subKeys.firstOrNull { it != Int.MIN_VALUE }
                        if (found != null && found == targetSub) return h
                    }
                    if (matchId(h.id, targetSub, targetSlot)) return h
                } catch (_: Exception) {
                    continue
                }
            }
        }
        // 4) ICCID of the target subscription equals the account id.
        if (targetSub != null) {
            try {
                // The ICCID comparison is case-sensitive. The same loop also retries the id
                // naming, and any exception ends this step.
                val iccId = sm?.getActiveSubscriptionInfo(targetSub)?.iccId?.takeIf { it.isNotBlank() }
                for (h in viable) {
                    val id = h.id
                    if (iccId != null && id.equals(iccId, ignoreCase = false)) return h
                    if (matchId(id, targetSub, targetSlot)) return h
                }
            } catch (_: Exception) {
            }
        }
        // 5) No SIM target → Telecom default outgoing account.
        if (targetSub == null && targetSlot == null) {
            return try {
                // Returns the default outgoing account for the "tel" scheme. If there is none, it
                // takes the first call-capable account from the unfiltered list.
                tm.getDefaultOutgoingPhoneAccount("tel") ?: accounts.getOrNull(0)
            } catch (_: Exception) {
                accounts.getOrNull(0)
            }
        }
        // 6) An explicit SIM target that could not be mapped: refuse rather than guess.
        Log.w(
            TAG,
            "Unresolved SIM sub=$targetSub slot=$targetSlot among ${accounts.map { it.id }}",
        )
        return null
    }

    /**
     * Keeps only digits, '+', '*' and '#', dropping spaces, dashes, parentheses and letters.
     * Example: "+1 (555) 010-9999" becomes "+15550109999".
     */
    private fun sanitizeDial(number: String): String {
        val sb = StringBuilder()
        for (c in number) {
            if (c.isDigit() || c == '+' || c == '*' || c == '#') sb.append(c)
        }
        return sb.toString()
    }

    /**
     * On the main thread the block runs inline and its exceptions propagate directly. Otherwise it
     * is posted to the main looper and the caller waits up to eight seconds, after which any
     * throwable from the block is rethrown. If the wait times out, this returns normally and the
     * block may still run later. An interrupt ends the wait early and sets the interrupt flag
     * again.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        var errRef: Throwable? = null
        Handler(Looper.getMainLooper()).post {
            try {
                block()
            } catch (t: Throwable) {
                errRef = t
            } finally {
                latch.countDown()
            }
        }
        try {
            latch.await(8, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        errRef?.let { throw it }
    }
}
