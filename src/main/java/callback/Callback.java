package callback;

/**
 * Told once when a task completes, with a result or an exception.
 */
public interface Callback {
    void onComplete();
}
