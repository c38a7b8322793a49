package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in (stubs/) for the sign-in service's picker settings; the stand-in picker reads none.
 */
public final class CredentialPickerConfig {
    public CredentialPickerConfig(int version, int prompt, boolean showAddAccountButton, boolean showCancelButton, boolean forNewAccount) {
    }
}
