/*
 * Robolectric tests that build each helper class directly: CAM16 colour round trips, one-shot task
 * completion, lazy initialisation with retry, value equality, session factories, log tags and the
 * order of theme attributes. The tests compare exact messages, hash values, strings and array
 * order, so changing any of these in the classes under test breaks them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.analysis.ThemeAttrs;
import app.factory.SessionFactory;
import app.task.TaskSource;
import app.values.Failure;
import app.values.LazyValue;
import app.values.Pair;
import callback.Callback;
import impl.DefaultSession;
import logging.LogTag;
import privodex.CamColor;
import privodex.ViewingConditions;

/** The public parts no screen uses (JOBS 19 to 22). */
@RunWith(RobolectricTestRunner.class)
public class OtherPartsTest {

    @Test
    public void camColorKnowsWhiteAndBlackAndRoundTrips() {
        CamColor white = CamColor.fromArgb(Color.WHITE);
        assertEquals(100.0, white.lightness, 0.5);
        assertEquals(0.0, white.chroma, 3.0);
        assertEquals(0.0, CamColor.fromArgb(Color.BLACK).lightness, 0.01);
        CamColor red = CamColor.fromArgb(0xFFFF0000);
        assertTrue(red.hue > 20 && red.hue < 35 && red.chroma > 100);
        // Each sample, grey, white and black included, must convert to CAM16 and back under
        // DEFAULT within one unit per channel; fromJch on red's own JCh must also give red back.
        for (int argb : new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF6BCBEF, 0xFFE542A3, 0xFF808080, 0xFF333333, Color.WHITE, Color.BLACK}) {
            assertClose(argb, CamColor.fromArgb(argb).toArgb(ViewingConditions.DEFAULT));
        }
        assertClose(0xFFFF0000, CamColor.fromJch(red.lightness, red.chroma, red.hue).toArgb(ViewingConditions.DEFAULT));
    }

    /**
     * Allows at most 1 of difference per RGB channel and requires a fully opaque result; the
     * failure message shows both colours in hex.
     */
    static void assertClose(int argb, int back) {
        assertTrue(Integer.toHexString(argb) + " -> " + Integer.toHexString(back),
                Math.abs(Color.red(argb) - Color.red(back)) <= 1 && Math.abs(Color.green(argb) - Color.green(back)) <= 1
                        && Math.abs(Color.blue(argb) - Color.blue(back)) <= 1 && Color.alpha(back) == 255);
    }

    @Test
    public void taskSourceCompletesOnceAndCallsItsCallback() {
        // A one-element array lets the lambdas count calls, because captured locals must be
        // effectively final.
        int[] calls = new int[1];
        TaskSource source = new TaskSource();
        source.state.callback = (Callback) () -> calls[0]++;
        source.setResult();
        assertTrue(source.state.complete);
        assertEquals(1, calls[0]);
        // A second setResult throws with a fixed message, while a later setException is ignored:
        // nothing is stored and the callback count stays at 1.
        try {
            source.setResult();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Task is already complete", expected.getMessage());
        }
        source.setException(new Exception("late"));
        assertNull(source.state.exception);
        assertEquals(1, calls[0]);

        TaskSource failing = new TaskSource();
        failing.state.callback = (Callback) () -> calls[0]++;
        Exception problem = new Exception("boom");
        failing.setException(problem);
        // On a task that failed first, the second exception is dropped, the first is kept by
        // identity, and the callback fires once more, for 2 calls in total.
        failing.setException(new Exception("again"));
        assertSame(problem, failing.state.exception);
        assertEquals(2, calls[0]);
    }

    @Test
    public void lazyValueComputesOnceAndRetriesAfterFailure() {
        int[] calls = new int[1];
        // The first call throws, so getValue fails and toString still reports the value as
        // uninitialised. The second call returns value2, which is then cached, so the initializer
        // runs twice in all and iniciador is cleared.
        LazyValue lazy = new LazyValue(() -> {
            if (++calls[0] == 1) {
                throw new IllegalStateException("not yet");
            }
            return "value" + calls[0];
        });
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        try {
            lazy.getValue();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Lazy value not initialized yet.", lazy.toString());
        }
        assertEquals("value2", lazy.getValue());
        assertEquals("value2", lazy.getValue());
        assertEquals("value2", lazy.toString());
        assertEquals(2, calls[0]);
        assertNull(lazy.iniciador);
    }

    @Test
    public void pairAndFailureEquality() {
        assertEquals(new Pair("a", null), new Pair("a", null));
        assertNotEquals(new Pair("a", "b"), new Pair("b", "a"));
        assertNotEquals(new Pair("a", "b"), "(a, b)");
        // With a null second element, the hash is the first element's hash times 31.
        assertEquals("a".hashCode() * 31, new Pair("a", null).hashCode());
        assertEquals("(a, b)", new Pair("a", "b").toString());
        Exception problem = new Exception("x");
        assertEquals(new Failure(problem), new Failure(problem));
        // Exception does not override equals, so two exceptions with the same message make unequal
        // Failures.
        assertNotEquals(new Failure(problem), new Failure(new Exception("x")));
        assertEquals(problem.hashCode(), new Failure(problem).hashCode());
        assertEquals("Failure(java.lang.Exception: x)", new Failure(problem).toString());
    }

    @Test
    public void sessionsLogTagsAndThemeAttrs() {
        SessionFactory factory = new SessionFactory();
        assertTrue(factory.create() instanceof DefaultSession);
        assertNotSame(factory.create(), factory.create());

        try {
            // A 24-character tag is one over the 23-character limit and is rejected with exactly
            // this message.
            new LogTag("abcdefghijklmnopqrstuvwx");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("tag \"abcdefghijklmnopqrstuvwx\" is longer than the 23 character maximum", expected.getMessage());
        }
        // Non-empty parts form a bracketed, comma-joined prefix followed by a space; empty parts
        // are skipped, and no parts gives an empty prefix.
        assertEquals("[a,b] ", new LogTag("Tag", "a", "b").prefix);
        assertEquals("[b] ", new LogTag("Tag", "", "b").prefix);
        assertEquals("", new LogTag("Tag").prefix);
        // With Quiet loggable only from WARN up, the tag's logLevel must be WARN.
        ShadowLog.setLoggable("Quiet", Log.WARN);
        assertEquals(Log.WARN, new LogTag("Quiet").logLevel);

        String[] names = {"separator_color", "light_gray_color", "white_color", "common_gray_color", "dark_gray_color",
                "alternate_item_color", "header_color", "inactive_menu_color", "inactive_menu_text_color",
                "active_menu_text_color", "sections_text_color", "navigation_bar_color", "title_text_color"};
        // themeAttrs must hold exactly these thirteen resource names, in this order.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], RuntimeEnvironment.getApplication().getResources().getResourceEntryName(ThemeAttrs.themeAttrs[i]));
        }
        assertEquals(names.length, ThemeAttrs.themeAttrs.length);
    }
}
