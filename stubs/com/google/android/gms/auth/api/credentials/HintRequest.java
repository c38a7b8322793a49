package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in (stubs/) for the sign-in service's hint request: whether the picker is asked for a
 * phone number.
 */
public final class HintRequest {
    public final boolean phoneNumberIdentifierSupported;

    public HintRequest(int version, CredentialPickerConfig config, boolean emailAddressIdentifierSupported, boolean phoneNumberIdentifierSupported,
                       String[] accountTypes, boolean idTokenRequested, String serverClientId, String nonce) {
        this.phoneNumberIdentifierSupported = phoneNumberIdentifierSupported;
    }
}
