/*
 * Robolectric tests of ChatAnalyzer rules, run either as a full analyze over a chat file written
 * to the app's files directory or by calling helpers and fields directly. The static analyzer
 * field keeps the last instance, so tests can read its counters and page after analyze returns.
 */
package app.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.melnotia.android.selmemex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import selmemex.util.SelmeMexUtils;

/** The rules the report rests on: date normalising and fallbacks, range and user filters, map helpers. */
@RunWith(RobolectricTestRunner.class)
public class ChatAnalyzerTest {
    /**
     * Parses range bounds and formats expected dates in the default time zone.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    static ChatAnalyzer analyzer;

    /**
     * Starts a real MainActivity, overwrites chat.txt with the given text and runs a fresh
     * analyzer on it; a null bound is passed on as a null date.
     */
    static HashMap analyze(String chat, String from, String to, String user) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chat.txt");
        Files.write(file.toPath(), chat.getBytes(StandardCharsets.UTF_8));
        analyzer = new ChatAnalyzer();
        return analyzer.analyze(activity, Uri.fromFile(file), "chat",
                from == null ? null : DAY.parse(from), to == null ? null : DAY.parse(to), user);
    }

    @Test
    public void normalizeDateModes() {
        ChatAnalyzer analyzer = new ChatAnalyzer();
        // Each mode reshapes a timestamp differently. With hasSeconds, the seconds are dropped.
        // Mode 1 removes the comma and turns the no-break space into a plain one. Mode 2 turns
        // dots into slashes. Mode 3 drops the AM/PM marker.
        analyzer.hasSeconds = true;
        assertEquals("12/03/2020, 14:05", analyzer.normalizeDate("12/03/2020, 14:05:33"));
        analyzer.normalizeMode = 1;
        assertEquals("12/03/2020 2:05\u00a0PM".replace('\u00a0', ' '), analyzer.normalizeDate("12/03/2020, 2:05\u00a0PM"));
        analyzer.normalizeMode = 2;
        assertEquals("12/03/2020 14:05", analyzer.normalizeDate("12.03.2020, 14:05"));
        analyzer.normalizeMode = 3;
        assertEquals("12-03-2020 2:05", analyzer.normalizeDate("12-03-2020, 2:05 PM"));
    }

    @Test
    public void fallbackFindsFormatAndUnreadableDatesEndInError() throws Exception {
        // ISO-style dates are still read, and the first message date keeps minute precision.
        HashMap result = analyze("2020-03-14 09:05 - Ana: iso date\n2020-03-15 10:00 - Luis: again\n", null, null, null);
        assertEquals("OK", result.get("status"));
        assertEquals(2, result.get("numMensajes"));
        assertEquals("14/03/2020 09:05", DAY.format(result.get("firstMensaje")));

        // A date that the fallbacks read only as a year before the range is not counted
        result = analyze("14/03/2020, 09:05 - Ana: fine\n14/03/2010, 10:00 - Ana: old\n15/03/2020, 10:00 - Luis: new\n", null, null, null);
        assertEquals(2, result.get("numMensajes"));
        assertEquals(1, analyzer.unparsedDateCount);

        // Three unreadable dates in a row set a status that starts with ERROR. and quotes numbered
        // sample lines in exactly this form.
        result = analyze("14/03/2020, 09:05 - Ana: fine\n99/99/2020, 10:00 - Ana: a\n98/98/2020, 10:00 - Ana: b\n"
                + "97/97/2020, 10:00 - Ana: c\n15/03/2020, 10:00 - Ana: d\n15/03/2020, 10:01 - Ana: e\n", null, null, null);
        String status = (String) result.get("status");
        assertTrue(status, status.startsWith("ERROR. ") && status.contains("0: 14/03/2020, 09:05 # 2: 99/99/2020, 10:00 # 3: 98/98/2020"));
    }

    @Test
    public void rangeAndUserFilterMessagesAndAnEmptyRangeIsNoError() throws Exception {
        String chat = "14/01/2020, 09:15 - Ana: one\n14/01/2020, 21:05 - Luis: two\n15/01/2020, 10:00 - Ana: three\n";
        // All three messages fall inside the range, and the user filter keeps only Ana's two, so
        // Ana is the only key per user.
        analyze(chat, "14/01/2020 09:00", "15/01/2020 23:00", "Ana");
        assertEquals(2, analyzer.messageCount);
        assertEquals(Arrays.asList("Ana"), Arrays.asList(analyzer.messagesPerUser.keySet().toArray()));
        // A range that falls between messages, or before the whole chat, still ends with OK; the
        // first case also counts zero messages.
        assertEquals("OK", analyze(chat, "14/01/2020 21:06", "15/01/2020 09:59", null).get("status"));
        assertEquals(0, analyzer.messageCount);
        assertEquals("OK", analyze(chat, "01/01/2019 00:00", "02/01/2019 00:00", null).get("status"));
    }

    @Test
    public void daysCountAcrossSummerTimeAndASecondRunBuildsAFreshPage() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The span crosses Madrid's switch to summer time, and daysBetween must still give 2 for a
        // one-day gap; the finally block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            assertEquals(2, SelmeMexUtils.daysBetween(DAY.parse("29/03/2020 10:00"), DAY.parse("30/03/2020 10:00")));
        } finally {
            TimeZone.setDefault(zone);
        }
        HashMap result = analyze("14/01/2020, 09:15 - Ana: one\n15/01/2020, 10:00 - Luis: two\n", null, null, null);
        // A second analyze on the same instance must start a fresh page: the summary id appears
        // once, which splits the page into two parts.
        analyzer.analyze(analyzer.activity, (Uri) result.get("uri"), "chat", null, null, null);
        assertEquals(2, analyzer.html.toString().split("id='resumen'").length);
    }

    @Test
    public void mapHelpersKeepTheirEdges() throws Exception {
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("a", 0);
        counts.put("b", 2);
        counts.put("c", 0);
        // removeZeros deletes every zero-valued entry in place.
        ChatAnalyzer.removeZeros(counts);
        assertEquals(1, counts.size());

        LinkedHashMap<String, Integer> months = new LinkedHashMap<>();
        months.put("11/2019", 3);
        months.put("02/2020", 1);
        // fillMonths inserts zero entries for each missing month between the two ends and keeps
        // the months in order.
        LinkedHashMap<String, Integer> filled = ChatAnalyzer.fillMonths(months, DAY.parse("30/11/2019 23:00"), DAY.parse("01/02/2020 00:10"));
        assertEquals("{11/2019=3, 12/2019=0, 01/2020=0, 02/2020=1}", filled.toString());

        LinkedHashMap<String, Integer> days = new LinkedHashMap<>();
        for (int i = 1; i <= 40; i++) {
            days.put("day" + i, i == 5 ? 100 : i);
        }
        ChatAnalyzer analyzer = new ChatAnalyzer();
        // Only the last 31 of the 40 days are printed, starting at day10, and day40's bar is
        // 51.0vw wide.
        analyzer.printLastDays(days);
        String html = analyzer.html.toString();
        assertTrue(html.startsWith("day10 ") && html.contains("day40 <span class='barra' style='width:51.0vw'>"));
        assertEquals(31, html.split("<br/>").length);
    }
}
