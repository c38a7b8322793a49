package credentials;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.fragment.app.E_2;

import api.Logger;

import com.google.android.gms.auth.api.credentials.HintRequest;

/**
 * Stand-in (stubs/) for the sign-in service's phone-number hint picker. The real picker is another
 * app; this one only builds the intent that would start it. Here nothing answers it: a test plays
 * the picker, returning a Credential or not OK.
 */
public final class CredentialPicker {
    public static final String ACTION = "com.google.android.gms.auth.api.credentials.PICKER";
    public final Activity activity;

    public CredentialPicker(Activity activity, Logger logger, CredentialOptions options, E_2 mapper) {
        this.activity = activity;
    }

    public PendingIntent buildIntent(HintRequest request) {
        Intent intent = new Intent(ACTION).putExtra("phoneNumberIdentifierSupported", request.phoneNumberIdentifierSupported);
        return PendingIntent.getActivity(activity, 2000, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
