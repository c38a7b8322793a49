/*
 * Rows are plain TextViews built in code, and all styling happens at bind time. Sender colors are
 * worked out for the whole list in one pass and cached in selectedColors by row index. Before
 * binding, colors must hold at least one entry, for example from addDefaultColors, and pattern
 * must be set.
 */
package app.analysis;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnotia.android.selmemex.FastChatViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the viewer's messages (StringHolder items), one row each. Every sender gets one of colors
 * in order of first appearance; selectedColors holds the color picked for each row. The messages
 * of filter are set apart as outgoing, lines matching pattern are muted, and
 * FastChatViewerActivity.searchQuery is highlighted.
 */
public final class PaletteAdapter extends RecyclerView.Adapter<LabelViewHolder>
{
    /**
     * Each element must be a StringHolder, because binding casts without checking.
     */
    public List items;
    public Pattern pattern;
    /**
     * An empty string turns off the outgoing layout. The field must not be null, since equals is
     * called on it once it is not empty.
     */
    public String filter;

    public ArrayList<Integer> colors;
    public ArrayList<Integer> selectedColors;

    /**
     * Appends 21 fixed colors to colors, which must already exist. Calling it twice puts the same
     * sequence in the list twice.
     */
    public final void addDefaultColors()
    {
        colors.add(Color.parseColor("#91ab01")); // Folha Verde
        colors.add(Color.parseColor("#ffa97a")); // Naranxa clarita
        colors.add(Color.parseColor("#6bcbef")); // Azul celeste
        colors.add(Color.parseColor("#e542a3"));
        colors.add(Color.parseColor("#35cd96"));
        colors.add(Color.parseColor("#8393ca")); // Azul suave
        colors.add(Color.parseColor("#1f7aec")); // Azul
        colors.add(Color.parseColor("#dfb610")); // Amarelo
        colors.add(Color.parseColor("#029d00")); // Verde
        colors.add(Color.parseColor("#8b7add")); // Lila
        colors.add(Color.parseColor("#fe7c7f")); // Rosa
        colors.add(Color.parseColor("#ba33dc")); // Púrpura
        colors.add(Color.parseColor("#59d368")); // Verde claro
        colors.add(Color.parseColor("#b04632")); // Taronxa queimada
        colors.add(Color.parseColor("#fd85d4")); // Rosa malva
        colors.add(Color.parseColor("#FF0000")); // Vermello puro
        colors.add(Color.parseColor("#ff8f2c")); // Naranxa
        colors.add(Color.parseColor("#3bdec3")); // Azul acua
        colors.add(Color.parseColor("#c90379")); // Ciclamen
        colors.add(Color.parseColor("#ef4b4f")); // Vermello
        colors.add(Color.parseColor("#b4876e")); // Carne queimada
    }

    /** The name between " - " and the first ": ", or "" for text before the first message. */
    public static String senderOf(String message)
    {
        int dashIndex = message.indexOf(" - ");
        int colonIndex = message.indexOf(": ");
        // Example: "10:00 - A: hi" gives "A", while "A: x - y" gives "" because its ": " comes
        // before " - ".
        return (dashIndex > -1 && colonIndex > dashIndex) ? message.substring(dashIndex + 3, colonIndex) : "";
    }

    @Override
    public final LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(24, 12, 24, 12);
        LabelViewHolder holder = new LabelViewHolder(textView);
        holder.textView = textView;
        return holder;
    }

    @Override
    public final void onBindViewHolder(LabelViewHolder holder, int position)
    {
        // The cache is rebuilt only when its size differs from items. Clearing selectedColors
        // forces a rebuild on the next bind.
        if (selectedColors.size() != items.size())
        {
            selectedColors.clear();
            HashMap<String, Integer> colorBySender = new HashMap<>();
            for (Object item : items)
            {
                String sender = senderOf(((StringHolder) item).value);
                if (!colorBySender.containsKey(sender))
                {
                    // A new sender takes the next color in order of first appearance, wrapping by
                    // modulo. With 21 colors, the 1st and 22nd distinct senders share colors[0].
                    // Lines without a sender count as sender "" and also take a slot.
                    colorBySender.put(sender, colors.get(colorBySender.size() % colors.size()));
                }
                selectedColors.add(colorBySender.get(sender));
            }
        }
        String message = ((StringHolder) items.get(position)).value;
        String sender = senderOf(message);
        SpannableString text = new SpannableString(message);
        if (!"".equals(sender))
        {
            // This is the same offset senderOf uses, so the spans cover exactly the returned name.
            int start = message.indexOf(" - ") + 3;
            text.setSpan(new ForegroundColorSpan(selectedColors.get(position)), start, start + sender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), start, start + sender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String query = FastChatViewerActivity.searchQuery;
        if (!"".equals(query))
        {
            // Matching runs on the lowercased message with query as given. Each search resumes
            // after the previous hit, so hits never overlap: "aa" in "aaaa" is marked at 0 and 2.
            String lower = message.toLowerCase();
            for (int i = lower.indexOf(query); i > -1; i = lower.indexOf(query, i + query.length()))
            {
                text.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        boolean outgoing = !"".equals(filter) && filter.equals(sender);
        holder.textView.setText(text);
        // The text is gray when pattern is found anywhere in the message, not only when it matches
        // the whole line.
        holder.textView.setTextColor(pattern.matcher(message).find() ? Color.GRAY : Color.BLACK);
        holder.textView.setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.textView.setBackgroundColor(outgoing ? Color.parseColor("#dcf8c6") : Color.WHITE);
    }

    @Override
    public final int getItemCount()
    {
        return items.size();
    }
}
