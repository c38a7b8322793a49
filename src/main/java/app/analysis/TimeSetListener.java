/*
 * Takes the end time of the range and builds the end Calendar from the date carried here. If the
 * start is not after that end, it asks whose messages to include. The dialog lists an all-users
 * row followed by every name in chatUsers. Row taps go to ChoiceDialogListener mode 0, Cancel goes
 * to mode 1, and OK goes to ResultDialogListener mode 0 with this listener and the end Calendar,
 * which starts the analysis.
 */
package app.analysis;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melnotia.android.selmemex.R;

import java.util.Calendar;

public final class TimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener
{

       public final DateSetListener dateListener;
       public final int year;
       public final int month;
       public final int day;

       public TimeSetListener(DateSetListener datesetlistener, int i, int j, int k)
       {
           dateListener = datesetlistener;
           year = i;
           month = j;
           day = k;
       }

       @Override
       public final void onTimeSet(TimePicker timepicker, int i, int j)
       {
           Calendar calendar = Calendar.getInstance();
           // Seconds are set to 59 so the chosen end minute is included; 23:59 becomes 23:59:59.
           calendar.set(year, month, day, i, j, 59);
           // The end of the range must not lie before its start
           if (((StartTimeSetListener)dateListener.owner).start.after(calendar))
           {
               Toast.makeText(((StartTimeSetListener)dateListener.owner).rangeListener.activity, ((StartTimeSetListener)dateListener.owner).rangeListener.activity.getResources().getString(R.string.start_after_end), Toast.LENGTH_LONG).show();
               return;
           }
           ((StartTimeSetListener)dateListener.owner).rangeListener.activity.userChoice = 0;
           AlertDialog.Builder builder = new AlertDialog.Builder(((StartTimeSetListener)dateListener.owner).rangeListener.activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
           builder.setTitle(((StartTimeSetListener)dateListener.owner).rangeListener.activity.getResources().getString(R.string.whose_messages));
           // The array has one more slot than chatUsers, for the all-users row at index 0, so the
           // name at index k goes to index k + 1.
           String as[] = new String[((StartTimeSetListener)dateListener.owner).rangeListener.activity.chatUsers.length + 1];
           as[0] = ((StartTimeSetListener)dateListener.owner).rangeListener.activity.getResources().getString(R.string.all_users);
           for (int k = 0; k < ((StartTimeSetListener)dateListener.owner).rangeListener.activity.chatUsers.length; k++)
           {
               as[k + 1] = ((StartTimeSetListener)dateListener.owner).rangeListener.activity.chatUsers[k];
           }

           builder.setSingleChoiceItems(as, 0, new ChoiceDialogListener(0, this));
           builder.setCancelable(false);
           builder.setNegativeButton(((StartTimeSetListener)dateListener.owner).rangeListener.activity.getResources().getString(R.string.cancelar), new ChoiceDialogListener(1, this));
           builder.setPositiveButton(((StartTimeSetListener)dateListener.owner).rangeListener.activity.getResources().getString(R.string.ok), new ResultDialogListener(this, 0, calendar));
           builder.show();
       }
}
