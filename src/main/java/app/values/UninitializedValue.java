package app.values;

/**
 * Sentinel held by LazyValue until its initializer has produced a value.
 */
public enum UninitializedValue {
    INSTANCE
}
