package credentials;

/**
 * Stand-in (stubs/) for the sign-in service's credential options: only the default set.
 */
public final class CredentialOptions {
    public static final CredentialOptions defaultOptions = new CredentialOptions();
}
