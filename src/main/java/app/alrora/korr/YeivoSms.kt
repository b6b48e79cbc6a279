package app.alrora.korr

import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The SMS channel: conversations and messages (SMS rows beside YeivoMms's MMS rows), sending,
 * deleting, marking read and the SMS route. It is also the stream handler of the SMS event
 * channel, which carries the inbox and route notices.
 */
object YeivoSms : EventChannel.StreamHandler {
    private const val TAG = "YeivoSms"

    private const val PREFS = "yeivo_sms"
    private const val K_ROUTE = "sms_route"
    private const val K_ROUTE_ADDRESS = "sms_route_address"
    private const val K_ROUTE_BODY = "sms_route_body"

    /**
     * This lock is taken only by consumeSmsRoute, like YeivoTelephony's routeLock.
     */
    private val routeLock = Any()

    @Volatile
    private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun handle(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isDefaultSmsApp" -> result.success(isDefaultSmsApp(context))
            "listConversations" -> {
                try {
                    result.success(listConversations(context))
                } catch (e: Exception) {
                    result.error("sms", e.message, null)
                }
            }
            "listMessages" -> {
                // A positive threadId lists that thread; otherwise the address decides.
                val threadId = (call.argument<Any>("threadId") as? Number)?.toLong() ?: 0L
                val address = call.argument<String>("address").orEmpty()
                try {
                    result.success(
                        if (threadId > 0L) listThreadMessages(context, threadId, address)
                        else listAddressMessages(context, address)
                    )
                } catch (e: Exception) {
                    result.error("sms", e.message, null)
                }
            }
            "sendSms" -> {
                val to = call.argument<String>("to").orEmpty()
                val body = call.argument<String>("body").orEmpty()
                val sub = (call.argument<Any>("subscriptionId") as? Number)?.toInt()
                try {
                    result.success(sendSms(context, to, body, sub))
                } catch (e: Exception) {
                    result.error("send", e.message, null)
                }
            }
            "sendMms" -> {
                val to = call.argument<String>("to").orEmpty()
                val body = call.argument<String>("body").orEmpty()
                val image = call.argument<String>("imageUri")
                val sub = (call.argument<Any>("subscriptionId") as? Number)?.toInt()
                try {
                    // YeivoMms.send returns quietly on these two mistakes, so they are answered here.
                    val sent = YeivoMms.INSTANCE.splitRecipients(to).isNotEmpty() &&
                        !(image.isNullOrBlank() && body.isBlank())
                    if (sent) YeivoMms.INSTANCE.send(context, to, body, image, sub)
                    result.success(sent)
                } catch (e: Exception) {
                    result.error("mms", e.message, null)
                }
            }
            "deleteMessage" -> {
                val id = call.argument<Any>("id")?.toString().orEmpty()
                result.success(deleteMessage(context, id))
            }
            "deleteThread" -> {
                val threadId = (call.argument<Any>("threadId") as? Number)?.toLong() ?: 0L
                result.success(deleteThread(context, threadId))
            }
            "markThreadRead" -> {
                val threadId = (call.argument<Any>("threadId") as? Number)?.toLong() ?: 0L
                result.success(markThreadRead(context, threadId))
            }
            "consumeSmsRoute" -> result.success(consumeSmsRoute(context))
            else -> result.notImplemented()
        }
    }

    fun isDefaultSmsApp(context: Context): Boolean {
        // The package reported by Telephony decides. RoleManager is consulted only when that
        // package is null or the lookup threw.
        val pkg = try {
            Telephony.Sms.getDefaultSmsPackage(context)
        } catch (_: Exception) {
            null
        }
        if (pkg != null) return pkg == context.packageName
        return try {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * "blocked" for numbers on YeivoSpamStore's block list, "spam" for unknown numbers that look
     * like spam or telemarketing, and "personal" for everything else. Only the address decides.
     */
    fun classifyLane(context: Context, address: String, snippet: String): String = when {
        YeivoSpamStore.isBlocked(context, address) -> "blocked"
        YeivoSpamStore.isKnown(context, address) -> "personal"
        YeivoSpamStore.looksLikeSpam(address) ||
            YeivoSpamStore.looksLikeTelemarketing(address, YeivoSpamStore.region(context)) -> "spam"
        else -> "personal"
    }

    /**
     * Sends the body to each recipient (split like YeivoMms.send) and, as the default SMS app,
     * stores each as a sent row, or a failed one when SmsManager refused it. A blank body or no
     * recipient sends nothing. Returns whether any message was handed to SmsManager.
     */
    fun sendSms(context: Context, recipients: String, body: String, subscriptionId: Int?): Boolean {
        val to = YeivoMms.INSTANCE.splitRecipients(recipients)
        if (to.isEmpty() || body.isBlank()) return false
        val sm = YeivoMms.INSTANCE.smsManager(context, subscriptionId)
        val store = isDefaultSmsApp(context)
        var handed = 0
        for (address in to) {
            val type = try {
                val parts = sm.divideMessage(body)
                if (parts.size > 1) {
                    sm.sendMultipartTextMessage(address, null, parts, null, null)
                } else {
                    sm.sendTextMessage(address, null, body, null, null)
                }
                handed++
                Telephony.Sms.MESSAGE_TYPE_SENT
            } catch (e: Exception) {
                Log.w(TAG, "send failed to=$address", e)
                Telephony.Sms.MESSAGE_TYPE_FAILED
            }
            if (store) {
                try {
                    insertRow(context, address, body, System.currentTimeMillis(), type, true)
                } catch (e: Exception) {
                    Log.w(TAG, "store sent failed", e)
                }
            }
        }
        notifyInboxChanged()
        return handed > 0
    }

    /** Stores an unread inbox row. */
    fun persistIncoming(context: Context, address: String, body: String, timeMs: Long) {
        try {
            insertRow(context, address, body, timeMs, Telephony.Sms.MESSAGE_TYPE_INBOX, false)
        } catch (e: Exception) {
            Log.w(TAG, "persistIncoming failed", e)
        }
    }

    private fun insertRow(context: Context, address: String, body: String, timeMs: Long, type: Int, read: Boolean) {
        val values = ContentValues()
        values.put(Telephony.Sms.ADDRESS, address)
        values.put(Telephony.Sms.BODY, body)
        // SMS dates are in milliseconds, unlike the MMS seconds.
        values.put(Telephony.Sms.DATE, timeMs)
        values.put(Telephony.Sms.TYPE, type)
        values.put(Telephony.Sms.READ, if (read) 1 else 0)
        values.put(Telephony.Sms.SEEN, if (read) 1 else 0)
        val threadId = try {
            Telephony.Threads.getOrCreateThreadId(context, address)
        } catch (e: Exception) {
            0L
        }
        if (threadId > 0L) values.put(Telephony.Sms.THREAD_ID, threadId)
        context.contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
    }

    /**
     * One entry per thread in YeivoMms.mergeConversations' shape, newest first. SMS rows come
     * first, then the MMS rows are merged in.
     */
    fun listConversations(context: Context): List<Map<String, Any>> {
        val byThread = LinkedHashMap<Long, Map<String, Any>>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ,
            ),
            null, null, Telephony.Sms.DATE + " DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                val address = c.getString(1).orEmpty()
                var threadId = c.getLong(0)
                // Rows without a thread get a negative key from the address, as in YeivoMms.
                if (threadId <= 0L) {
                    val hash = YeivoMms.INSTANCE.normalizeDigits(address).ifEmpty { address }.hashCode().toLong()
                    threadId = if (hash == 0L) -2L else -Math.abs(hash)
                }
                val unread = c.getInt(5) == 0 && c.getInt(4) == Telephony.Sms.MESSAGE_TYPE_INBOX
                // Rows come newest first, so the first row of a thread gives its snippet.
                val entry = byThread[threadId] as LinkedHashMap<String, Any>?
                if (entry == null) {
                    val body = c.getString(2).orEmpty()
                    byThread[threadId] = linkedMapOf(
                        "address" to address,
                        "normalized" to YeivoMms.INSTANCE.normalizeDigits(address.split(",").first().trim()),
                        "snippet" to body,
                        "dateMs" to c.getLong(3),
                        "unread" to if (unread) 1 else 0,
                        "threadId" to if (threadId > 0L) threadId else 0L,
                        "lane" to classifyLane(context, address, body),
                    )
                } else if (unread) {
                    entry["unread"] = (entry["unread"] as Int) + 1
                }
            }
        }
        YeivoMms.INSTANCE.mergeConversations(context, byThread)
        return byThread.values.sortedByDescending { (it["dateMs"] as? Number)?.toLong() ?: 0L }
    }

    /** The thread's SMS and MMS rows, oldest first. */
    fun listThreadMessages(context: Context, threadId: Long, address: String): List<Map<String, Any>> {
        val rows = smsRows(context, Telephony.Sms.THREAD_ID + " = ?", arrayOf(threadId.toString())) { true }
        rows.addAll(YeivoMms.INSTANCE.listMessagesForThread(context, threadId, address))
        return rows.sortedBy { it["dateMs"] as Long }
    }

    /**
     * The SMS rows whose address matches (the last 10 digits, as YeivoMms matches, or the same
     * text for addresses without digits) and YeivoMms's rows for the address, oldest first.
     */
    fun listAddressMessages(context: Context, address: String): List<Map<String, Any>> {
        val wanted = address.trim()
        if (wanted.isEmpty()) return emptyList()
        val digits = YeivoMms.INSTANCE.normalizeDigits(wanted).takeLast(10)
        val rows = smsRows(context, null, null) { raw ->
            val rawDigits = YeivoMms.INSTANCE.normalizeDigits(raw)
            if (digits.isEmpty() || rawDigits.isEmpty()) {
                raw.trim().equals(wanted, ignoreCase = true)
            } else {
                rawDigits.endsWith(digits) || digits.endsWith(rawDigits.takeLast(10))
            }
        }
        rows.addAll(YeivoMms.INSTANCE.listMessagesForAddress(context, wanted))
        return rows.sortedBy { it["dateMs"] as Long }
    }

    /**
     * SMS rows in mmsRowMap's shape: the id is the row id as text, kind is "sms" and there are no
     * attachments.
     */
    private fun smsRows(
        context: Context,
        selection: String?,
        args: Array<String>?,
        matches: (String) -> Boolean,
    ): MutableList<Map<String, Any>> {
        val rows = ArrayList<Map<String, Any>>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ,
            ),
            selection, args, Telephony.Sms.DATE + " ASC"
        )?.use { c ->
            while (c.moveToNext()) {
                val address = c.getString(1).orEmpty()
                if (!matches(address)) continue
                val type = c.getInt(4)
                rows.add(
                    mapOf(
                        "id" to c.getLong(0).toString(),
                        "address" to address,
                        "body" to c.getString(2).orEmpty(),
                        "dateMs" to c.getLong(3),
                        "read" to (c.getInt(5) == 1),
                        "outgoing" to (type == Telephony.Sms.MESSAGE_TYPE_SENT ||
                            type == Telephony.Sms.MESSAGE_TYPE_OUTBOX ||
                            type == Telephony.Sms.MESSAGE_TYPE_QUEUED ||
                            type == Telephony.Sms.MESSAGE_TYPE_FAILED),
                        "status" to when (type) {
                            Telephony.Sms.MESSAGE_TYPE_SENT -> "sent"
                            Telephony.Sms.MESSAGE_TYPE_OUTBOX, Telephony.Sms.MESSAGE_TYPE_QUEUED -> "sending"
                            Telephony.Sms.MESSAGE_TYPE_FAILED -> "failed"
                            else -> "none"
                        },
                        "lane" to "personal",
                        "kind" to "sms",
                        "attachments" to emptyList<Map<String, Any>>(),
                    )
                )
            }
        }
        return rows
    }

    /** "mms:42" deletes that MMS row; any other id is an SMS row id. */
    fun deleteMessage(context: Context, id: String): Boolean {
        if (id.startsWith("mms:")) {
            return YeivoMms.INSTANCE.deleteMessage(context, id.removePrefix("mms:").toLongOrNull() ?: 0L)
        }
        val smsId = id.toLongOrNull() ?: return false
        if (smsId <= 0L) return false
        return try {
            context.contentResolver.delete(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, smsId), null, null) > 0
        } catch (e: Exception) {
            Log.w(TAG, "delete SMS failed", e)
            false
        }
    }

    /** Deletes the thread's SMS and MMS rows and returns how many went. */
    fun deleteThread(context: Context, threadId: Long): Int {
        if (threadId <= 0L) return 0
        val sms = try {
            context.contentResolver.delete(
                Telephony.Sms.CONTENT_URI, Telephony.Sms.THREAD_ID + " = ?", arrayOf(threadId.toString())
            )
        } catch (e: Exception) {
            Log.w(TAG, "delete SMS thread failed", e)
            0
        }
        return sms + YeivoMms.INSTANCE.deleteThread(context, threadId)
    }

    /** Marks the thread's unread SMS and MMS rows read and seen; returns how many changed. */
    fun markThreadRead(context: Context, threadId: Long): Int {
        if (threadId <= 0L) return 0
        val values = ContentValues()
        values.put(Telephony.Sms.READ, 1)
        values.put(Telephony.Sms.SEEN, 1)
        val sms = try {
            context.contentResolver.update(
                Telephony.Sms.CONTENT_URI, values,
                Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.READ + " = 0",
                arrayOf(threadId.toString())
            )
        } catch (e: Exception) {
            0
        }
        return sms + YeivoMms.INSTANCE.markThreadRead(context, threadId)
    }

    /** Address and body may be empty strings; the route is stashed either way. */
    fun stashSmsRoute(context: Context, address: String, body: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_ROUTE, true)
            .putString(K_ROUTE_ADDRESS, address)
            .putString(K_ROUTE_BODY, body)
            .apply()
    }

    fun notifySmsRouteReady(context: Context) {
        // Reads the stored route without clearing it; consumeSmsRoute is the only place that
        // removes it.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(K_ROUTE, false)) return
        post(
            mapOf(
                "type" to "route",
                "address" to prefs.getString(K_ROUTE_ADDRESS, "").orEmpty(),
                "body" to prefs.getString(K_ROUTE_BODY, "").orEmpty(),
            )
        )
    }

    /**
     * Hands the stashed route out once: null when none is stashed. commit() finishes the removal
     * before returning.
     */
    fun consumeSmsRoute(context: Context): Map<String, Any>? {
        synchronized(routeLock) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean(K_ROUTE, false)) return null
            val route = mapOf(
                "address" to prefs.getString(K_ROUTE_ADDRESS, "").orEmpty(),
                "body" to prefs.getString(K_ROUTE_BODY, "").orEmpty(),
            )
            prefs.edit().remove(K_ROUTE).remove(K_ROUTE_ADDRESS).remove(K_ROUTE_BODY).commit()
            return route
        }
    }

    /** Tells the Dart side that conversations or messages changed. */
    fun notifyInboxChanged() {
        post(mapOf("type" to "inbox"))
    }

    // Notices go out on the main looper; with no listener they are dropped, since the Dart side
    // reads the lists and consumes the route when it starts.
    private fun post(event: Map<String, Any>) {
        Handler(Looper.getMainLooper()).post {
            sink?.success(event)
        }
    }
}
