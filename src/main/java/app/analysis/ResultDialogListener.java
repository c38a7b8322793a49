/*
 * Acts on the confirm button of two dialogs; what owner and state hold depends on the mode. Mode 0
 * ends the range selection: it reads the chosen user from the activity's userChoice and starts a
 * chat analysis of the activity's chat, from the chosen start to the end Calendar held in state.
 * Any other mode searches the current chat in FastChatViewerActivity for the text typed into the
 * txtPeriodo field of the dialog view.
 */
package app.analysis;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melnotia.android.selmemex.FastChatViewerActivity;
import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import java.util.Calendar;

public final class ResultDialogListener implements android.content.DialogInterface.OnClickListener
{
  public final int mode;
  public final Object owner;
  public final Object state;

  public ResultDialogListener(Object object, int mode, Object state2)
  {
    this.mode = mode;
    owner = object;
    state = state2;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i)
  {
    switch (mode)
    {
      case 0:
        {
          // owner is the TimeSetListener whose DateSetListener holds the start listener; state is
          // the end Calendar.
          StartTimeSetListener startListener = (StartTimeSetListener) ((TimeSetListener) owner).dateListener.owner;
          MainActivity activity = startListener.rangeListener.activity;
          // userChoice counts the all-users row shown first, so row k maps to chatUsers[k - 1];
          // for example, row 2 gives chatUsers[1].
          int choice = activity.userChoice;
          // Choice 0 means all users
          String extraStr = choice > 0 ? activity.chatUsers[choice - 1] : null;
          // The assignments inside the arguments copy chatUri into currentUri and chatName into
          // chatFileName as part of this call.
          activity.startChatAnalysis(activity.currentUri = activity.chatUri, activity.chatFileName = activity.chatName,
                  startListener.start.getTime(), ((Calendar) state).getTime(), extraStr);
          return;
        }
      default:
        {
          // Here state is the dialog view and owner the ChatOptionsListener. The typed text is
          // sent with filterBy 1.
          String searchStr = ((EditText) ((View) state).findViewById(R.id.txtPeriodo)).getText().toString();
          ChatOptionsListener options = (ChatOptionsListener) owner;
          Intent intent = new Intent(options.activity, FastChatViewerActivity.class);
          MainActivity host = options.activity;
          intent.putExtra("uri", host.currentUri);
          intent.putExtra("chatName", host.chatName);
          intent.putExtra("search", searchStr);
          intent.putExtra("filter", options.enabled);
          intent.putExtra("filterBy", 1);
          host.startActivity(intent);
          return;
        }
    }
  }
}
