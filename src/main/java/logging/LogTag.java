/*
 * Holds an Android log tag, an optional prefix made from extra strings, and the lowest level that
 * Log.isLoggable reports enabled for the tag when the object is built.
 */
package logging;

import android.util.Log;

public final class LogTag
{
    public final int logLevel;
    public final String prefix;
    public final String tag;

    public LogTag(final String tag, final String... array) {
        this.prefix = ((array.length == 0) ? "" : generateLogTag(array));
        this.tag = tag;
        // Tags over 23 characters are rejected after the prefix has already been built.
        if (tag.length() > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", tag, 23));
        }
        int logLevel = Log.VERBOSE;
        // Climbs from VERBOSE, so it stops at ASSERT + 1 when no level is loggable.
        while (Log.ASSERT >= logLevel && !Log.isLoggable(this.tag, logLevel)) {
            ++logLevel;
        }
        this.logLevel = logLevel;
    }

    private static String generateLogTag(final String[] array) {
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        // {"a","b"} gives "[a,b] ".
        for (int length = array.length, i = 0; i < length; ++i) {
            final String s = array[i];
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(s);
        }
        sb.append(']').append(' ');
        return sb.toString();
    }
}
