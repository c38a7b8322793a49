package api;

/**
 * Stand-in (stubs/) for the sign-in service's logger handed to the hint picker; it logs nothing.
 */
public final class Logger {
}
