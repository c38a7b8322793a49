/*
 * Robolectric tests for FastChatViewerActivity, the chat list screen. A chat is shared into
 * MainActivity, and the viewer is then opened in one of two ways: through MainActivity's menu and
 * dialogs, or straight from an Intent carrying "uri" and optional "search", "filter" and
 * "chatName" extras. Each test checks the parsed message list, rows bound on demand through the
 * adapter, search navigation and the filter label. The helpers idle the main looper before reading
 * results. State outlives a single call in MainActivity.prefs, the static
 * FastChatViewerActivity.searchQuery and the recorded toasts.
 */
package com.melnotia.android.selmemex;

import static com.melnotia.android.selmemex.ChatStatisticsTest.clickPositive;
import static com.melnotia.android.selmemex.ChatStatisticsTest.pickDate;
import static com.melnotia.android.selmemex.TestSupport.chatUri;
import static com.melnotia.android.selmemex.TestSupport.share;
import static com.melnotia.android.selmemex.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.melnotia.android.selmemex.experimentos.views.FastScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.analysis.LabelViewHolder;
import app.analysis.StringHolder;

/** The chat viewer: its rows, search and filtered views (JOBS 16 to 18). */
@RunWith(RobolectricTestRunner.class)
public class ChatViewerTest {
    /**
     * Five lines but four messages: the first line has no sender, Eva's message runs onto a second
     * line, Luis's is a media placeholder and only the last falls on the next day; "hello" appears
     * in both of Ana's messages.
     */
    static final String CHAT = "1/14/20, 9:15 PM - Messages are end-to-end encrypted\n"
            + "1/14/20, 9:16 PM - Ana: hello there\n"
            + "1/14/20, 9:17 PM - Luis: <Media omitted>\n"
            + "1/14/20, 9:18 PM - Eva: first line\nsecond line\n"
            + "1/15/20, 8:00 AM - Ana: bye hello\n";

    /**
     * Shares the text as a file URI through TestSupport and returns the started MainActivity, so
     * chatUsers and the options menu come from this chat.
     */
    static MainActivity loaded(String chat) throws Exception {
        return start(share(chatUri("Friends.txt", chat))).get();
    }

    static FastChatViewerActivity viewer(Intent intent) {
        // setup() runs the whole create-start-resume sequence, and idling the main looper
        // afterwards lets queued work finish before callers read messages or the adapter.
        FastChatViewerActivity viewer = Robolectric.buildActivity(FastChatViewerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    static LabelViewHolder row(FastChatViewerActivity viewer, int position) {
        // Creates and binds a holder by hand instead of taking one from the laid-out list, so any
        // position can be checked whether or not it is on screen.
        LabelViewHolder holder = viewer.chatAdapter.onCreateViewHolder(viewer.chatList, 0);
        viewer.chatAdapter.onBindViewHolder(holder, position);
        return holder;
    }

    static int firstVisible(FastChatViewerActivity viewer) {
        // Scrolls asked for by search or fast scroll are posted, so the looper is idled before the
        // layout manager reports a position.
        shadowOf(Looper.getMainLooper()).idle();
        return ((LinearLayoutManager) viewer.chatList.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Every list entry is read as a StringHolder; an entry of any other type would throw
     * ClassCastException here.
     */
    static String[] messages(FastChatViewerActivity viewer) {
        String[] values = new String[viewer.messages.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((StringHolder) viewer.messages.get(i)).value;
        }
        return values;
    }

    @Test
    public void viewerListsMessagesWithSenderColoursCommonUserAndMutedMedia() throws Exception {
        MainActivity activity = loaded(CHAT);
        // Ana is stored as the common user before the viewer opens, so her rows align to END;
        // commit() writes synchronously, so the setting is in place when the viewer starts.
        MainActivity.prefs.edit().putStringSet("usuariosComunes", Collections.singleton("Ana")).commit();
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuViewer));
        FastChatViewerActivity viewer = viewer(shadowOf(activity).getNextStartedActivity());
        assertEquals("Friends", viewer.nameView.getText().toString());
        // Four, not five: the line without a sender is not listed.
        assertEquals(4, viewer.chatAdapter.getItemCount());
        // The continuation line is joined to the previous message with a newline instead of
        // becoming a row of its own.
        assertEquals("1/14/20, 9:18 PM - Eva: first line\nsecond line", messages(viewer)[2]);

        // One colour per sender: rows 0 and 3 are both Ana's and share the first colour. Each row
        // is checked through its first ForegroundColorSpan.
        int[] expected = {Color.parseColor("#91ab01"), Color.parseColor("#ffa97a"), Color.parseColor("#6bcbef"), Color.parseColor("#91ab01")};
        for (int i = 0; i < 4; i++) {
            Spanned text = (Spanned) row(viewer, i).textView.getText();
            assertEquals(expected[i], text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        }
        LabelViewHolder ana = row(viewer, 0);
        LabelViewHolder luis = row(viewer, 1);
        // Masking keeps only the horizontal bit, so vertical gravity flags don't affect the check.
        assertEquals(Gravity.END, ana.textView.getGravity() & Gravity.END);
        assertEquals(Gravity.START, luis.textView.getGravity() & Gravity.START);
        assertTrue(((ColorDrawable) ana.textView.getBackground()).getColor() != ((ColorDrawable) luis.textView.getBackground()).getColor());
        // The media-omitted row is drawn in gray, while an ordinary message such as row 2 stays
        // black.
        assertEquals(Color.GRAY, luis.textView.getCurrentTextColor());
        assertEquals(Color.BLACK, row(viewer, 2).textView.getCurrentTextColor());
        // With four messages the fast-scroll thumb is off; the 600-message chat below turns it on.
        assertFalse(((FastScrollRecyclerView) viewer.chatList).fastScrollEnabled);

        // The bracketed "[date, time] sender:" format is rewritten to "date, time - sender:", and
        // its continuation line "more" is joined as before.
        viewer = viewer(new Intent().putExtra("uri", chatUri("brackets.txt", "[14/01/2020, 09:15:02] Ana: hi\n[14/01/2020, 09:16:02] Luis: yo\nmore\n")));
        assertEquals("14/01/2020, 09:15:02 - Ana: hi|14/01/2020, 09:16:02 - Luis: yo\nmore", String.join("|", messages(viewer)));
        // With filter set, search keeps only matching messages: three of the four carry 1/14/20,
        // and the undated system line is already gone.
        viewer = viewer(new Intent().putExtra("uri", chatUri("chat.txt", CHAT)).putExtra("search", "1/14/20").putExtra("filter", true));
        assertEquals(3, viewer.messages.size());
        assertEquals("1/14/20, 9:16 PM - Ana: hello there", messages(viewer)[0]);

        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            big.append("1/14/20, 9:15 PM - Ana: message ").append(i).append('\n');
        }
        viewer = viewer(new Intent().putExtra("uri", chatUri("big.txt", big.toString())));
        assertEquals(600, viewer.chatAdapter.getItemCount());
        assertTrue(((FastScrollRecyclerView) viewer.chatList).fastScrollEnabled);
        View list = viewer.chatList;
        // Dragging two pixels inside the right edge, from near the top down to half the height,
        // should land close to the middle of 600 rows; the 250 to 300 window allows for the rows
        // on screen and how the drag maps to a position.
        float edge = list.getWidth() - 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, edge, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, edge, list.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, edge, list.getHeight() / 2f, 0));
        int first = firstVisible(viewer);
        assertTrue(String.valueOf(first), first > 250 && first < 300);
    }

    @Test
    public void searchMovesToNextAndPreviousMatchWrappingRound() throws Exception {
        // Only rows 5 and 40 contain the word, written "Needle" while the query is "needle", so
        // matching ignores case.
        StringBuilder chat = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            chat.append("1/14/20, 9:15 PM - Ana: message ").append(i).append(i == 5 || i == 40 ? " the Needle" : "").append('\n');
        }
        FastChatViewerActivity viewer = viewer(new Intent().putExtra("uri", chatUri("search.txt", chat.toString())).putExtra("chatName", "Search"));
        View next = viewer.findViewById(R.id.nextButton);
        View previous = viewer.findViewById(R.id.previousButton);

        // Next with an empty query only shows a toast.
        next.performClick();
        assertEquals("Type something to search", ShadowToast.getTextOfLatestToast());
        // Submitting the query scrolls to the first match and reports the total of two matches.
        viewer.searchView.setQuery("needle", true);
        assertEquals(5, firstVisible(viewer));
        assertEquals("needle found in the chat: 2 matches", ShadowToast.getTextOfLatestToast());
        Spanned text = (Spanned) row(viewer, 5).textView.getText();
        // The background highlight covers exactly the matched word in the row's own casing.
        BackgroundColorSpan highlight = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals("Needle", text.subSequence(text.getSpanStart(highlight), text.getSpanEnd(highlight)).toString());

        // Toasts are cleared so the final count shows that moving between matches shows none.
        ShadowToast.reset();
        // From row 40, Next wraps round to 5, and Previous from 5 wraps back to 40.
        next.performClick();
        assertEquals(40, firstVisible(viewer));
        next.performClick();
        assertEquals(5, firstVisible(viewer));
        previous.performClick();
        assertEquals(40, firstVisible(viewer));
        previous.performClick();
        assertEquals(5, firstVisible(viewer));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void optionsDialogOpensViewerOnTextDateOrSender() throws Exception {
        MainActivity activity = loaded(CHAT);
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuExportChat));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming without picking an item takes the first choice, the text filter, which then
        // asks for the text in txtPeriodo.
        clickPositive(options);
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.txtPeriodo)).setText("hello");
        clickPositive(text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("filter", false));
        FastChatViewerActivity viewer = viewer(intent);
        // Only Ana's two messages contain "hello", and the label shows the filter text.
        assertEquals(2, viewer.messages.size());
        assertEquals(View.VISIBLE, viewer.filterView.getVisibility());
        assertEquals("All messages with: hello", viewer.filterView.getText().toString());

        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuExportChat));
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the date filter; pickDate passes a zero-based month, so 0 means January and
        // the date is January 15 2020, rendered in the chat's own date format.
        shadowOf(options).clickOnItem(1);
        clickPositive(options);
        pickDate(2020, 0, 15);
        viewer = viewer(shadowOf(activity).getNextStartedActivity());
        assertEquals("1/15/20, 8:00 AM - Ana: bye hello", messages(viewer)[0]);
        assertEquals(1, viewer.messages.size());
        assertEquals("Messages sent on: 1/15/20", viewer.filterView.getText().toString());

        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menuSaveChat));
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 lists the senders; the position is looked up in chatUsers so the test doesn't
        // depend on their order.
        shadowOf(options).clickOnItem(2);
        clickPositive(options);
        AlertDialog senders = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(senders).clickOnItem(java.util.Arrays.asList(activity.chatUsers).indexOf("Eva"));
        clickPositive(senders);
        intent = shadowOf(activity).getNextStartedActivity();
        // A sender choice is sent as a plain search, not a filter: all four messages stay, the
        // filter label is hidden and the query fills the search box.
        assertEquals("Eva", intent.getStringExtra("search"));
        viewer = viewer(intent);
        assertEquals(4, viewer.messages.size());
        assertEquals(View.GONE, viewer.filterView.getVisibility());
        assertEquals("Eva", viewer.searchView.getQuery().toString());
        // The static query is kept in lower case, unlike the text shown in the search box.
        assertEquals("eva", FastChatViewerActivity.searchQuery);
    }
}
