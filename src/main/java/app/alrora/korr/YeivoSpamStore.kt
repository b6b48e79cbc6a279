/*
 * Keeps a block list, a known-number list, a screened-call counter, a region code and a
 * silence-unknown flag in one private SharedPreferences file, and also classifies caller IDs with
 * checks that read no storage. Each check first reduces the number to digits with an optional
 * leading '+'. Lookups in the two lists go through matches, which accepts exact equality or a
 * suffix overlap of at least eight characters. The sync methods replace a whole list at once.
 */
package app.alrora.korr

import android.content.Context

/**
 * On-device block list and call screening heuristics.
 */
object YeivoSpamStore {
    private const val PREFS = "yeivo_call_spam"
    private const val K_BLOCKED = "blocked_phones"
    private const val K_KNOWN = "known_phones"
    private const val K_SCREENED = "screened_count"
    private const val K_REGION = "region"
    private const val K_SILENCE = "silence_unknown"

    // Keeps digits and a single leading '+'.
    private fun normalize(raw: String): String = buildString {
        val cleaned = raw.trim()
        for (c in cleaned) {
            when {
                // isEmpty() tests the builder, so '+' survives only before any digit: "+1 (555)
                // 123-4567" becomes "+15551234567" and "1+2" becomes "12".
                c == '+' && isEmpty() -> append(c)
                c.isDigit() -> append(c)
            }
        }
    }

    fun isBlocked(context: Context, incomingNumber: String): Boolean {
        val incoming = normalize(incomingNumber)
        if (incoming.isEmpty()) return false
        val blocked = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(K_BLOCKED, emptySet())
            .orEmpty()
        // Stored entries were normalized by syncBlocked, so both sides of matches share one form.
        return blocked.any { matches(incoming, it) }
    }

    fun isKnown(context: Context, incomingNumber: String): Boolean {
        val incoming = normalize(incomingNumber)
        if (incoming.isEmpty()) return false
        val known = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(K_KNOWN, emptySet())
            .orEmpty()
        return known.any { matches(incoming, it) }
    }

    /** Blank or digitless caller ID. */
    fun isPrivateOrWithheld(incomingNumber: String): Boolean {
        val digits = normalize(incomingNumber).trimStart('+')
        return digits.isEmpty()
    }

    fun looksLikeSpam(incomingNumber: String): Boolean {
        val digits = normalize(incomingNumber).trimStart('+')
        if (digits.isEmpty() || digits.length < 6) return false
        return when {
            // At most two distinct digits over eight or more, e.g. "55005500".
            digits.toSet().size <= 2 && digits.length >= 8 -> true
            // The last seven digits each rise by one, e.g. ...3456789; there is no wrap, so 8,9,0
            // fails.
            digits.length >= 10 &&
                digits.takeLast(7).zipWithNext().all { (a, b) -> a.digitToInt() + 1 == b.digitToInt() } -> true
            digits.length >= 10 &&
                digits.takeLast(7).zipWithNext().all { (a, b) -> a.digitToInt() - 1 == b.digitToInt() } -> true
            else -> false
        }
    }

    /**
     * Prefix checks: 140/141 (also after +91) in any region, 900 premium numbers for US/CA.
     */
    fun looksLikeTelemarketing(incomingNumber: String, region: String = "US"): Boolean {
        val digits = normalize(incomingNumber).trimStart('+')
        if (digits.length < 6) return false
        val national = when {
            // "+911401234567" gives 12 digits and national "1401234567", caught by the check
            // below; "+19005551234" gives national "9005551234".
            digits.startsWith("91") && digits.length > 10 -> digits.removePrefix("91")
            digits.startsWith("1") && digits.length == 11 -> digits.removePrefix("1")
            else -> digits
        }
        if (national.startsWith("140") || national.startsWith("141")) return true
        if (digits.startsWith("91140") || digits.startsWith("91141")) return true
        if (region == "US" || region == "CA") {
            if (national.length == 10 && national.startsWith("900")) return true
        }
        return false
    }

    fun recordScreened(context: Context, number: String) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.edit().putInt(K_SCREENED, p.getInt(K_SCREENED, 0) + 1).apply()
    }

    fun screenedCount(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(K_SCREENED, 0)

    /**
     * Falls back to "US" when the stored value is not exactly two characters after trimming.
     */
    fun region(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_REGION, "US")
            ?.trim()
            ?.uppercase()
            ?.takeIf { it.length == 2 }
            ?: "US"

    fun setRegion(context: Context, iso: String) {
        val code = iso.trim().uppercase()
        // " ca " stores "CA"; "USA" is ignored and keeps the previous value.
        if (code.length != 2) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_REGION, code).apply()
    }

    fun silenceUnknown(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_SILENCE, false)

    fun setSilenceUnknown(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_SILENCE, enabled).apply()
    }

    fun syncBlocked(context: Context, normalizedNumbers: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(K_BLOCKED, normalizedNumbers.map { normalize(it) }.filter { it.isNotEmpty() }.toSet())
            .apply()
    }

    fun syncKnown(context: Context, normalizedNumbers: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(K_KNOWN, normalizedNumbers.map { normalize(it) }.filter { it.isNotEmpty() }.toSet())
            .apply()
    }

    private fun matches(incoming: String, stored: String): Boolean {
        if (incoming.isEmpty() || stored.isEmpty()) return false
        if (incoming == stored) return true
        // The '+' counts toward length: "+15551234567" matches "5551234567", but seven-digit
        // numbers match only when equal.
        if (incoming.length >= 8 && stored.length >= 8 && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
            return true
        }
        return false
    }
}
