/*
 * Wraps one message line; PaletteAdapter reads value to draw each row.
 */
package app.analysis;

public final class StringHolder {
    public final String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
