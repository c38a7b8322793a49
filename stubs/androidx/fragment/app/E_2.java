package androidx.fragment.app;

/**
 * Stand-in (stubs/) for the library's result mapper that the hint picker is built with; it only
 * keeps its code.
 */
public final class E_2 {
    public final int code;

    public E_2(int code) {
        this.code = code;
    }
}
