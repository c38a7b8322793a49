/*
 * Reads a chat export from a content Uri, groups its lines into messages of the form "date - user:
 * text", works out the chat's date layout while reading and writes an HTML statistics report to
 * app storage. analyze drives the run: it calls reset, builds message blocks line by line and
 * hands each to parseMessage, which tries a chain of date formats through normalizeDate and
 * updates the counters kept in public fields. If the format in use at the end differs from the
 * first one that succeeded, analyze reads the whole file again, at most once per instance. It then
 * scans each user's joined text for media markers, links, emojis and words, appends report
 * sections to html through the print helpers, wraps them with buildPage and saves them with
 * writeHtmlFile. The date-detection fields survive reset, so a reused instance starts from the
 * layout it found before.
 */
package app.analysis;

import android.icu.text.DateTimePatternGenerator;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import selmemex.util.SelmeMexUtils;

import html.HtmlUtils;

import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ChatAnalyzer {
    /**
     * Per-user totals filled by analyze after the read loop; users whose total stays 0 are removed
     * before ranking.
     */
    public HashMap<String, Integer> emojisPerUser;
    public HashMap<String, Integer> linksPerUser;
    /**
     * Keys are "dd/MM/yyyy" day strings in the order those days first appear among counted
     * messages; printLastDays takes its final 31 entries from this order.
     */
    public LinkedHashMap<String, Integer> messagesPerDay;
    /**
     * Keys are "MM/yyyy", the tail of the day key, so fillMonths can look them up with its own
     * "MM/yyyy" format.
     */
    public LinkedHashMap<String, Integer> messagesPerMonth;
    /**
     * Pre-filled by analyze with the seven localized day names, Monday first, so the section lists
     * every day in that order, with 0 for days that have no messages.
     */
    public LinkedHashMap<String, Integer> messagesPerWeekDay;
    /**
     * Holds the date of each user's first counted message; later messages never replace it, while
     * lastMessageByUser is overwritten on every message.
     */
    public LinkedHashMap<String, Date> firstMessageByUser;
    public LinkedHashMap<String, Date> lastMessageByUser;
    /**
     * Pre-filled with the keys "00" to "23" so all 24 hours print in order.
     */
    public LinkedHashMap<String, Integer> messagesPerHour;
    /**
     * Polled by analyze once per line read; when true, analyze returns a map whose status is
     * "CANCELADO" without building a report.
     */
    public boolean cancelled;
    public MainActivity activity;
    public String selectedUser;
    public Date firstMessage;
    public Date lastMessage;
    /**
     * Every split word of every user's text, including an empty leading element when a user's text
     * starts with a non-letter; fed to topCounts.
     */
    public ArrayList<String> words;
    public ArrayList<String> emojis;
    public ArrayList<String> webs;
    /**
     * Lowercased message bodies per user, concatenated; each body keeps the trailing newline
     * analyze added to its lines, which mediaPattern needs to match.
     */
    public HashMap<String, StringBuilder> textByUser;
    public HashMap<String, ArrayList<String>> emojisByUser;
    public HashMap<String, ArrayList<String>> websByUser;
    /**
     * Accepted date range set by reset; parseMessage treats dates outside it as not parsed.
     */
    public Date maxDate;
    public Date minDate;
    /**
     * Number of dates that every fallback failed on; analyze aborts with an error once it exceeds
     * 2.
     */
    public int unparsedDateCount;
    /**
     * Log of those dates as "line: text # " entries, sent inside the error status.
     */
    public String unparsedDates;
    public int lineCount;
    public int messageStartLine;
    public int messageCount;
    public int wordCount;
    public int letterCount;
    public int fileCount;
    public int emojiCount;
    public int linkCount;
    public HashMap<String, Integer> messagesPerUser;
    public HashMap<String, Integer> wordsPerUser;
    public HashMap<String, Integer> lettersPerUser;
    public HashMap<String, Integer> averageLettersPerUser;
    public HashMap<String, Integer> filesPerUser;
    /**
     * Format tried first for each message; parseMessage swaps in whichever fallback parses, so it
     * moves toward the chat's layout. analyze sets it only when null, and reset leaves it alone.
     */
    public SimpleDateFormat dateFormat = null;
    /**
     * Format that parsed the first accepted date; analyze compares it with dateFormat after
     * reading to decide whether to read again.
     */
    public SimpleDateFormat detectedFormat = null;
    /**
     * Raw date text of that first accepted message; with the two fields below it forms the
     * reference layout that later dates must match.
     */
    public String firstDateText = "";
    public String firstDateSeparators = "";
    public int firstDateFieldCount = 0;
    /**
     * Its first 10 characters, "dd/MM/yyyy", give the day keys; the full text is the printed date
     * of first and last messages.
     */
    public final SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    /**
     * Text left after media and links are removed is scanned with this to collect and count
     * emojis; each match is kept as a string for topCounts.
     */
    public final Pattern emojiPattern = Pattern.compile("(?:[\ud83c\udf00-\ud83c\udff9]|[\ud83d\udc00-\ud83d\uddff]|[\ud83e\udd00-\ud83e\uddff]|[\ud83d\ude00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\u2600-\u2639]|[\u2643-\u26ff]|[\u2700-\u27bf]|\u24c2|[\ud83c\udde6-\ud83c\uddff]{1,2}|[\ud83c\udd70\ud83c\udd71\ud83c\udd7e\ud83c\udd7f\ud83c\udd8e\ud83c\udd91-\ud83c\udd9a]|[#*0-9]\u20e3|[\u2194-\u2199\u21a9-\u21aa]|[\u2b05-\u2b07\u2b1b\u2b1c\u2b50\u2b55]|[\u2934\u2935]|[\u3030\u303d]|[\u3297\u3299]|[\ud83c\ude01\ud83c\ude02\ud83c\ude1a\ud83c\ude2f\ud83c\ude32-\ud83c\ude3a\ud83c\ude50\ud83c\ude51]|[\u203c\u2049]|[\u25aa\u25ab\u25b6\u25c0\u25fb-\u25fe]|[\u00a9\u00ae]|[\u2122\u2139]|\ud83c\udc04|\ud83c\udccf|[\u231a\u231b\u2328\u23cf\u23e9-\u23f3\u23f8-\u23fa])");
    public final Pattern urlPattern = Pattern.compile("(http(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{L}]*)");
    /**
     * Since "." does not cross newlines, a match runs from the first '<' to the last '>' of one
     * line that ends right after it, so each such line counts as one file.
     */
    public final Pattern mediaPattern = Pattern.compile("<.*>\\n");
    /**
     * Matches each run of digits, and the non-digit tail at the end of the text, for normalizeDate
     * mode 2.
     */
    public final Pattern numberGroupPattern = Pattern.compile("\\p{N}+|[^\\p{N}]+$");
    /**
     * Glue added after the i-th number group in mode 2: "/" twice, a space, ":" and nothing after
     * the fifth group, giving "d/M/y h:m".
     */
    public final String[] separators = {"/", "/", " ", ":", "", "", "", "", "", ""};
    public final String[] weekDays = new String[7];
    /**
     * Selects the normalizeDate rewrite; parseMessage sets it before each fallback and leaves it
     * at the last mode tried, which also shapes the next message's first attempt.
     */
    public int normalizeMode = 0;
    /**
     * Set once any date text shows ":NN:NN"; from then on normalizeDate strips the seconds, and
     * reset never clears it.
     */
    public boolean hasSeconds = false;
    public boolean bracketFormat = false;
    /**
     * Allows a single re-read per instance; reset does not restore it.
     */
    public boolean firstPass = true;
    /**
     * Locale formats built once in analyze; parseMessage tries them before the generic list from
     * SelmeMexUtils.getDateFormats.
     */
    public SimpleDateFormat bestPatternFormat = null;
    public SimpleDateFormat shortFormat = null;
    /**
     * Report body collected by appendLine; reset empties it and buildPage wraps it into a full
     * page.
     */
    public final StringBuilder html = new StringBuilder("");

    /**
     * Removes the entries equal to 0 through the iterator, which lets entries be dropped during
     * the walk without a ConcurrentModificationException.
     */
    public static void removeZeros(HashMap<String, Integer> hashMap) {
        Iterator<Map.Entry<String, Integer>> it = hashMap.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().intValue() == 0) {
                it.remove();
            }
        }
    }

    /**
     * Builds a bar span whose width in vw is d rounded to one decimal plus 1, so a zero value
     * still shows a 1vw bar; d = 33.333 gives 34.3vw. Callers pass value * 50 / max, which puts
     * the widest bar at 51vw.
     */
    public static String bar(double d) {
        return "<span class='barra' style='width:" + (Math.round(d * 10.0d) / 10.0d + 1.0d) + "vw'>&nbsp;</span>";
    }

    /**
     * Counts the items that pass MinLengthPredicate, grouped by StringIdentityFunction, and returns
     * at most limit entries, highest count first. The order among equal counts is not fixed.
     */
    public static List<Map.Entry<String, Long>> topCounts(List list, int minLength, int limit) {
        return (List<Map.Entry<String, Long>>) ((Map) list.stream().filter(new MinLengthPredicate(minLength))
                .collect(Collectors.groupingBy(new StringIdentityFunction(), Collectors.counting()))).entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder())).limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Returns one "MM/yyyy" entry per calendar month from first's month to last's month inclusive,
     * taking the value from counts or 0 for months with no messages. Both ends are moved to day 1,
     * hour 0 and minute 0 so the loop steps through whole months; with first in March and last in
     * May of one year the keys are March, April and May.
     */
    public static LinkedHashMap<String, Integer> fillMonths(LinkedHashMap<String, Integer> counts, Date first, Date last) {
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM/yyyy");
        Calendar month = Calendar.getInstance();
        month.setTime(first);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.setTime(last);
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.set(Calendar.HOUR_OF_DAY, 0);
        lastMonth.set(Calendar.MINUTE, 0);
        LinkedHashMap<String, Integer> months = new LinkedHashMap<>();
        while (true) {
            String key = monthFormat.format(month.getTime());
            if (month.after(lastMonth)) {
                return months;
            }
            months.put(key, !counts.containsKey(key) ? Integer.valueOf(0) : counts.get(key));
            month.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Copies the entries into a list, sorts it with ValueComparator(order) and rebuilds a
     * LinkedHashMap so iteration follows the sorted order. analyze passes 1 for counts, where it
     * reads element 0 as the scale maximum, and -1 for dates. The input map is left unchanged.
     */
    public static LinkedHashMap sortByValue(HashMap hashMap, int order) {
        LinkedList linkedList = new LinkedList(hashMap.entrySet());
        Collections.sort(linkedList, new ValueComparator(order));
        LinkedHashMap linkedHashMap = new LinkedHashMap<>();
        Iterator it = linkedList.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            linkedHashMap.put(entry.getKey(), entry.getValue());
        }
        return linkedHashMap;
    }

    /**
     * Parses one message block "date - user: text" and, when its date is accepted and passes the
     * from, to and onlyUser filters, adds it to every counter. The date goes through up to six
     * attempts: the current dateFormat, the locale best pattern, the locale short format, then the
     * SelmeMexUtils list in normalize modes 1, 2 and 3. Each attempt assigns dateFormat, so the
     * format that works becomes the first one tried on the next message. Needs reset and analyze
     * to have set the range, activity and locale formats.
     */
    public final void parseMessage(String message, Date from, Date to, String onlyUser) {
        int dashIndex = message.indexOf(" - ");
        int colonIndex = message.indexOf(": ");
        // A block with no " - ", or whose first ": " comes before it, has no user part and is
        // ignored; blocks built by analyze always pass this test.
        if (dashIndex == -1 || colonIndex < dashIndex) {
            return;
        }
        // For "12/03/21 14:05 - user1: hi" the date text is "12/03/21 14:05" and the user is
        // "user1", the text between " - " and the first ": ".
        String dateText = message.substring(0, dashIndex);
        String normalized = normalizeDate(dateText);
        Date date = null;
        parsing:
        {
            try {
                // An out-of-range result is turned into a ParseException so it takes the same
                // fallback path as text that did not parse.
                date = this.dateFormat.parse(normalized);
                if (date.before(this.minDate) || date.after(this.maxDate)) {
                    throw new ParseException("Fecha fuera de rango", 0);
                }
            } catch (ParseException e) {
                // Text longer than 30 characters or with fewer than 7 digits is not taken for a
                // date and is dropped without counting as unparsed; "12/03/21 14:05" has 10 digits
                // and goes on.
                if (dateText.length() > 30 || dateText.replaceAll("\\P{N}+", "").length() < 7) {
                    date = null;
                    break parsing;
                }
                // Once the chat's date layout is known, other layouts are not dates
                if (this.messageStartLine > 100 && !"".equals(this.firstDateText)) {
                    // Keeps only the characters in the separator class, so "12/03/21 14:05" yields
                    // "//:"; a block whose separators differ from the first date's is dropped
                    // uncounted.
                    String dateSeparators = dateText.replaceAll("[^\\/\\.\\-\\\u5e74\\\u6708\\\u65e5\\:]+", "");
                    if (!this.firstDateSeparators.equals(dateSeparators)) {
                        date = null;
                        break parsing;
                    }
                    // Counts number groups by turning each digits-plus-separator run into
                    // "digits@": "12/03/21 14:05" becomes "12@03@21@14@05", which splits into 5
                    // fields.
                    int fieldCount = dateText.replaceAll("(\\p{N}+)[^\\p{N}]+", "$1@").split("@").length;
                    if (this.firstDateFieldCount != fieldCount) {
                        date = null;
                        break parsing;
                    }
                }
                // Seconds seen once make normalizeDate strip them for the rest of the instance,
                // turning "14:05:33" into "14:05".
                if (dateText.matches(".*:\\p{N}{2}:\\p{N}{2}.*")) {
                    this.hasSeconds = true;
                }
                // These two attempts run only when the multipleShare flag is set or the locale
                // pattern has an AM/PM field. The bestPatternFormat attempt uses the text
                // unchanged (mode 0). The shortFormat attempt below uses it with commas removed
                // (mode 1).
                if ((date == null || date.before(this.minDate) || date.after(this.maxDate))
                        && (this.activity.multipleShare || this.bestPatternFormat.toPattern().contains("a"))) {
                    // Mode 0 leaves the text as it is apart from dropping seconds and turning
                    // non-breaking spaces into spaces.
                    this.normalizeMode = 0;
                    normalized = normalizeDate(dateText);
                    this.dateFormat = this.bestPatternFormat;
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over, so a wrong format fails rather than giving a shifted
                    // date.
                    this.dateFormat.setLenient(false);
                    try {
                        date = this.dateFormat.parse(normalized);
                        if (date.before(this.minDate) || date.after(this.maxDate)) {
                            throw new ParseException("Fecha fuera de rango", 0);
                        }
                        break parsing;
                    } catch (ParseException ignored) {
                    }
                }
                if ((date == null || date.before(this.minDate) || date.after(this.maxDate))
                        && (this.activity.multipleShare || this.shortFormat.toPattern().contains("a"))) {
                    this.normalizeMode = 1;
                    normalized = normalizeDate(dateText);
                    this.dateFormat = this.shortFormat;
                    this.dateFormat.setLenient(false);
                    try {
                        date = this.dateFormat.parse(normalized);
                        if (date.before(this.minDate) || date.after(this.maxDate)) {
                            throw new ParseException("Fecha fuera de rango", 0);
                        }
                        break parsing;
                    } catch (ParseException ignored) {
                    }
                }
                // From here the generic formats from SelmeMexUtils are tried in list order; the
                // first one giving an in-range date wins.
                List<SimpleDateFormat> formats = SelmeMexUtils.getDateFormats();
                DateFormatSymbols symbols = new DateFormatSymbols();
                // Text in the date: use the symbols of the language its AM/PM markers belong to
                if (normalized.replaceAll("[^\\p{L}]", "").length() != 0) {
                    String text = normalized.replace("\u00a0", " ");
                    boolean localMarker = false;
                    for (String amPm : symbols.getAmPmStrings()) {
                        if (text.contains(amPm)) {
                            localMarker = true;
                            break;
                        }
                    }
                    // When the default locale's AM/PM strings don't appear, the first
                    // symbolsByAmPm key found in the text picks the DateFormatSymbols. These
                    // symbols are used only by the mode 1 and mode 2 loops.
                    if (!localMarker) {
                        for (Object marker : SelmeMexUtils.symbolsByAmPm.keySet()) {
                            if (text.contains((String) marker)) {
                                symbols = (DateFormatSymbols) SelmeMexUtils.symbolsByAmPm.get(marker);
                                break;
                            }
                        }
                    }
                }
                if (date == null || date.before(this.minDate) || date.after(this.maxDate)) {
                    this.normalizeMode = 1;
                    String candidate = normalizeDate(dateText);
                    // Unlike the first three attempts, these loops accept a date only strictly
                    // between minDate and maxDate; a parsed but out-of-range date keeps the loop
                    // going and is checked again by the next stage.
                    for (SimpleDateFormat format : formats) {
                        this.dateFormat = format;
                        this.dateFormat.setLenient(false);
                        // Setting the symbols changes that format object, and dateFormat keeps
                        // pointing to it after this message.
                        this.dateFormat.setDateFormatSymbols(symbols);
                        try {
                            date = this.dateFormat.parse(candidate);
                            if (date.after(this.minDate) && date.before(this.maxDate)) {
                                break parsing;
                            }
                        } catch (ParseException ignored) {
                        }
                    }
                }
                if (date == null || date.before(this.minDate) || date.after(this.maxDate)) {
                    // Mode 2 rebuilds the text as "d/M/y h:m" from its number groups, so only
                    // patterns containing "/" are tried; a parse failure moves straight on to the
                    // next format.
                    this.normalizeMode = 2;
                    String candidate = normalizeDate(dateText);
                    for (SimpleDateFormat format : formats) {
                        this.dateFormat = format;
                        this.dateFormat.setLenient(false);
                        this.dateFormat.setDateFormatSymbols(symbols);
                        if (this.dateFormat.toPattern().contains("/")) {
                            try {
                                date = this.dateFormat.parse(candidate);
                            } catch (ParseException ignored) {
                                continue;
                            }
                            if (date.after(this.minDate) && date.before(this.maxDate)) {
                                break parsing;
                            }
                        }
                    }
                }
                if (date == null || date.before(this.minDate) || date.after(this.maxDate)) {
                    // Mode 3 keeps only digits and separators, so AM/PM text is gone and patterns
                    // with an "a" field are skipped; this loop does not set symbols.
                    this.normalizeMode = 3;
                    String candidate = normalizeDate(dateText);
                    for (SimpleDateFormat format : formats) {
                        this.dateFormat = format;
                        this.dateFormat.setLenient(false);
                        if (this.dateFormat.toPattern().contains("a")) {
                            continue;
                        }
                        try {
                            date = this.dateFormat.parse(candidate);
                            if (date.after(this.minDate) && date.before(this.maxDate)) {
                                break parsing;
                            }
                        } catch (ParseException ignored) {
                        }
                    }
                }
                // A date that is still null or out of range is dropped and recorded. The entry is
                // "line: date text # ", and analyze aborts once more than two have piled up.
                if (date == null || date.before(this.minDate) || date.after(this.maxDate)) {
                    date = null;
                    this.unparsedDateCount++;
                    this.unparsedDates = this.unparsedDates + this.messageStartLine + ": " + dateText + " # ";
                }
            }
        }
        // Dates dropped above, by the length, digit or layout checks or after every attempt, end
        // the message here, before any per-message counter changes.
        if (date == null) {
            return;
        }
        // The first accepted date of the instance fixes the reference layout; since reset keeps
        // these fields, a later analyze compares against a layout found in an earlier run.
        if (this.detectedFormat == null) {
            this.detectedFormat = this.dateFormat;
            this.firstDateText = dateText;
            this.firstDateSeparators = dateText.replaceAll("[^\\/\\.\\-\\\u5e74\\\u6708\\\u65e5\\:]+", "");
            this.firstDateFieldCount = this.firstDateText.replaceAll("(\\p{N}+)[^\\p{N}]+", "$1@").split("@").length;
        }
        // The from and to filters come after detection, so messages outside the range still set
        // the layout but are not counted; both bounds are inclusive.
        if (from != null && date.before(from)) {
            return;
        }
        if (to != null && date.after(to)) {
            return;
        }
        String user = message.substring(dashIndex + 3, colonIndex);
        if (onlyUser != null && !user.equals(onlyUser)) {
            return;
        }
        // Counts start at 1 for a user seen here for the first time; zeros pre-filled by analyze
        // are incremented the same way.
        this.messagesPerUser.put(user, this.messagesPerUser.containsKey(user) ? this.messagesPerUser.get(user) + 1 : 1);
        this.messageCount++;
        // Lowercasing here makes the word and host tallies case-insensitive.
        String text = message.substring(colonIndex + 2).toLowerCase();
        StringBuilder userText;
        // A user's bodies are joined with no separator; each one ends in the newline analyze
        // appended, which keeps lines apart.
        if (this.textByUser.containsKey(user)) {
            userText = this.textByUser.get(user);
            userText.append(text);
        } else {
            userText = new StringBuilder(text);
        }
        this.textByUser.put(user, userText);
        // "dd/MM/yyyy HH:mm" cut to 10 characters gives the day key, such as "12/03/2021", and
        // dropping its first 3 characters gives the month key "03/2021".
        String day = this.displayFormat.format(date).substring(0, 10);
        this.messagesPerDay.put(day, this.messagesPerDay.containsKey(day) ? this.messagesPerDay.get(day) + 1 : 1);
        String month = day.substring(3);
        this.messagesPerMonth.put(month, this.messagesPerMonth.containsKey(month) ? this.messagesPerMonth.get(month) + 1 : 1);
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int dayOfWeek = instance.get(Calendar.DAY_OF_WEEK);
        // Week starts on Monday: Sunday goes last
        int index = dayOfWeek == Calendar.SUNDAY ? 8 : dayOfWeek;
        // Calendar.MONDAY is 2, so Monday maps to weekDays[0]; Sunday, which is 1, is first turned
        // into 8 and maps to weekDays[6].
        String weekDay = this.weekDays[index - 2];
        this.messagesPerWeekDay.put(weekDay, this.messagesPerWeekDay.containsKey(weekDay) ? this.messagesPerWeekDay.get(weekDay) + 1 : 1);
        // Two-digit 24-hour keys match the "00" to "23" keys analyze pre-filled.
        String hour = this.hourFormat.format(date);
        this.messagesPerHour.put(hour, this.messagesPerHour.containsKey(hour) ? this.messagesPerHour.get(hour) + 1 : 1);
        // The first map keeps the date of the earliest-read message of each user, and the next
        // line overwrites the second map with the date of the latest-read one.
        if (!this.firstMessageByUser.containsKey(user)) {
            this.firstMessageByUser.put(user, date);
        }
        this.lastMessageByUser.put(user, date);
    }

    /**
     * Prepares a date text for parsing: 0 leaves it, 1 drops commas, 2 rebuilds it from its number groups,
     * 3 keeps only numbers and separators.
     */
    public final String normalizeDate(String str) {
        // Seconds are dropped only once hasSeconds is set, and non-breaking spaces become plain
        // spaces in every mode, mode 0 included.
        String text = (this.hasSeconds ? str.replaceAll("(:\\p{N}{2}):\\p{N}{2}", "$1") : str).replace("\u00a0", " ");
        int mode = this.normalizeMode;
        if (mode == 0) {
            return text;
        }
        String rebuilt = "";
        String result;
        if (mode == 1) {
            // Mode 1 removes every comma and one two-character sequence, so "12/03/21, 14:05"
            // becomes "12/03/21 14:05".
            result = text.replace(",", "").replace("\u060c\u200f", "");
        } else {
            if (mode == 2) {
                // Mode 2 example: "12.03.21, 2:05 pm" yields the groups "12", "03", "21", "2",
                // "05" and the tail " pm", which the separators join into "12/03/21 2:05 pm".
                Matcher matcher = this.numberGroupPattern.matcher(text);
                int i = 0;
                while (matcher.find()) {
                    rebuilt = rebuilt + matcher.group(0) + this.separators[i];
                    i++;
                }
                return rebuilt.trim();
            }
            // Modes other than 0 to 3 give the empty string, which no format parses.
            if (mode != 3) {
                return "";
            }
            // Mode 3 first deletes all but digits, whitespace and ":/.-", then turns runs of 3 or
            // more non-digits, the non-digit tail and runs of 2 or more whitespace into one space;
            // "12/03/21, 2:05 pm" ends as "12/03/21 2:05".
            result = text.replaceAll("[^\\p{N}\\s\\:\\/\\.\\-]", "").replaceAll("[^\\p{N}]{3,}|[^\\p{N}]*$|[\\s]{2,}", " ");
        }
        return result.trim();
    }

    public final void appendLine(String str) {
        // Each call adds one line break, so appendLine("") puts a blank line between a section
        // title and its rows.
        this.html.append(str).append("<br/>");
    }

    public final File writeHtmlFile(String chatName, StringBuilder page, String suffix) throws IOException {
        // Only letters and decimal digits of the chat name are kept in the file name, and an
        // existing file with the same name is overwritten.
        File file = new File(this.activity.getApplicationContext().getFilesDir().getPath(),
                "SelmeMex_" + chatName.replaceAll("[^\\p{L}\\p{Nd}]", "") + "_" + suffix + ".html");
        // try-with-resources closes the writer even when append throws; the exception still
        // reaches the caller.
        try (Writer writer = new FileWriter(file)) {
            writer.append(page);
        }
        return file;
    }

    public final StringBuilder buildPage(String chatName, StringBuilder body) {
        // Wraps body in a full page: title, inline styles keyed to the section ids that analyze
        // emits, a header block that a script shows only outside the app, the statistics heading
        // with chat name and selected user, then the body and the footers.
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head>");
        // Chat and user names are HTML-encoded wherever they reach the page.
        page.append("<title>Chat Stats - " + TextUtils.htmlEncode(chatName) + "</title>");
        page.append("<meta http-equiv='content-type' content='text/html; charset=utf-8' /><meta name='viewport' content='width=device-width' /><meta name='theme-color' content='#000' /><style>body{background-color: #ddd; background-image: url(file:///android_asset/fondoLineas.png), url(https://images.example/fondoLineas.png);}.resumen{font-size: small;padding-left: 5px; font-family: monospace; color: #333 !important; font-weight: initial;}.seccion{margin-top: 20px; background-color: #ffffff; padding: 6px 10px 10px 9px; margin-right: 3vw; border-radius: 7.5px; box-shadow: 2px 2px 4px #999; display: inline-block;}.titulo_seccion{font-family: sans-serif; font-style: italic; }#estadisticas span{color:#35cd96}#resumen span{color:#6bcbef}#num_mensajes span{color:#c03f8c}#num_palabras span{color:#91ab01}#num_letras span{color:#e98c58}#num_medio_letras span{color:#c8a74b}#num_ficheros span{color:#4578cd}#num_emojis span{color:#df3573}#num_links span{color:#63b662}#mensajes_por_dia span{color:#8274c8}#mensajes_por_hora span{color:#e13c4e}#mensajes_por_mes span{color:#999970}#dias_con_mas_mensajes span{color:#48a6d0}#mensajes_ultimos_dias span{color:#1db483}#primer_mensaje span{color:#9d50b0}#ultimo_mensaje span{color:#d1a075}#palabras_mas_usadas span{color:#8393ca}#emojis_mas_usados span{color:#e179be}#top_emojis_por_usuario span{color:#42ac9a}#webs_mas_usadas span{color:#5a97ee}#top_webs_por_usuario span{color:#bb447a}#estadisticas span.barra{background-color:rgba(53,205,150,0.87)}#resumen span.barra{background-color: rgba(106,203,239,0.87)}#num_mensajes span.barra{background-color:rgba(192,62,140,0.87)}#num_palabras span.barra{background-color:rgba(144,171,0,0.87)}#num_letras span.barra{background-color:rgba(233,140,88,0.87)}#num_medio_letras span.barra{background-color:rgba(200,166,75,0.87)}#num_ficheros span.barra{background-color:rgba(68,120,204,0.87)}#num_emojis span.barra{background-color:rgba(223,52,114,0.87)}#num_links span.barra{background-color:rgba(98,181,97,0.87)}#mensajes_por_dia span.barra{background-color:rgba(129,115,200,0.87)}#mensajes_por_hora span.barra{background-color:rgba(225,60,77,0.87)}#mensajes_por_mes span.barra{background-color:rgba(178,178,128,0.87)}#dias_con_mas_mensajes span.barra{background-color:rgba(72,165,208,0.87)}#mensajes_ultimos_dias span.barra{background-color:rgba(29,180,130,0.87)}#primer_mensaje span.barra{background-color:rgba(157,80,175,0.87)}#ultimo_mensaje span.barra{background-color:rgba(209,159,117,0.87)}#palabras_mas_usadas span.barra{background-color:rgba(130,147,202,0.87)}#emojis_mas_usados span.barra{background-color:rgba(225,120,189,0.87)}#top_emojis_por_usuario span.barra{background-color:rgba(66,172,153,0.87)}#webs_mas_usadas span.barra{background-color:rgba(90,150,238,0.87)}#top_webs_por_usuario span.barra{background-color:rgba(187,67,121,0.87)}.barra{display: inline-block;margin-bottom: 1px;}@media print{span.barra{-webkit-print-color-adjust:exact;}}.dato{line-height: 1.3; font-family: sans-serif; color: #333 !important; font-weight: initial; font-size: smaller;}</style></head><body>");
        page.append("<div id='cabecera' style=\"display:none;\"><table style=\"font-family: sans-serif;white-space: nowrap;font-weight: bold;\"><tbody><tr><td style=\"padding-right: 10px;\"><img src=\"https://images.example/LOGO.png\" onerror=\"this.style.display='none'\" style=\"width: 4em;border-radius: 10px;box-shadow: rgb(136, 136, 136) 2px 2px 2px;vertical-align: middle;\" /></td><td>Chat Stats<br/>"
                + this.activity.getApplicationContext().getResources().getString(R.string.app_description) + "<br/>"
                + this.activity.getApplicationContext().getResources().getString(R.string.get_app_text)
                + " <a href='https://play.google.com/store/apps/details?id=com.example.android.selmemex' target=\"_blank\" style=\"color:black\">Google Play</a></td></tr></tbody></table><hr style=\"width:100%\" /></div>");
        // The header is shown only when the user agent does not contain "SelmeMex".
        page.append("<script>function isApp(){return navigator.userAgent.includes('SelmeMex');}if(!isApp()){document.getElementById('cabecera').style.display='inline'};</script><div style='font-family: monospace; white-space: nowrap; font-weight: bold; letter-spacing: 0.3px;'>");
        // The heading holds the name cut to 55 characters and, when a single user was selected, a
        // second line with that user cut to 50.
        String title = TextUtils.htmlEncode(SelmeMexUtils.truncate(55, chatName));
        String header = this.selectedUser != null
                ? HtmlUtils.concat(title, "<br/>").append(this.activity.getApplicationContext().getResources().getString(R.string.user))
                .append(": ").append(TextUtils.htmlEncode(SelmeMexUtils.truncate(50, this.selectedUser))).toString() : title;
        page.append("<div class='seccion' id='estadisticas'><span class='titulo_seccion'>"
                + this.activity.getApplicationContext().getResources().getString(R.string.chat_statistics)
                + "</span><br/><br/><span class='dato' style='font-weight: bold;vertical-align: super;'>" + header
                + "&nbsp;&nbsp;</span><br/></div><br/>");
        page.append(body);
        page.append("</div>");
        // The thanks footer is added only when at least one message was counted.
        if (this.messageCount > 0) {
            page.append("<br/><br/><br/><div style='font-family: sans-serif; font-weight: bold; white-space: nowrap;'>"
                    + this.activity.getApplicationContext().getResources().getString(R.string.thanks_text) + "<br/>"
                    + this.activity.getApplicationContext().getResources().getString(R.string.rate_app_text)
                    + " <a href='https://play.google.com/store/apps/details?id=com.example.android.selmemex' style='color:black'>Google Play</a>.&nbsp;&nbsp;&nbsp;</div>");
        }
        return page.append("<br/><div style='font-family: sans-serif; font-size:smaller; white-space: nowrap;'>WhatsApp is a registered trademark of WhatsApp Inc.<br />This service is not related in any way to WhatsApp Inc.</div><br/><br/></body></html>");
    }

    /**
     * Runs one analysis and returns a map whose "status" is "OK", "CANCELADO" or an "ERROR. "
     * share text; only "OK" maps carry the file, user list, first and last dates and the total.
     * Unless both from and to are null, the returned users, dates and total come from the activity
     * rather than from this run. May call itself once when the detected format changes.
     */
    public final HashMap analyze(MainActivity mainActivity, Uri uri, String chatName, Date from, Date to, String onlyUser)
            throws IOException {
        reset();
        this.activity = mainActivity;
        this.selectedUser = onlyUser;
        Integer zero = 0;
        // When both bounds are given, every known user starts at 0 in the per-user maps;
        // removeZeros drops those that stay 0 before ranking.
        if (from != null && to != null) {
            String[] users = mainActivity.chatUsers;
            if (users != null) {
                for (String user : users) {
                    this.messagesPerUser.put(user, zero);
                    this.wordsPerUser.put(user, zero);
                    this.lettersPerUser.put(user, zero);
                    this.averageLettersPerUser.put(user, zero);
                    this.filesPerUser.put(user, zero);
                    this.emojisPerUser.put(user, zero);
                    this.linksPerUser.put(user, zero);
                }
            }
        }
        // Day names are read from the resources on each run, so the labels follow the current
        // resources.
        this.weekDays[0] = mainActivity.getApplicationContext().getResources().getString(R.string.monday);
        this.weekDays[1] = mainActivity.getApplicationContext().getResources().getString(R.string.tuesday);
        this.weekDays[2] = mainActivity.getApplicationContext().getResources().getString(R.string.wednesday);
        this.weekDays[3] = mainActivity.getApplicationContext().getResources().getString(R.string.thursday);
        this.weekDays[4] = mainActivity.getApplicationContext().getResources().getString(R.string.friday);
        this.weekDays[5] = mainActivity.getApplicationContext().getResources().getString(R.string.saturday);
        this.weekDays[6] = mainActivity.getApplicationContext().getResources().getString(R.string.sunday);
        for (int i = 0; i < this.weekDays.length; i++) {
            this.messagesPerWeekDay.put(this.weekDays[i], zero);
        }
        for (int i = 0; i < 24; i++) {
            this.messagesPerHour.put(String.format("%02d", Integer.valueOf(i)), zero);
        }
        // Runs on the first call only, since reset keeps dateFormat; dateFormat gets a digits-only
        // pattern to try first, and parseMessage's fallbacks take over when it fails.
        if (this.dateFormat == null) {
            // The locale's short date and short time format, used for the second fallback and
            // quoted in the error status.
            this.shortFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
            // The skeleton "dMyjm" asks for day, month, year, the locale's preferred hour field
            // and minute; API 24 and up use the ICU generator, older levels the
            // android.text.format helper.
            this.bestPatternFormat = Build.VERSION.SDK_INT >= 24
                    ? new SimpleDateFormat(DateTimePatternGenerator.getInstance(Locale.getDefault()).getBestPattern("dMyjm"),
                    Locale.getDefault())
                    : new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
                    "dMyjm"), Locale.getDefault());
            this.bestPatternFormat.setLenient(false);
            this.dateFormat = new SimpleDateFormat("yyyymmddhhmmss");
            this.dateFormat.setLenient(false);
        }
        // Input is decoded as UTF-8 whatever the device default charset is.
        InputStream stream = mainActivity.getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        this.lineCount = 0;
        this.messageStartLine = 0;
        String preview = "";
        try {
            StringBuilder current = new StringBuilder("");
            String line;
            while ((line = reader.readLine()) != null) {
                // Chats exported as "[date] user: text" are read as "date - user: text"
                if (++this.lineCount == 1 && line.startsWith("[") && line.contains("] ")) {
                    this.bracketFormat = true;
                }
                if (this.bracketFormat) {
                    // Every "[" is removed and "] " becomes " - ", so "[12/03/21, 14:05:33] user1:
                    // hi" reads as "12/03/21, 14:05:33 - user1: hi".
                    line = line.replace("[", "").replace("] ", " - ");
                }
                // The newline is put back because readLine strips it, and both mediaPattern and
                // the joining of lines in textByUser depend on it.
                String lineText = line + "\n";
                // Checked before each line is handled, so a cancel takes effect at the next line
                // read.
                if (this.cancelled) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("status", "CANCELADO");
                    return result;
                }
                // The run aborts on reading the line after the third unparsed date is logged; the
                // error text carries the first date, the log, the message count and the short
                // pattern.
                if (this.unparsedDateCount > 2) {
                    HashMap<String, Object> result = new HashMap<>();
                    String pattern = this.shortFormat.toPattern();
                    result.put("status", "ERROR. " + SelmeMexUtils.buildShareText(mainActivity,
                            "0: " + this.firstDateText + " # " + this.unparsedDates + " ... " + this.messageCount + ": " + pattern));
                    return result;
                }
                int dashIndex = lineText.indexOf(" - ");
                int colonIndex = lineText.indexOf(": ");
                // A line with " - " before its first ": " starts a new message, so the block
                // collected so far is parsed first and a fresh block begins with this line.
                if (dashIndex > -1 && colonIndex > dashIndex) {
                    if (!current.toString().equals("")) {
                        parseMessage(current.toString(), from, to, onlyUser);
                    }
                    this.messageStartLine = this.lineCount;
                    current = new StringBuilder(lineText);
                } else if (dashIndex > -1 && colonIndex == -1) {
                    if (lineText.substring(0, dashIndex).replaceAll("[\\P{N}]", "").length() < 7) {
                        current.append(lineText);
                    }
                } else {
                    // Any other line continues the current message's body.
                    current.append(lineText);
                }
                // The preview grows while shorter than 150 characters and only until the first
                // message is counted, so the last line added may take it past that length.
                if (this.messageCount == 0 && preview.length() < 150) {
                    preview = preview + this.lineCount + ": " + lineText;
                }
            }
            // The last block has no following start line to trigger it, so it is parsed here.
            if (!current.toString().equals("")) {
                parseMessage(current.toString(), from, to, onlyUser);
            }
        } catch (IOException ignored) {
            // A read error ends the chat; what was read so far is analysed
        } finally {
            // Every way out of the loop, a return included, closes the reader and its stream
            reader.close();
        }
        // Only unfiltered runs report an error for zero messages; every letter in the preview
        // becomes "x" before it goes into the share text, and the line count is appended.
        if (from == null && to == null && this.messageCount == 0) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("status", "ERROR. " + SelmeMexUtils.buildShareText(mainActivity,
                    SelmeMexUtils.truncate(150, preview).replaceAll("\\p{L}", "x") + " ... " + this.lineCount));
            return result;
        }
        // The format changed while reading: read the whole chat again with it
        if (this.firstPass && !this.dateFormat.equals(this.detectedFormat)) {
            // Cleared before the call so the nested run cannot repeat the re-read; its result is
            // returned as it is, and its reset discards this run's counters.
            this.firstPass = false;
            return analyze(mainActivity, uri, chatName, from, to, onlyUser);
        }
        // Works on each user's joined, lowercased text; each stage removes what it counted before
        // the next one runs, in the order media, links, emojis, letters, so nothing is counted
        // twice.
        for (Map.Entry<String, StringBuilder> entry : this.textByUser.entrySet()) {
            String key = entry.getKey();
            String text = entry.getValue().toString();
            Matcher mediaMatcher = this.mediaPattern.matcher(text);
            int files = 0;
            while (mediaMatcher.find()) {
                files++;
            }
            this.filesPerUser.put(key, files);
            this.fileCount += files;
            // Removing media lines keeps any link or emoji inside them out of the later counts.
            String withoutMedia = text.replaceAll(this.mediaPattern.pattern(), "");
            Matcher linkMatcher = this.urlPattern.matcher(withoutMedia);
            int links = 0;
            while (linkMatcher.find()) {
                try {
                    String group = linkMatcher.group();
                    if (!group.startsWith("http")) {
                        group = "http://" + group;
                    }
                    String host = group.substring(group.indexOf("//") + 2).replaceAll("\\/.*", "").replace("www.", "")
                            .replaceFirst("^m\\.", "");
                    this.webs.add(host);
                    links++;
                    if (!this.websByUser.containsKey(key)) {
                        this.websByUser.put(key, new ArrayList<>());
                    }
                    this.websByUser.get(key).add(host);
                } catch (Exception unused) {
                }
            }
            this.linksPerUser.put(key, links);
            this.linkCount += links;
            // Links are removed so their letters and any symbols in them do not reach the emoji
            // and word counts.
            String withoutLinks = withoutMedia.replaceAll(this.urlPattern.pattern(), "");
            Matcher emojiMatcher = this.emojiPattern.matcher(withoutLinks);
            int emojiTotal = 0;
            while (emojiMatcher.find()) {
                this.emojis.add(emojiMatcher.group());
                emojiTotal++;
                if (!this.emojisByUser.containsKey(key)) {
                    this.emojisByUser.put(key, new ArrayList<>());
                }
                this.emojisByUser.get(key).add(emojiMatcher.group());
            }
            this.emojisPerUser.put(key, emojiTotal);
            this.emojiCount += emojiTotal;
            // Emojis and then every non-letter become spaces, so digits, punctuation and newlines
            // split words and only letters count toward letterCount.
            String letters = withoutLinks.replaceAll(this.emojiPattern.pattern(), " ").replaceAll("\\P{L}", " ");
            // Splitting on whitespace yields a leading empty string when the text starts with a
            // space, which the word count below leaves out.
            String[] split = letters.replaceAll("\n", "").split("\\s+");
            this.words.addAll(Arrays.asList(split));
            // Example: " ab cd" splits into "", "ab" and "cd" and counts 2 words.
            int userWords = split.length > 0 && split[0].isEmpty() ? split.length - 1 : split.length;
            this.wordsPerUser.put(key, userWords);
            this.wordCount += userWords;
            int userLetters = letters.replaceAll(" ", "").length();
            this.lettersPerUser.put(key, userLetters);
            this.letterCount += userLetters;
            // Average letters per message, rounded: 523 letters over 10 messages gives 52.
            // messagesPerUser holds the user, because only counted messages add text.
            this.averageLettersPerUser.put(key, (int) Math.round(userLetters * 1.0d / this.messagesPerUser.get(key).intValue()));
        }
        // Zero totals are dropped so rankings list only users with something to show.
        removeZeros(this.messagesPerUser);
        removeZeros(this.wordsPerUser);
        removeZeros(this.lettersPerUser);
        removeZeros(this.averageLettersPerUser);
        removeZeros(this.filesPerUser);
        removeZeros(this.emojisPerUser);
        removeZeros(this.linksPerUser);
        LinkedHashMap<String, Integer> messageRanking = sortByValue(this.messagesPerUser, 1);
        LinkedHashMap<String, Integer> wordRanking = sortByValue(this.wordsPerUser, 1);
        LinkedHashMap<String, Integer> letterRanking = sortByValue(this.lettersPerUser, 1);
        LinkedHashMap<String, Integer> averageRanking = sortByValue(this.averageLettersPerUser, 1);
        LinkedHashMap<String, Integer> fileRanking = sortByValue(this.filesPerUser, 1);
        LinkedHashMap<String, Integer> emojiRanking = sortByValue(this.emojisPerUser, 1);
        LinkedHashMap<String, Integer> linkRanking = sortByValue(this.linksPerUser, 1);
        // Date rankings use order -1; the summary takes the first value of the first-date ranking
        // and the last value of the last-date ranking unless from or to is given.
        LinkedHashMap<String, Date> firstByUser = sortByValue(this.firstMessageByUser, -1);
        LinkedHashMap<String, Date> lastByUser = sortByValue(this.lastMessageByUser, -1);
        if (from == null && firstByUser.size() > 0) {
            this.firstMessage = new LinkedList<>(firstByUser.values()).getFirst();
        } else {
            this.firstMessage = from;
        }
        if (to == null && lastByUser.size() > 0) {
            this.lastMessage = new LinkedList<>(lastByUser.values()).getLast();
        } else {
            this.lastMessage = to;
        }
        // Each section below is a div whose id picks its colors from buildPage's styles; titles
        // and rows go into html through appendLine.
        long daysBetween = SelmeMexUtils.daysBetween(this.firstMessage, this.lastMessage);
        appendLine("<div class='seccion' id='resumen'><span class='titulo_seccion'>"
                + mainActivity.getApplicationContext().getResources().getString(R.string.summary) + "</span>");
        appendLine("");
        if (this.firstMessage != null && this.lastMessage != null) {
            appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.first_message)
                    + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + this.displayFormat.format(this.firstMessage)
                    + "</span>");
            appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.last_message)
                    + " <span class='barra'style='width:2vw'>&nbsp;</span> <span class='dato'>" + this.displayFormat.format(this.lastMessage)
                    + "</span>");
            appendLine("");
        }
        // Marks message counts from 39901 to 40000 inclusive when the multipleShare flag is set. This
        // adds " *" to the total and a note with a link at the end of the report.
        boolean nearExportLimit = mainActivity.multipleShare && this.messageCount > 39900 && this.messageCount < 40001;
        appendLine(new StringBuilder()
                .append(mainActivity.getApplicationContext().getResources().getString(R.string.messages))
                .append(" <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>")
                .append(this.messageCount)
                .append(nearExportLimit ? " *" : "")
                .append("</span>").toString());
        appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.words) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + this.wordCount + "</span>");
        appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.letters) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + this.letterCount + "</span>");
        appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.files) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + this.fileCount + "</span>");
        appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.emojis) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + this.emojiCount + "</span>");
        appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.links) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + this.linkCount + "</span>");
        appendLine("</div>");
        // Each per-user section appears only when its chat-wide total is above 0.
        if (this.messageCount > 0) {
            appendLine("<div class='seccion' id='num_mensajes'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.messages_per_user) + "</span>");
            appendLine("");
            printRanking(messageRanking);
            appendLine("</div>");
        }
        if (this.wordCount > 0) {
            appendLine("<div class='seccion' id='num_palabras'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.words_per_user) + "</span>");
            appendLine("");
            printRanking(wordRanking);
            appendLine("</div>");
        }
        if (this.letterCount > 0) {
            appendLine("<div class='seccion' id='num_letras'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.letters_per_user) + "</span>");
            appendLine("");
            printRanking(letterRanking);
            appendLine("</div>");
        }
        if (this.letterCount > 0) {
            appendLine("<div class='seccion' id='num_medio_letras'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.average_letters) + "</span>");
            appendLine("");
            printRanking(averageRanking);
            appendLine("</div>");
        }
        if (this.fileCount > 0) {
            appendLine("<div class='seccion' id='num_ficheros'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.files_per_user) + "</span>");
            appendLine("");
            printRanking(fileRanking);
            appendLine("</div>");
        }
        if (this.emojiCount > 0) {
            appendLine("<div class='seccion' id='num_emojis'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.emojis_per_user) + "</span>");
            appendLine("");
            printRanking(emojiRanking);
            appendLine("</div>");
        }
        if (this.linkCount > 0) {
            appendLine("<div class='seccion' id='num_links'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.links_per_user) + "</span>");
            appendLine("");
            printRanking(linkRanking);
            appendLine("</div>");
        }
        if (this.messageCount > 0) {
            appendLine("<div class='seccion' id='mensajes_por_dia'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.messages_per_weekday) + "</span>");
            appendLine("");
            printBars(this.messagesPerWeekDay);
            appendLine("</div>");
        }
        if (this.messageCount > 0) {
            appendLine("<div class='seccion' id='mensajes_por_hora'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.messages_per_hour) + "</span>");
            appendLine("");
            printBars(this.messagesPerHour);
            appendLine("</div>");
        }
        // The month, top-day and last-days sections need more than one day between first and last
        // message, as measured by SelmeMexUtils.daysBetween.
        if (this.messageCount > 0 && this.messagesPerMonth.size() > 0 && daysBetween > 1) {
            appendLine("<div class='seccion' id='mensajes_por_mes'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.messages_per_month) + "</span>");
            appendLine("");
            // Element 0 of the order-1 ranking is used as the month maximum, and fillMonths adds
            // zero rows for months with no messages; the limit 9999 lets every month print.
            Integer maxPerMonth = (Integer) sortByValue(this.messagesPerMonth, 1).values().toArray()[0];
            printBarsScaled(fillMonths(this.messagesPerMonth, this.firstMessage, this.lastMessage), maxPerMonth, 9999);
            appendLine("</div>");
        }
        if (this.messageCount > 0 && this.messagesPerDay.size() > 0 && daysBetween > 1) {
            appendLine("<div class='seccion' id='dias_con_mas_mensajes'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.days_most_messages) + "</span>");
            appendLine("");
            LinkedHashMap<String, Integer> dayRanking = sortByValue(this.messagesPerDay, 1);
            // printBarsScaled stops after limit + 1 rows, so the top-days list shows up to 21
            // days.
            printBarsScaled(dayRanking, (Integer) dayRanking.values().toArray()[0], 20);
            appendLine("</div>");
        }
        if (this.messageCount > 0 && this.messagesPerDay.size() > 0 && daysBetween > 1) {
            appendLine("<div class='seccion' id='mensajes_ultimos_dias'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.messages_last_days) + "</span>");
            appendLine("");
            printLastDays(this.messagesPerDay);
            appendLine("</div>");
        }
        if (this.messageCount > 0) {
            appendLine("<div class='seccion' id='primer_mensaje'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.first_message_per_user) + "</span>");
            appendLine("");
            printDates(firstByUser);
            appendLine("</div>");
        }
        if (this.messageCount > 0) {
            appendLine("<div class='seccion' id='ultimo_mensaje'>"
                    + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.last_message_per_user) + "</span>");
            appendLine("");
            printDates(lastByUser);
            appendLine("</div>");
        }
        // The four top lists below are built only on API level 24 and up.
        if (Build.VERSION.SDK_INT >= 24) {
            if (this.messageCount > 0) {
                appendLine("<div class='seccion' id='palabras_mas_usadas'>"
                        + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.most_used_words) + "</span>");
                appendLine("");
                // Only words that pass MinLengthPredicate(4) are counted, keeping the 99 most frequent.
                printTopList(topCounts(this.words, 4, 99), -1L);
                appendLine("</div>");
            }
            if (this.emojis.size() > 0) {
                appendLine("<div class='seccion' id='emojis_mas_usados'>"
                        + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.most_used_emojis) + "</span>");
                appendLine("");
                printTopList(topCounts(this.emojis, 1, 99), -1L);
                appendLine("</div>");
            }
            if (this.emojisByUser.size() > 0) {
                appendLine("<div class='seccion' id='top_emojis_por_usuario'>"
                        + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.top_emojis_per_user) + "</span>");
                // Each user's top 5 emojis are computed first so the largest top count over all
                // users can scale every user's bars alike.
                HashMap<String, List<Map.Entry<String, Long>>> topEmojisByUser = new HashMap<>();
                long max = 0L;
                for (Map.Entry<String, ArrayList<String>> userEmojis : this.emojisByUser.entrySet()) {
                    List<Map.Entry<String, Long>> top = topCounts(userEmojis.getValue(), 1, 5);
                    topEmojisByUser.put(userEmojis.getKey(), top);
                    // Every entry in emojisByUser holds at least one emoji, so get(0) always has
                    // an element.
                    long topCount = top.get(0).getValue();
                    if (topCount > max) {
                        max = topCount;
                    }
                }
                // Users are listed in emoji-ranking order; after removeZeros that map holds the
                // users with a non-zero emoji count, the same keys as emojisByUser.
                for (Map.Entry<String, Integer> row : emojiRanking.entrySet()) {
                    if (row.getValue().intValue() == 0) {
                        continue;
                    }
                    appendLine("");
                    appendLine(" <span class='dato' style='font-weight: bold;padding-left: 0px;'>"
                            + TextUtils.htmlEncode(SelmeMexUtils.truncate(50, row.getKey())) + "</span>");
                    appendLine("");
                    printTopList(topEmojisByUser.get(row.getKey()), max);
                }
                appendLine("</div>");
            }
            if (this.webs.size() > 0) {
                appendLine("<div class='seccion' id='webs_mas_usadas'>"
                        + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.most_shared_websites) + "</span>");
                appendLine("");
                printTopList(topCounts(this.webs, 1, 99), -1L);
                appendLine("</div>");
            }
            if (this.websByUser.size() > 0) {
                appendLine("<div class='seccion' id='top_webs_por_usuario'>"
                        + "<span class='titulo_seccion'>" + mainActivity.getApplicationContext().getResources().getString(R.string.top_websites_per_user) + "</span>");
                // Same two-step layout as the emoji section, for each user's top 5 hosts.
                HashMap<String, List<Map.Entry<String, Long>>> topWebsByUser = new HashMap<>();
                long max = 0L;
                for (Map.Entry<String, ArrayList<String>> userWebs : this.websByUser.entrySet()) {
                    List<Map.Entry<String, Long>> top = topCounts(userWebs.getValue(), 1, 5);
                    topWebsByUser.put(userWebs.getKey(), top);
                    long topCount = top.get(0).getValue();
                    if (topCount > max) {
                        max = topCount;
                    }
                }
                for (Map.Entry<String, Integer> row : linkRanking.entrySet()) {
                    if (row.getValue().intValue() == 0) {
                        continue;
                    }
                    appendLine("");
                    appendLine(" <span class='dato' style='font-weight: bold;padding-left: 0px;'>"
                            + TextUtils.htmlEncode(SelmeMexUtils.truncate(50, row.getKey())) + "</span>");
                    appendLine("");
                    printTopList(topWebsByUser.get(row.getKey()), max);
                }
                appendLine("</div>");
            }
        }
        if (nearExportLimit) {
            appendLine("<div class='seccion' style='white-space: normal; padding-top: 0px; font-family: sans-serif; font-size: smaller; font-weight: normal;'>");
            appendLine(mainActivity.getApplicationContext().getResources().getString(R.string.export_limit_note)
                    + ": <a href='https://faq.whatsapp.com/android/chats/how-to-save-your-chat-history' style='color:#000;'>https://faq.whatsapp.com/android/chats/how-to-save-your-chat-history</a>");
            appendLine("</div>");
        }
        int index = 0;
        StringBuilder page = buildPage(chatName, this.html);
        String[] chatUsers;
        int total;
        // An unfiltered run returns users in message-ranking order and its own count; otherwise
        // the activity's stored users, dates and total go into the result.
        if (from == null && to == null) {
            chatUsers = new String[messageRanking.size()];
            Iterator<Map.Entry<String, Integer>> iterator = messageRanking.entrySet().iterator();
            while (iterator.hasNext()) {
                chatUsers[index] = iterator.next().getKey();
                index++;
            }
            total = this.messageCount;
        } else {
            chatUsers = mainActivity.chatUsers;
            this.firstMessage = mainActivity.firstMessageDate;
            this.lastMessage = mainActivity.lastMessageDate;
            total = mainActivity.messageCount;
        }
        // The suffix is the current time in milliseconds without its first 8 digits; it goes into
        // the file name and the "random" entry.
        String suffix = String.valueOf(new Date().getTime()).substring(8);
        File file = writeHtmlFile(chatName, page, suffix);
        HashMap<String, Object> result = new HashMap<>();
        result.put("random", suffix);
        result.put("chatName", chatName);
        result.put("uri", uri);
        result.put("selmeMexFile", file);
        result.put("usuarios", chatUsers);
        result.put("firstMensaje", this.firstMessage);
        result.put("lastMensaje", this.lastMessage);
        result.put("numMensajes", total);
        result.put("status", "OK");
        int count = this.messageCount;
        // usageCount is left alone for 1 to 100 messages, raised by 1 for 101 to 39900 and set to
        // -100 for 0 or more than 39900.
        if (count != 0 && count <= 39900) {
            if (count <= 100) {
                return result;
            }
            mainActivity.usageCount = mainActivity.usageCount + 1;
        } else {
            mainActivity.usageCount = -100;
        }
        return result;
    }

    /**
     * Clears counters, collections and html and sets the accepted date range. The
     * format-detection fields keep their values across calls.
     */
    public final void reset() {
        this.html.setLength(0);
        this.lineCount = 0;
        this.messageStartLine = 0;
        this.messageCount = 0;
        this.wordCount = 0;
        this.letterCount = 0;
        this.fileCount = 0;
        this.emojiCount = 0;
        this.linkCount = 0;
        this.messagesPerUser = new HashMap<>();
        this.wordsPerUser = new HashMap<>();
        this.lettersPerUser = new HashMap<>();
        this.averageLettersPerUser = new HashMap<>();
        this.filesPerUser = new HashMap<>();
        this.emojisPerUser = new HashMap<>();
        this.linksPerUser = new HashMap<>();
        this.messagesPerDay = new LinkedHashMap<>();
        this.messagesPerMonth = new LinkedHashMap<>();
        this.messagesPerWeekDay = new LinkedHashMap<>();
        this.firstMessageByUser = new LinkedHashMap<>();
        this.lastMessageByUser = new LinkedHashMap<>();
        this.messagesPerHour = new LinkedHashMap<>();
        this.cancelled = false;
        this.activity = null;
        this.selectedUser = null;
        this.firstMessage = null;
        this.lastMessage = null;
        this.words = new ArrayList<>();
        this.emojis = new ArrayList<>();
        this.webs = new ArrayList<>();
        this.textByUser = new HashMap<>();
        this.emojisByUser = new HashMap<>();
        this.websByUser = new HashMap<>();
        this.maxDate = null;
        this.minDate = null;
        this.unparsedDateCount = 0;
        this.unparsedDates = "";
        // maxDate is this moment plus one day, so dates up to a day ahead of the device clock are
        // accepted.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        this.maxDate = tomorrow.getTime();
        Calendar earliest = Calendar.getInstance();
        // Calendar months count from 0, so month argument 1 is the second month; the time of day
        // stays the current one.
        earliest.set(2013, 1, 1);
        this.minDate = earliest.getTime();
    }

    /**
     * Scales each bar against the largest value, found in a first pass, so the top entry gets 50
     * before bar adds its 1; rows print in the map's order with names cut to 20 characters and
     * encoded.
     */
    public final void printRanking(LinkedHashMap<String, Integer> linkedHashMap) {
        Map.Entry<String, Integer> entry = null;
        for (Map.Entry<String, Integer> next : linkedHashMap.entrySet()) {
            if (entry == null || next.getValue().compareTo(entry.getValue()) > 0) {
                entry = next;
            }
        }
        // Row numbers are zero-padded to the digit count of the entry count: with 12 entries the
        // format is "%02d", giving "01" to "12".
        String str = "%0" + ("" + linkedHashMap.size()).length() + "d";
        int i = 1;
        for (String user : linkedHashMap.keySet()) {
            int intValue = linkedHashMap.get(user);
            // Example: 30 messages against a maximum of 120 gives 12.5, shown as 13.5vw.
            double width = intValue * 50.0f / entry.getValue().intValue();
            appendLine(HtmlUtils.concat(String.format(str, Integer.valueOf(i)), " ").append(bar(width))
                    .append(" <span class='dato'>").append(intValue).append(" : ")
                    .append(TextUtils.htmlEncode(SelmeMexUtils.truncate(20, user))).append("</span>").toString());
            i++;
        }
    }

    /**
     * Lists each key with its "dd/MM/yyyy HH:mm" date in map order, numbered like printRanking,
     * with fixed 2vw bars.
     */
    public final void printDates(LinkedHashMap<String, Date> linkedHashMap) {
        String str = "%0" + ("" + linkedHashMap.size()).length() + "d";
        int i = 1;
        for (String next : linkedHashMap.keySet()) {
            appendLine(HtmlUtils.concat(String.format(str, Integer.valueOf(i)), " <span class='barra' style='width:2vw'>&nbsp;</span> ")
                    .append(this.displayFormat.format(linkedHashMap.get(next)))
                    .append(" <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>")
                    .append(TextUtils.htmlEncode(SelmeMexUtils.truncate(20, next))).append("</span>").toString());
            i++;
        }
    }

    /**
     * Same scaling as printRanking, but each row is labelled with its key and has no row number;
     * used for week days and hours.
     */
    public final void printBars(LinkedHashMap<String, Integer> linkedHashMap) {
        Map.Entry<String, Integer> entry = null;
        for (Map.Entry<String, Integer> next : linkedHashMap.entrySet()) {
            if (entry == null || next.getValue().compareTo(entry.getValue()) > 0) {
                entry = next;
            }
        }
        for (String str : linkedHashMap.keySet()) {
            int intValue = linkedHashMap.get(str);
            double width = intValue * 50.0f / entry.getValue().intValue();
            appendLine(HtmlUtils.concat(str, " ").append(bar(width)).append(" <span class='dato'>").append(intValue)
                    .append("</span>").toString());
        }
    }

    /**
     * Uses the maximum given by the caller instead of scanning, and prints keys in map order until
     * limit + 1 rows have been written.
     */
    public final void printBarsScaled(LinkedHashMap<String, Integer> linkedHashMap, int max, int limit) {
        int row = 0;
        for (String str : linkedHashMap.keySet()) {
            int nextRow = row + 1;
            if (row > limit) {
                return;
            }
            int intValue = linkedHashMap.get(str);
            appendLine(HtmlUtils.concat(str, " ").append(bar(intValue * 50.0f / max)).append(" <span class='dato'>")
                    .append(intValue).append("</span>").toString());
            row = nextRow;
        }
    }

    /**
     * Copies the final 31 entries of the map in its order, finds their maximum and prints them
     * all; with 40 days the first 9 are skipped. Needs at least one entry, which analyze ensures
     * before calling.
     */
    public final void printLastDays(LinkedHashMap<String, Integer> linkedHashMap) {
        LinkedHashMap<String, Integer> lastDays = new LinkedHashMap<>();
        Map.Entry<String, Integer> entry = null;
        int i = 1;
        for (Map.Entry<String, Integer> day : linkedHashMap.entrySet()) {
            // Skip all but the last 31 days
            if (i <= linkedHashMap.size() - 31) {
                i++;
                continue;
            }
            lastDays.put(day.getKey(), day.getValue());
            if (entry == null || day.getValue().compareTo(entry.getValue()) > 0) {
                entry = day;
            }
        }
        printBarsScaled(lastDays, entry.getValue(), 31);
    }

    /**
     * Prints a ranked list of counted items; an empty list prints nothing and keys are cut to 30
     * characters.
     */
    public final void printTopList(List<Map.Entry<String, Long>> list, long max) {
        if (list.size() == 0) {
            return;
        }
        // A negative max means scale by the first entry, the highest count from topCounts; the
        // per-user sections instead pass one shared maximum so their bars compare across users.
        if (max < 0L) {
            max = list.get(0).getValue();
        }
        String str = "%0" + ("" + list.size()).length() + "d";
        int i = 1;
        for (Map.Entry<String, Long> entry : list) {
            // Example: 6 uses against a maximum of 24 gives 12.5, which bar shows as 13.5vw.
            double d = entry.getValue().longValue() * 50.0f / max;
            appendLine(HtmlUtils.concat(String.format(str, Integer.valueOf(i)), " ").append(bar(d))
                    .append(" <span class='dato'>").append(entry.getValue()).append(" : ")
                    .append(TextUtils.htmlEncode(SelmeMexUtils.truncate(30, entry.getKey()))).append("</span>").toString());
            i++;
        }
    }
}
