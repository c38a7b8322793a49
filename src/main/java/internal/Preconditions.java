package internal;

import java.util.Objects;

/**
 * Checks shared by the value classes and the task source.
 */
public final class Preconditions {
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> T checkNotNull(T reference) {
        return Objects.requireNonNull(reference);
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
