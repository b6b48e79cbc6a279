/*
 * Answers each screened call using only the digits and '+' of the caller's handle. The spam store
 * decides whether the number is blocked, and blocked calls are disallowed, rejected and kept out
 * of notifications. Other calls go through, but from API 29 they are silenced when the store's
 * silence-unknown setting is on and the caller is private, not a contact, or looks like
 * telemarketing or spam. Only blocked calls whose response was sent without an exception are
 * recorded as screened.
 */
package app.alrora.korr;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.Log;

import unnamed.CallResponseCompat;
import unnamed.CallScreeningCompanion;
import unnamed.StringUtils;

/**
 * Call-screening gate. Blocked numbers are rejected without a notification.
 * With "silence unknown" on, private, unknown, telemarketing-like or
 * spam-like callers are silenced but still allowed. The call log is never
 * skipped.
 */
public final class YeivoCallScreeningService extends CallScreeningService {

   private static final String TAG = "YeivoScreen";
   public static final CallScreeningCompanion Companion = new CallScreeningCompanion();

   @Override
   public void onScreenCall(Call.Details details) {
      // Extract the caller's bare number (digits and '+'). The handle may be
      // null on private/anonymous calls.
      Uri uri = details.getHandle();
      String raw = uri != null ? uri.getSchemeSpecificPart() : null;
      raw = raw != null ? StringUtils.trim(raw).toString() : null;
      raw = raw != null ? raw : "";
      // Keeps only digits and '+', so "+1 (555) 010-2000" becomes "+15550102000"; a null handle
      // gives an empty string, which is then passed to every store check.
      StringBuilder digits = new StringBuilder();
      for (int i = 0; i < raw.length(); i++) {
         char c = raw.charAt(i);
         if (Character.isDigit(c) || c == '+') {
            digits.append(c);
         }
      }
      String phone = digits.toString();
      Context ctx = this.getApplicationContext();
      YeivoSpamStore spam = YeivoSpamStore.INSTANCE;
      boolean isBlocked = spam.isBlocked(ctx, phone);
      boolean looksLikeSpam = spam.looksLikeSpam(phone);
      boolean looksLikeTelemarketing = spam.looksLikeTelemarketing(phone, spam.region(ctx));
      boolean isPrivate = spam.isPrivateOrWithheld(phone);
      boolean isContact = spam.isKnown(ctx, phone);
      boolean silentUnknown = spam.silenceUnknown(ctx);
      // Blocking takes precedence: a blocked caller is never also marked silenced.
      boolean silenceNow = !isBlocked && silentUnknown
         && (isPrivate || !isContact || looksLikeTelemarketing || looksLikeSpam);

      CallScreeningService.CallResponse.Builder builder = (new CallScreeningService.CallResponse.Builder())
         .setDisallowCall(isBlocked)
         .setRejectCall(isBlocked)
         .setSkipCallLog(false)
         .setSkipNotification(isBlocked);
      // The silence flag is only applied from API 29, so on older devices unblocked calls ring
      // normally.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         CallResponseCompat.setSilenceCall(builder, silenceNow);
      }

      try {
         this.respondToCall(details, builder.build());
         if (isBlocked) {
            Log.i(TAG, "Rejected blocked (" + phone + ")");
            // Reached only if respondToCall did not throw; after a failure the number is logged as
            // a warning and not recorded.
            spam.recordScreened(ctx, phone);
         } else if (silenceNow) {
            Log.i(
               TAG,
               "Silenced unknown/private/tm=" + looksLikeTelemarketing + "/spamDigits=" + looksLikeSpam + " (" + phone + ")"
            );
         }
      } catch (Exception e) {
         Log.w(TAG, "respondToCall failed", e);
      }
   }
}
