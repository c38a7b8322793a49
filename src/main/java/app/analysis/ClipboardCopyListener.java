/*
 * On click, copies the text of the given TextView to the system clipboard as a plain-text clip
 * labelled "version"; both mode branches make the same copy.
 */
package app.analysis;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melnotia.android.selmemex.MainActivity;

public final class ClipboardCopyListener implements android.view.View.OnClickListener
{

    public final int mode;
    public final MainActivity activity;
    public final TextView output;

    @Override
    public final void onClick(View view)
    {
        TextView textview = output;
        Context context = activity;
        switch (mode) {
            case 0:
                ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("version", textview.getText()));
                return;

            default:
                ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("version", textview.getText()));
                return;
        }
    }

    public ClipboardCopyListener(MainActivity mainactivity, TextView textview, int i)
    {
        mode = i;
        activity = mainactivity;
        output = textview;
    }
}
