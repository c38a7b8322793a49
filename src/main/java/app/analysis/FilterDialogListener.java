/*
 * Serves the sender-filter dialog opened from a ChatOptionsListener. Any mode other than 0, 1 and
 * 2 opens FastChatViewerActivity on the activity's current chat, with filterBy 3 and the options'
 * filter flag, searching for the chosen sender's name. Modes 0 and 2 do nothing.
 */
package app.analysis;

import android.content.DialogInterface;
import android.content.Intent;

import com.melnotia.android.selmemex.FastChatViewerActivity;
import com.melnotia.android.selmemex.MainActivity;

public final class FilterDialogListener implements android.content.DialogInterface.OnClickListener
{

        public final int mode;
        public final ChatOptionsListener target;

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            // Mode 0 does nothing. Mode 1 stores the picked row in senderChoice, which the default
            // mode then reads.
            switch (mode) {
                case 0:
                    break;
                case 1:
                    target.activity.senderChoice = which;
                    break;
                default:
                    {
                        MainActivity activity = target.activity;
                        // senderChoice indexes chatUsers directly, with no all-users row before
                        // the names. It must therefore be a valid index into chatUsers when this
                        // runs.
                        String val = activity.chatUsers[activity.senderChoice];
                        MainActivity host = target.activity;
                        Intent intent = new Intent(host, FastChatViewerActivity.class);
                        intent.putExtra("uri", host.currentUri);
                        intent.putExtra("chatName", host.chatName);
                        intent.putExtra("search", val);
                        intent.putExtra("filter", target.enabled);
                        intent.putExtra("filterBy", 3);
                        host.startActivity(intent);
                    }
                // After starting the viewer, the default branch falls through to this return,
                // which ends the click.
                case 2:
                    return;
            }
        }

        public FilterDialogListener(ChatOptionsListener chatoptionslistener, int i)
        {
            mode = i;
            target = chatoptionslistener;
        }
}
