package androidx.fragment.app;

/**
 * Stand-in (stubs/) for the library's result mapper that the hint picker is built with; the
 * stand-in picker uses none.
 */
public final class E_2 {
    public E_2(int code) {
    }
}
