package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in (stubs/) for the sign-in service's hint request: what the picker is asked for.
 */
public final class HintRequest {
    public final CredentialPickerConfig config;
    public final boolean emailAddressIdentifierSupported;
    public final boolean phoneNumberIdentifierSupported;
    public final String[] accountTypes;

    public HintRequest(int version, CredentialPickerConfig config, boolean emailAddressIdentifierSupported, boolean phoneNumberIdentifierSupported,
                       String[] accountTypes, boolean idTokenRequested, String serverClientId, String nonce) {
        this.config = config;
        this.emailAddressIdentifierSupported = emailAddressIdentifierSupported;
        this.phoneNumberIdentifierSupported = phoneNumberIdentifierSupported;
        this.accountTypes = accountTypes;
    }
}
