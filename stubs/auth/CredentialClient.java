package auth;

import api.Logger;

/**
 * Stand-in (stubs/) for the sign-in service's credential client: only its shared logger.
 */
public final class CredentialClient {
    public static final Logger logger = new Logger();
}
