/*
 * Precomputes the CAM16 viewing-condition terms from a white point, an adapting luminance, a
 * background L* and a surround level, and keeps them in final public fields. make derives every
 * term, and the private constructor stores them and adds flRoot. DEFAULT is built once, when the
 * class loads.
 */
package privodex;

/**
 * CAM16 viewing conditions. DEFAULT is the usual standard: sRGB's D65 white, an adapting luminance
 * of 200/pi times the luminance of a mid-grey (L* 50) background, and an average surround.
 * surround holds the exponent c that goes with it.
 */
public final class ViewingConditions {
    /**
     * For DEFAULT, yFromLstar(50) is about 18.42, giving an adapting luminance near 11.73, and
     * surround level 2 makes f 1.0 and c 0.69.
     */
    public static final ViewingConditions DEFAULT = make(new float[]{95.047F, 100.0F, 108.883F},
            (float) (200.0 / Math.PI * yFromLstar(50.0) / 100.0), 50.0F, 2.0F);

    public final float n, aw, nbb, ncb, surround, nc, fl, flRoot, z;
    public final float[] rgbD;

    private ViewingConditions(float n, float aw, float nbb, float surround, float nc, float[] rgbD, float fl, float z) {
        this.n = n;
        this.aw = aw;
        this.nbb = nbb;
        // ncb always equals nbb.
        this.ncb = nbb;
        this.surround = surround;
        this.nc = nc;
        this.rgbD = rgbD;
        this.fl = fl;
        this.flRoot = (float) Math.pow(fl, 0.25);
        this.z = z;
    }

    static double yFromLstar(double lstar) {
        double fy = (lstar + 16.0) / 116.0;
        return (fy > 6.0 / 29.0 ? fy * fy * fy : (lstar / (24389.0 / 27.0))) * 100.0;
    }

    static ViewingConditions make(float[] white, float adaptingLuminance, float backgroundLstar, float surroundLevel) {
        float[][] m = ColorMath.XYZ_TO_CAM16RGB;
        float[] rgbW = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbW[i] = white[0] * m[i][0] + white[1] * m[i][1] + white[2] * m[i][2];
        }
        float f = 0.8F + surroundLevel / 10.0F;
        // For f from 0.8 up to 0.9, c is interpolated from 0.525 to 0.59; from 0.9 upward it is
        // interpolated from 0.59 to 0.69.
        float c = f >= 0.9F ? 0.59F + (0.69F - 0.59F) * ((f - 0.9F) * 10.0F) : 0.525F + (0.59F - 0.525F) * ((f - 0.8F) * 10.0F);
        float d = f * (1.0F - (1.0F / 3.6F) * (float) Math.exp((-adaptingLuminance - 42.0F) / 92.0F));
        // The degree of adaptation is clamped to 0..1; for DEFAULT it is about 0.85.
        d = Math.max(0.0F, Math.min(1.0F, d));
        float[] rgbD = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbD[i] = d * (100.0F / rgbW[i]) + 1.0F - d;
        }
        float k = 1.0F / (5.0F * adaptingLuminance + 1.0F);
        float k4 = k * k * k * k;
        float k4F = 1.0F - k4;
        float fl = k4 * adaptingLuminance + 0.1F * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        float n = (float) yFromLstar(backgroundLstar) / white[1];
        float z = 1.48F + (float) Math.sqrt(n);
        float nbb = 0.725F / (float) Math.pow(n, 0.2);
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            float factor = (float) Math.pow(fl * rgbD[i] * rgbW[i] / 100.0, 0.42);
            rgbA[i] = 400.0F * factor / (factor + 27.13F);
        }
        float aw = (2.0F * rgbA[0] + rgbA[1] + 0.05F * rgbA[2]) * nbb;
        // The argument order puts c into surround and f into nc.
        return new ViewingConditions(n, aw, nbb, c, f, rgbD, fl, z);
    }
}
