/*
 * Bridges the app and the platform call log. stash and drain keep a JSON array of row maps in
 * private shared preferences, and both run under one lock, so each queued row is handed back once.
 * readSystemCallLog turns system call-log rows into maps with id, number, name, direction,
 * durationSec and atMs keys, and uses directionFor to drop unknown call types. writeSystemCallLog
 * maps the same direction strings back to call types. Both call-log methods check their permission
 * first and log errors rather than throw them.
 */
package app.alrora.korr

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queue of call-log rows kept in shared preferences until they are drained.
 */
object YeivoCallLogBridge {
  private const val PREFS = "yeivo_call_log_bridge"
  private const val K_PENDING = "pending"
  private const val TAG = "YeivoCallLog"
  /**
   * Guards the read-modify-write of the pending array within this process. stash and drain both
   * hold it, so a row cannot be appended between drain's read and its removal and then be lost.
   */
  private val lock = Any()

  fun stash(context: Context, row: Map<String, Any?>) {
    synchronized(lock) {
      try {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(K_PENDING, "[]")
        // A missing key yields "[]". If the stored text is not a valid array, the exception goes
        // to the log, this row is dropped, and the stored queue stays as it was.
        val arr = JSONArray(raw)
        val o = JSONObject()
        for ((k, v) in row) {
          // Null values are stored as JSONObject.NULL so the key survives serialization; drain
          // turns them back into null.
          o.put(k, v ?: JSONObject.NULL)
        }
        arr.put(o)
        // Keep only the newest 80 rows.
        while (arr.length() > 80) arr.remove(0)
        // The array grows at the end, so index 0 is always the oldest row: with 81 rows, one
        // removal leaves the newest 80. commit finishes the write before the lock is released.
        prefs.edit().putString(K_PENDING, arr.toString()).commit()
      } catch (e: Exception) {
        Log.w(TAG, "stash failed", e)
      }
    }
  }

  /** Clears the queue and returns its entries. */
  fun drain(context: Context): List<Map<String, Any?>> {
    synchronized(lock) {
      return try {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(K_PENDING, "[]") ?: "[]"
        // The key is removed before parsing. A stored value that fails to parse is discarded, the
        // call returns an empty list, and the next drain does not fail on it again.
        prefs.edit().remove(K_PENDING).commit()
        val arr = JSONArray(raw)
        buildList {
          for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val m = mutableMapOf<String, Any?>()
            for (k in o.keys()) {
              val v = o.opt(k)
              // Reverses stash's null encoding: an entry stored as {"name":null} comes back with
              // name mapped to null.
              m[k] = if (v == JSONObject.NULL) null else v
            }
            add(m)
          }
        }
      } catch (e: Exception) {
        Log.w(TAG, "drain failed", e)
        emptyList()
      }
    }
  }

  /**
   * Reads the phone's system call log, newest first, and returns up to [limit]
   * normalized rows.
   */
  fun readSystemCallLog(context: Context, limit: Int = 120): List<Map<String, Any?>> {
    // Without READ_CALL_LOG the result is an empty list, the same as a log with no usable rows.
    val hasPerm =
      ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
        PackageManager.PERMISSION_GRANTED
    if (!hasPerm) {
      Log.w(TAG, "READ_CALL_LOG denied")
      return emptyList()
    }
    val out = mutableListOf<Map<String, Any?>>()
    return try {
      // query may return null, in which case the elvis below returns the empty list. Rows arrive
      // sorted newest first by DATE.
      context.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(
          CallLog.Calls._ID,
          CallLog.Calls.NUMBER,
          CallLog.Calls.CACHED_NAME,
          CallLog.Calls.TYPE,
          CallLog.Calls.DATE,
          CallLog.Calls.DURATION,
        ),
        null,
        null,
        "${CallLog.Calls.DATE} DESC",
      )?.use { c ->
        val cIdId = c.getColumnIndex(CallLog.Calls._ID)
        val cNum = c.getColumnIndex(CallLog.Calls.NUMBER)
        val cName = c.getColumnIndex(CallLog.Calls.CACHED_NAME)
        val cType = c.getColumnIndex(CallLog.Calls.TYPE)
        val cDate = c.getColumnIndex(CallLog.Calls.DATE)
        val cDur = c.getColumnIndex(CallLog.Calls.DURATION)
        var n = 0
        // n counts only rows that pass directionFor. With limit 120, the loop keeps reading past
        // skipped types until 120 rows are added or the cursor ends.
        while (c.moveToNext() && n < limit) {
          // A missing type column falls back to 0, which directionFor maps to null, so such rows
          // are skipped.
          val type = if (cType >= 0) c.getInt(cType) else 0
          val direction = directionFor(type) ?: continue
          val number = if (cNum >= 0) (c.getString(cNum) ?: "").trim() else ""
          val at = if (cDate >= 0) c.getLong(cDate) else 0L
          val dur = if (cDur >= 0) c.getLong(cDur) else 0L
          val cached = if (cName >= 0) (c.getString(cName) ?: "") else ""
          // The fixed label is used only when both the cached name and the number are blank. A row
          // with a number but no cached name keeps an empty name.
          val resolved = if (cached.isBlank() && number.isBlank()) "Private number" else cached
          // id = _ID when available, otherwise date plus number.
          val idSuffix = if (cIdId >= 0) c.getLong(cIdId).toString() else "${at}_${if (number.isNotBlank()) number else "private"}"
          // For example, _ID 42 gives id sys_42. Without that column, atMs 1000 and a blank number
          // give sys_1000_private.
          out.add(
            mapOf(
              "id" to "sys_$idSuffix",
              "number" to number,
              "name" to resolved,
              "direction" to direction,
              "durationSec" to dur.toInt(),
              "atMs" to at,
            ),
          )
          n++
        }
        out
      } ?: out
    } catch (e: Exception) {
      Log.w(TAG, "readSystemCallLog failed", e)
      // Rows added before the failure are still returned.
      out
    }
  }

  /**
   * Returns null for types outside these six, and readSystemCallLog skips those rows.
   * Answered-externally calls are reported as incoming.
   */
  private fun directionFor(type: Int): String? =
    when (type) {
      CallLog.Calls.INCOMING_TYPE -> "incoming"
      CallLog.Calls.OUTGOING_TYPE -> "outgoing"
      CallLog.Calls.MISSED_TYPE -> "missed"
      CallLog.Calls.REJECTED_TYPE -> "rejected"
      CallLog.Calls.BLOCKED_TYPE -> "blocked"
      CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "incoming"
      else -> null
    }

  /** Best-effort write into the native system call log. */
  fun writeSystemCallLog(
    context: Context,
    number: String,
    direction: String,
    durationSec: Int,
    atMs: Long,
  ) {
    val has =
      ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) ==
        PackageManager.PERMISSION_GRANTED
    // Returns silently without WRITE_CALL_LOG, unlike the read path, which logs.
    if (!has) return
    try {
      // Any direction string not listed, including an empty one, is written as a missed call.
      val type =
        when (direction) {
          "missed" -> CallLog.Calls.MISSED_TYPE
          "rejected" -> CallLog.Calls.REJECTED_TYPE
          "blocked" -> CallLog.Calls.BLOCKED_TYPE
          "outgoing" -> CallLog.Calls.OUTGOING_TYPE
          "incoming" -> CallLog.Calls.INCOMING_TYPE
          else -> CallLog.Calls.MISSED_TYPE
        }
      val v =
        ContentValues().apply {
          put(CallLog.Calls.NUMBER, number)
          put(CallLog.Calls.TYPE, type)
          put(CallLog.Calls.DATE, atMs)
          // Negative durations are clamped to 0; any other value is stored as given.
          put(CallLog.Calls.DURATION, if (durationSec < 0) 0 else durationSec)
          put(CallLog.Calls.NEW, 1)
        }
      context.contentResolver.insert(CallLog.Calls.CONTENT_URI, v)
    } catch (e: Exception) {
      Log.w(TAG, "writeSystemCallLog failed", e)
    }
  }
}
