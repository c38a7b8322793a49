package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in (stubs/) for the sign-in service's picker settings; the values are only kept.
 */
public final class CredentialPickerConfig {
    public final int version;
    public final int prompt;
    public final boolean showAddAccountButton;
    public final boolean showCancelButton;
    public final boolean forNewAccount;

    public CredentialPickerConfig(int version, int prompt, boolean showAddAccountButton, boolean showCancelButton, boolean forNewAccount) {
        this.version = version;
        this.prompt = prompt;
        this.showAddAccountButton = showAddAccountButton;
        this.showCancelButton = showCancelButton;
        this.forNewAccount = forNewAccount;
    }
}
