/*
 * Handles clicks in a user-choice dialog and a cancel dialog, by mode. Mode 0 follows the owner
 * chain from a TimeSetListener to the MainActivity and stores the clicked row as userChoice. Mode
 * 1 does nothing. Any other mode marks the activity's pending ChatAnalyzer as cancelled, if there
 * is one, and dismisses the dialog.
 */
package app.analysis;

import android.content.DialogInterface;

public final class ChoiceDialogListener implements android.content.DialogInterface.OnClickListener
{
   public final int mode;
   public final Object owner;

   @Override
   public final void onClick(DialogInterface dialoginterface, int i)
   {
       switch (mode) {
           case 0:
               ((StartTimeSetListener) ((TimeSetListener) owner).dateListener.owner).rangeListener.activity.userChoice = i;
               return;

           case 1:
               break;

           default:
               {
                   ChatAnalyzer task = ((ChatLoadTask) owner).activity.pendingTask;
                   if (task != null)
                   {
                       task.cancelled = true;
                   }
                   dialoginterface.dismiss();
                   break;
               }
       }
   }

   public ChoiceDialogListener(int i, Object obj)
   {
      mode = i;
      owner = obj;
   }
}
