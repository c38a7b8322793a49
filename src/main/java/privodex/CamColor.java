/*
 * Converts between sRGB ARGB ints and CAM16 appearance values. fromArgb runs the forward model
 * under ViewingConditions.DEFAULT, fromJch builds an instance from lightness, chroma and hue, and
 * toArgb inverts under the conditions it is given. Only hue, chroma and lightness feed toArgb. A
 * round trip therefore matches only when both directions use the same conditions.
 */
package privodex;

import android.graphics.Color;

import colorutil.XyzColorConverter;

public final class CamColor
{
  /**
   * brightness holds the CAM16-UCS lightness 1.7·J/(1 + 0.007·J). redness and yellowness are the
   * UCS a* and b* coordinates.
   */
  public final float hue, chroma, lightness, brightness, redness, yellowness;

  public CamColor(float hue, float chroma, float lightness, float brightness, float redness, float yellowness)
  {
    this.hue = hue;
    this.chroma = chroma;
    this.lightness = lightness;
    this.brightness = brightness;
    this.redness = redness;
    this.yellowness = yellowness;
  }

  public static CamColor fromArgb(int argb)
  {
    ViewingConditions vc = ViewingConditions.DEFAULT;

// RGB as XYZ
    float r = ColorMath.linearized(Color.red(argb));
    float g = ColorMath.linearized(Color.green(argb));
    float b = ColorMath.linearized(Color.blue(argb));
    float[][] rgbToXyz = ColorMath.SRGB_TO_XYZ;
    float x = rgbToXyz[0][0] * r + rgbToXyz[0][1] * g + rgbToXyz[0][2] * b;
    float y = rgbToXyz[1][0] * r + rgbToXyz[1][1] * g + rgbToXyz[1][2] * b;
    float z = rgbToXyz[2][0] * r + rgbToXyz[2][1] * g + rgbToXyz[2][2] * b;

    float[] xyz = {x, y, z};

// XYZ to CAM16 cone responses
    float[][] xyzToCam = ColorMath.XYZ_TO_CAM16RGB;
    float rCAM16 = xyzToCam[0][0] * xyz[0] + xyzToCam[0][1] * xyz[1] + xyzToCam[0][2] * xyz[2];
    float gCAM16 = xyzToCam[1][0] * xyz[0] + xyzToCam[1][1] * xyz[1] + xyzToCam[1][2] * xyz[2];
    float bCAM16 = xyzToCam[2][0] * xyz[0] + xyzToCam[2][1] * xyz[1] + xyzToCam[2][2] * xyz[2];

// Discount illuminant
    float rD = vc.rgbD[0] * rCAM16;
    float gD = vc.rgbD[1] * gCAM16;
    float bD = vc.rgbD[2] * bCAM16;

// CAM16 chromatic adaptation
    float tmpR = (float) Math.pow(Math.abs(rD) * vc.fl / 100.0, 0.42);
    float tmpG = (float) Math.pow(Math.abs(gD) * vc.fl / 100.0, 0.42);
    float tmpB = (float) Math.pow(Math.abs(bD) * vc.fl / 100.0, 0.42);
    float rA = Math.signum(rD) * 400.0F * tmpR / (tmpR + 27.13F);
    float gA = Math.signum(gD) * 400.0F * tmpG / (tmpG + 27.13F);
    float bA = Math.signum(bD) * 400.0F * tmpB / (tmpB + 27.13F);

// Hue
    float redGreen = (float) (gA * -12.0 + rA * 11.0 + bA) / 11.0F;
    float yellowBlue = (float) (rA + gA - bA * 2.0) / 9.0F;
    float gA20 = gA * 20.0F;
    float u = (21.0F * bA + (rA * 20.0F + gA20)) / 20.0F;
    float p2 = (rA * 40.0F + gA20 + bA) / 20.0F;
    // atan2 returns an angle from -180 to 180 degrees, so a result such as -90 is wrapped to 270.
    float hueDegrees = (float) Math.atan2(yellowBlue, redGreen) * 180.0F / (float) Math.PI;
    if (hueDegrees < 0.0F)
    {
      hueDegrees += 360.0F;
    }
    else if (hueDegrees >= 360.0F)
    {
      hueDegrees -= 360.0F;
    }
    float hRad = (float) Math.PI * hueDegrees / 180.0F;

// Lightness
    float ac = p2 * vc.nbb;
    // Lightness is J = 100·(ac/aw)^(c·z), with vc.surround used as c, so J reaches 100 when ac
    // equals aw.
    float j = (float) Math.pow(ac / vc.aw, vc.z * vc.surround) * 100.0F;

// Chroma
    float t = (float) (Math.cos((hueDegrees < 20.14 ? 360.0F + hueDegrees : hueDegrees) * Math.PI / 180.0 + 2.0) + 3.8)
        * 0.25F * 3846.1538F * vc.nc * vc.ncb * (float) Math.sqrt(yellowBlue * yellowBlue + redGreen * redGreen) / (u + 0.305F);
    float alphaRoot = (float) Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73) * (float) Math.pow(t, 0.9);
    // Chroma is t^0.9·(1.64 − 0.29^n)^0.73·sqrt(J/100), so J = 0 gives chroma 0.
    float chroma = alphaRoot * (float) Math.sqrt(j / 100.0);

// Colorfulness
    float m = vc.flRoot * chroma;

// CAM16-UCS
    float mstar = (float) Math.log(m * 0.0228F + 1.0F) * 43.85965F;
    double hueRadians = hRad;
    float redness = mstar * (float) Math.cos(hueRadians);
    float yellowness = mstar * (float) Math.sin(hueRadians);
    return new CamColor(hueDegrees, chroma, j, 1.7F * j / (0.007F * j + 1.0F), redness, yellowness);
  }

  public static CamColor fromJch(float JPrime, float MPrime, float hue) {
    ViewingConditions vc = ViewingConditions.DEFAULT;
    // The second argument is stored as chroma, and it is also scaled by flRoot to get the
    // colorfulness behind redness and yellowness.
    float m = vc.flRoot * MPrime;
    float C = (float) Math.log(m * 0.0228 + 1.0) * 43.85965F;
    double angleInRadians = (float) Math.PI * hue / 180.0F;
    float redness = C * (float) Math.cos(angleInRadians);
    float yellowness = C * (float) Math.sin(angleInRadians);
    return new CamColor(hue, MPrime, JPrime, 1.7F * JPrime / (0.007F * JPrime + 1.0F), redness, yellowness);
  }

  public final int toArgb(ViewingConditions vc)
  {
    float alpha;
    // Zero chroma or zero lightness gives alpha 0. This skips the division by sqrt(J/100), which
    // is zero when J = 0.
    if (chroma != 0.0 && lightness != 0.0)
    {
      alpha = chroma / (float) Math.sqrt(lightness / 100.0);
    }
    else
    {
      alpha = 0.0F;
    }

    float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73), 1.1111111111111112);
    double hRad = hue * (float) Math.PI / 180.0F;
    float e_t = (float) (Math.cos(2.0 + hRad) + 3.8) * 0.25F;

    // Inverts the lightness step: ac = aw·(J/100)^(1/(c·z)).
    float ac = vc.aw * (float) Math.pow(lightness / 100.0, 1.0 / vc.surround / vc.z);
    float aM = e_t * 3846.1538F * vc.nc * vc.ncb;
    float p1 = ac / vc.nbb;

    float sinH = (float) Math.sin(hRad);
    float cosH = (float) Math.cos(hRad);
    // gamma is the opponent magnitude recovered from t, p1 and the eccentricity term; a and b are
    // its parts along the hue.
    float gamma = (0.305F + p1) * 23.0F * t / (t * 108.0F * sinH + (11.0F * t * cosH + aM * 23.0F));
    float a = cosH * gamma;
    float b = gamma * sinH;
    float p2 = p1 * 460.0F;

    float rC = (288.0F * b + (451.0F * a + p2)) / 1403.0F;
    float gC = (p2 - 891.0F * a - 261.0F * b) / 1403.0F;
    float bC = (p2 - a * 220.0F - b * 6300.0F) / 1403.0F;
    // Undoes the 400·t/(t + 27.13) compression, with 2.380952 being 1/0.42. The base is clamped to
    // 0 for magnitudes above 400, where the divisor turns negative.
    float rCBase = (float) Math.max(0.0, Math.abs(rC) * 27.13 / (400.0 - Math.abs(rC)));
    float flFactor = 100.0F / vc.fl;
    float rCAM16 = Math.signum(rC) * flFactor * (float) Math.pow(rCBase, 2.380952380952381);

    float gCBase = (float) Math.max(0.0, Math.abs(gC) * 27.13 / (400.0 - Math.abs(gC)));
    float gCAM16 = Math.signum(gC) * flFactor * (float) Math.pow(gCBase, 2.380952380952381);

    float bCBase = (float) Math.max(0.0, Math.abs(bC) * 27.13 / (400.0 - Math.abs(bC)));
    float bCAM16 = Math.signum(bC) * flFactor * (float) Math.pow(bCBase, 2.380952380952381);
    // Dividing by rgbD undoes the illuminant discount.
    float rCOLOR = rCAM16 / vc.rgbD[0];
    float gCOLOR = gCAM16 / vc.rgbD[1];
    float bCOLOR = bCAM16 / vc.rgbD[2];

    float[][] camToXyz = ColorMath.CAM16RGB_TO_XYZ;
    float[] xyz = {	camToXyz[0][0] * rCOLOR + camToXyz[0][1] * gCOLOR + camToXyz[0][2] * bCOLOR,
      camToXyz[1][0] * rCOLOR + camToXyz[1][1] * gCOLOR + camToXyz[1][2] * bCOLOR,
      camToXyz[2][0] * rCOLOR + camToXyz[2][1] * gCOLOR + camToXyz[2][2] * bCOLOR};

    return XyzColorConverter.xyzToColor(xyz[0], xyz[1], xyz[2]);
  }
}
