package html;

/**
 * Starts the builders that the report, the viewer and the debug and share texts append to.
 */
public final class HtmlUtils {
    public static StringBuilder concat(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
