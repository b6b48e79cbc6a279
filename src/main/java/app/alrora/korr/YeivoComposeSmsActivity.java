/*
 * Passes compose-SMS intents on to MainActivity: it works out a recipient and a body, starts
 * MainActivity with them as extras, and finishes at once. The recipient comes from the URI's
 * scheme-specific part, then from its last path segment, then from an "address" extra. The body
 * comes from the URI's "body" query, then EXTRA_TEXT, then "sms_body", and the first non-empty
 * value wins. MainActivity.routeLaunchIntent reads the three extras named by the constants here.
 */
package app.alrora.korr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import unnamed.ComposeSmsCompanion;
import unnamed.StringUtils;

/**
 * Compose-SMS entry point. Reads the recipient and any prefilled body from
 * the intent and hands them to {@link MainActivity}; it sends nothing itself.
 */
public final class YeivoComposeSmsActivity extends Activity {

   public static final String EXTRA_OPEN_MESSAGES = "yeivo_open_messages";
   public static final String EXTRA_SMS_ADDRESS = "yeivo_sms_address";
   public static final String EXTRA_SMS_BODY = "yeivo_sms_body";
   public static final ComposeSmsCompanion Companion = new ComposeSmsCompanion();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent source = this.getIntent();

      // A null intent or an intent without a URI leaves the address null here, so it falls through
      // to the extra.
      Uri intentUri = source != null ? source.getData() : null;
      String address = null;
      if (intentUri != null) {
         String spec = intentUri.getSchemeSpecificPart();
         spec = spec != null ? StringUtils.trim(StringUtils.cleanUriPart(spec)).toString() : null;
         if (spec == null) spec = "";
         if (spec.length() > 0) {
            address = StringUtils.removePrefix(spec, "//");
         } else {
            String path = intentUri.getPath();
            path = path != null ? StringUtils.trim(path).toString() : null;
            path = path != null ? StringUtils.substringAfterLast(path, '/') : null;
            path = path != null ? StringUtils.cleanUriPart(path) : null;
            address = path != null ? path : null;
         }
      }
      if (address == null || address.length() == 0) {
         Intent intent = this.getIntent();
         String rawAddr = intent != null ? intent.getStringExtra("address") : null;
         address = rawAddr != null ? StringUtils.trim(rawAddr).toString() : null;
         if (address == null) address = "";
      }

      String body = intentUri != null ? (intentUri.isOpaque() ? Uri.parse("sms://" + intentUri.getEncodedSchemeSpecificPart()) : intentUri).getQueryParameter("body") : null;
      body = body != null ? StringUtils.trim(body).toString() : null;
      if (body == null) body = "";
      if (body.length() == 0) {
         Intent intent = this.getIntent();
         String textExtra = intent != null ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
         textExtra = textExtra != null ? StringUtils.trim(textExtra).toString() : null;
         if (textExtra == null) textExtra = "";
         body = textExtra;
      }
      if (body.length() == 0) {
         Intent intent = this.getIntent();
         String smsBody = intent != null ? intent.getStringExtra("sms_body") : null;
         smsBody = smsBody != null ? StringUtils.trim(smsBody).toString() : null;
         if (smsBody == null) smsBody = "";
         body = smsBody;
      }

      // Hand off to the main activity, which opens the conversation thread.
      Intent launch = new Intent(this, MainActivity.class);
      // With CLEAR_TOP and SINGLE_TOP, a running MainActivity at the top receives this intent in
      // onNewIntent instead of a new instance being created.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
         | Intent.FLAG_ACTIVITY_CLEAR_TOP
         | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      launch.putExtra(EXTRA_OPEN_MESSAGES, true);
      // Empty values are left out, and MainActivity reads a missing extra as an empty string.
      if (address.length() > 0) launch.putExtra(EXTRA_SMS_ADDRESS, address);
      if (body.length() > 0) launch.putExtra(EXTRA_SMS_BODY, body);
      startActivity(launch);
      // Finishing at once keeps this activity out of the back stack.
      finish();
   }
}
