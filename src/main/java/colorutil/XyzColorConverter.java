/*
 * Converts a CIE XYZ triple to a packed opaque ARGB int: each matrix row gives one linear channel,
 * which is then gamma-encoded, rounded and clamped to 0..255.
 */
package colorutil;

/**
 * Turns CIE XYZ (D65, Y 0..100) into an opaque sRGB color.
 */
public final class XyzColorConverter {
    private static final double[][] XYZ_TO_SRGB = {
            {3.2413774792388685, -1.5376652402851851, -0.49885366846268053},
            {-0.9691452513005321, 1.8758853451067872, 0.04156585616912061},
            {0.05562093689691305, -0.20395524564742123, 1.0571799111220335}};

    public static int xyzToColor(double x, double y, double z) {
        int argb = 0xFF000000;
        for (int i = 0; i < 3; i++) {
            double linear = (XYZ_TO_SRGB[i][0] * x + XYZ_TO_SRGB[i][1] * y + XYZ_TO_SRGB[i][2] * z) / 100.0;
            // Values at or below the threshold, negatives included, take the linear segment, and
            // negatives then clamp to 0.
            double delinearized = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
            int channel = (int) Math.max(0, Math.min(255, Math.round(delinearized * 255.0)));
            // Channel 0 (red) shifts 16 bits, channel 1 (green) 8 and channel 2 (blue) 0.
            argb |= channel << (16 - 8 * i);
        }
        return argb;
    }
}
