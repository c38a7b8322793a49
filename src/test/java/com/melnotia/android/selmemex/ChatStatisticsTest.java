/*
 * End-to-end Robolectric tests of MainActivity. Each test feeds in a chat through the file picker,
 * a share or view intent, or a zip, waits for the page, and checks the rendered report, menus,
 * dialogs and the intents that are sent. TestSupport helpers start the activity and read the
 * report. The local helpers build zips and drive the picker and the date and time dialogs, idling
 * the main looper after each positive click so the next dialog appears.
 */
package com.melnotia.android.selmemex;

import static com.melnotia.android.selmemex.TestSupport.chatUri;
import static com.melnotia.android.selmemex.TestSupport.finishPage;
import static com.melnotia.android.selmemex.TestSupport.reportText;
import static com.melnotia.android.selmemex.TestSupport.share;
import static com.melnotia.android.selmemex.TestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Opening, receiving and analysing chats, cancel and error, date range and share (JOBS 2 to 7). */
@RunWith(RobolectricTestRunner.class)
public class ChatStatisticsTest {
    /**
     * Six lines but five messages, because the fourth message runs on into a line without a
     * timestamp. The chat has one media placeholder, two links to the same domain and three emoji
     * of two kinds.
     */
    static final String CHAT = "14/01/2020, 09:15 - Ana: Good morning \uD83D\uDE00\uD83D\uDE00\n"
            + "14/01/2020, 09:20 - Luis: <Media omitted>\n"
            + "14/01/2020, 21:05 - Luis: Look at https://www.example.com/path and www.example.com\n"
            + "15/01/2020, 10:00 - Ana: First line\n"
            + "second line \uD83D\uDC4D\n"
            + "03/03/2020, 23:30 - Ana: bye\n";

    /**
     * Builds an in-memory zip with one UTF-8 entry; closing the stream in try-with-resources
     * writes the zip directory before the bytes are taken.
     */
    static byte[] zip(String entry, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Opens the picker from the menu, checks that it asks for text or zip documents, answers with
     * uri as if the user chose it, and waits for the report page.
     */
    static MainActivity pickFile(Uri uri) {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuOpen));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"text/plain", "application/zip"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        finishPage(activity);
        return activity;
    }

    /**
     * Idling the main looper runs the work the click posts, such as showing the next picker.
     */
    static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * month is zero-based, as in DatePicker, so 0 is January.
     */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        clickPositive(picker);
    }

    static TimePickerDialog pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        clickPositive(picker);
        return picker;
    }

    @Test
    public void openTextFromPickerLoadsReport() throws Exception {
        MainActivity activity = pickFile(chatUri("Family.txt", CHAT));
        // The report is saved as a file named after the chat with a numeric suffix, and the page
        // is loaded from its file URL.
        assertTrue(activity.webView.getUrl().matches("file:///.*/SelmeMex_Family_\\d+\\.html"));
        assertEquals("Family", activity.chatNameView.getText().toString());
        assertEquals(View.VISIBLE, activity.chatNameView.getVisibility());
        assertTrue(activity.optionsMenu.findItem(R.id.menuShare).isEnabled());
        assertTrue(activity.optionsMenu.findItem(R.id.menuHome).isEnabled());
    }

    @Test
    public void openZipUnpacksItsChatAndRefusesEntriesOutsideFilesDir() throws Exception {
        MainActivity activity = pickFile(chatUri("export.zip", zip("Chat with Ana.txt", CHAT)));
        assertEquals("Chat with Ana", activity.chatNameView.getText().toString());
        assertTrue(reportText(activity).contains("Messages # 5"));

        // The entry named ../evil.txt would resolve outside the files directory. It must be
        // refused with an Exception toast, which leaves the zip's own URI in use and writes
        // nothing outside.
        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "evil.txt");
        Uri unpacked = activity.resolveChatUri(chatUri("evil.zip", zip("../evil.txt", CHAT)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exception:"));
        assertTrue(unpacked.getPath().endsWith("evil.zip"));
        assertFalse(outside.exists());
    }

    @Test
    public void receivesSharedAndViewedChatsAndNarrowsCommonUsers() throws Exception {
        ActivityController<MainActivity> controller = start(share(chatUri("Shared.txt", CHAT)));
        MainActivity activity = controller.get();
        assertEquals("Shared", activity.chatNameView.getText().toString());
        assertFalse(activity.multipleShare);

        // Pausing, delivering a new ACTION_VIEW intent and resuming acts as a second chat arriving
        // while the activity runs.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, chatUri("Viewed.txt", CHAT))).resume();
        finishPage(activity);
        assertEquals("Viewed", activity.chatNameView.getText().toString());

        // A multiple share stores the chat's users as the common users; a later multiple share
        // narrows them to those also in the new chat, here only Ana.
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_SUBJECT, "WhatsApp Chat")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(Arrays.asList(chatUri("One.txt", CHAT))));
        controller.pause().newIntent(multiple).resume();
        finishPage(activity);
        assertTrue(activity.multipleShare);
        assertEquals(new HashSet<>(Arrays.asList("Ana", "Luis")), MainActivity.prefs.getStringSet("usuariosComunes", null));

        multiple.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(Arrays.asList(
                chatUri("Two.txt", "16/01/2020, 10:00 - Ana: hi\n16/01/2020, 10:05 - Eva: hello\n"))));
        controller.pause().newIntent(multiple).resume();
        finishPage(activity);
        assertEquals("Two", activity.chatNameView.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Ana")), MainActivity.prefs.getStringSet("usuariosComunes", null));
    }

    @Test
    public void reportHoldsTheChatsFigures() throws Exception {
        MainActivity activity = start(share(chatUri("Figures.txt", CHAT))).get();
        String report = reportText(activity);
        // Words and letters leave out the media line, links and emoji: 2+3+4+1 = 10 words and
        // 11+9+19+3 = 42 letters. The months list keeps an empty month with 0.
        for (String line : new String[]{"First message # 14/01/2020 09:15", "Last message # 03/03/2020 23:30",
                "Messages # 5", "Words # 10", "Letters # 42", "Files # 1", "Emojis # 3", "Links # 2",
                "1 # 3 : Ana\n2 # 2 : Luis", "1 # 11 : Ana\n2 # 5 : Luis", "Tuesday # 4\nWednesday # 1\nThursday # 0",
                "09 # 2", "21 # 1", "23 # 1", "01/2020 # 4\n02/2020 # 0\n03/2020 # 1", "14/01/2020 # 3",
                "1 # 14/01/2020 09:15 # Ana\n2 # 14/01/2020 09:20 # Luis", "1 # 2 : line",
                "1 # 2 : \uD83D\uDE00\n2 # 1 : \uD83D\uDC4D", "1 # 2 : example.com"}) {
            assertTrue(line + "\n---\n" + report, report.contains(line));
        }
        assertArrayEquals(new String[]{"Ana", "Luis"}, activity.chatUsers);
        assertEquals(5, activity.messageCount);

        // Bracketed timestamps give month/day/two-digit year with seconds and AM/PM; the report
        // shows them day-first in 24-hour time, and the line without a timestamp continues Luis's
        // message, making 4 words.
        activity = start(share(chatUri("Brackets.txt", "[1/14/20, 9:15:02 PM] Ana: hello\n[1/15/20, 8:00:10 AM] Luis: morning\nstill Luis\n"))).get();
        report = reportText(activity);
        assertTrue(report, report.contains("First message # 14/01/2020 21:15") && report.contains("Last message # 15/01/2020 08:00"));
        assertTrue(report, report.contains("Words # 4") && report.contains("08 # 1") && report.contains("21 # 1"));

        // Ana and Eva tie at 2 words, so the regex accepts either order; Leo sends only media, has
        // no words and is absent from that list.
        activity = start(share(chatUri("Starts.txt", "09/09/2022, 10:00 - Ana: <Media omitted>\n09/09/2022, 10:01 - Ana: hello world\n"
                + "09/09/2022, 10:02 - Leo: <Media omitted>\n09/09/2022, 10:03 - Eva: \uD83D\uDE00 nice one\n"))).get();
        report = reportText(activity);
        assertTrue(report, report.contains("Words # 4")
                && report.matches("(?s).*Words per user\n\n1 # 2 : (Ana|Eva)\n2 # 2 : (Ana|Eva)\n\nLetters per user.*"));
    }

    @Test
    public void progressCancelStopsTheAnalysis() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        // The stream blocks halfway through the bytes until the test has pressed cancel, so the
        // cancel lands while the worker is still reading.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        byte[] chat = CHAT.getBytes(StandardCharsets.UTF_8);
        Uri uri = Uri.parse("content://slow/chat.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new InputStream() {
            int position = 0;

            @Override
            public int read() throws IOException {
                if (position == chat.length / 2) {
                    reading.countDown();
                    try {
                        cancelled.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return position < chat.length ? chat[position++] : -1;
            }
        });
        Thread[] worker = new Thread[1];
        // The AsyncTask runs on a real thread, kept in worker so the test can join it.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> (worker[0] = new Thread(runnable)).start());
        activity.startChatAnalysis(uri, "slow", null, null, null);
        ProgressDialog progress = activity.progressDialog;
        assertTrue(progress.isShowing());
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        // Cancel is pressed before the reader is released. Once the worker ends and the looper
        // idles, the dialog must be gone, a cancel toast shown and no report file set.
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cancelled.countDown();
        worker[0].join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertEquals("Loading cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(activity.selmeMexFile);
    }

    @Test
    public void fileWithoutDatesShowsErrorWhoseReportGoesByMail() throws Exception {
        // A file without dates leads to an error dialog titled with the chat name; its message
        // quotes the first line with each letter replaced by x. The neutral button mails that
        // message, plus two newlines, and leaves the dialog open.
        MainActivity activity = start(share(chatUri("notes.txt", "just text\nno dates here\n"))).get();
        AlertDialog dialog = activity.currentDialog;
        assertTrue(dialog.isShowing());
        assertEquals("notes", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("The selected file could not be read.\n") && message.contains("TXT 1: xxxx xxxx"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Chat Stats. The selected file could not be read.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(message + "\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dateRangeAndUserGiveNewReportOfThatRange() throws Exception {
        MainActivity activity = start(share(chatUri("Range.txt", CHAT))).get();
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuDateFilter));
        // The picks set the range from 09:18 on the first day to 12:00 on the second. In the user
        // list, item 0 is All users, so item 2 selects Luis.
        pickDate(2020, 0, 14);
        pickTime(9, 18);
        pickDate(2020, 0, 15);
        pickTime(12, 0);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("All users", users.getListView().getAdapter().getItem(0));
        shadowOf(users).clickOnItem(2);
        clickPositive(users);
        finishPage(activity);

        String report = reportText(activity);
        // Luis has two messages in the range, and the first and last lines show the range bounds,
        // not his message times; the activity's whole-chat users, count and last date stay
        // unchanged.
        assertTrue(report, report.contains("User: Luis") && report.contains("Messages # 2")
                && report.contains("First message # 14/01/2020 09:18") && report.contains("Last message # 15/01/2020 12:00"));
        assertArrayEquals(new String[]{"Ana", "Luis"}, activity.chatUsers);
        assertEquals(5, activity.messageCount);
        assertEquals("03/03/2020 23:30", activity.dateTimeFormat.format(activity.lastMessageDate));

        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuDateFilter));
        // A range whose end comes before its start shows a toast, and the end-time picker stays
        // the latest dialog, so no user list opens.
        pickDate(2020, 0, 15);
        pickTime(10, 0);
        pickDate(2020, 0, 15);
        TimePickerDialog endTime = pickTime(9, 0);
        assertEquals("The start must come before the end", ShadowToast.getTextOfLatestToast());
        assertEquals(endTime, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareSendsTheReportThroughFileProvider() throws Exception {
        MainActivity activity = start(share(chatUri("Shared.txt", CHAT))).get();
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuShare));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared report is a content URI under the FileProvider authority's files path, named
        // like the saved report file.
        assertEquals("content://" + TestSupport.AUTHORITY + "/files/" + activity.selmeMexFile.getName(), report.toString());
    }
}
