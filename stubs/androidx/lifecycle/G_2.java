package androidx.lifecycle;

/**
 * Stand-in (stubs/) for the library's initializer type that LazyValue calls: d() produces the value.
 */
public interface G_2 {
    Object d();
}
