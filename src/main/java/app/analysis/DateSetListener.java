/*
 * Reacts to a picked date in one of two flows, chosen by mode. In mode 0 the owner is the
 * StartTimeSetListener, and the pick is the end date of a range: it opens a 24-hour time picker
 * preset to 23:59, whose TimeSetListener gets this listener and the chosen year, month and day.
 * Any other mode treats the owner as a ChatOptionsListener and opens FastChatViewerActivity with
 * filterBy 2. That viewer searches for the picked date, written in the activity's long date
 * format.
 */
package app.analysis;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.DatePicker;

import com.melnotia.android.selmemex.FastChatViewerActivity;
import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import java.util.Calendar;

public final class DateSetListener implements android.app.DatePickerDialog.OnDateSetListener
{
    public final int mode;
    public final Object owner;

           public DateSetListener(int i, Object obj)
           {
               mode = i;
               owner = obj;
           }

           @Override
           public final void onDateSet(DatePicker datepicker, int i, int j, int k)
           {
               switch (mode) {

               case 0:
                   // The flow goes on only if the picker is still shown on screen; otherwise the
                   // callback does nothing.
                   if (datepicker.isShown())
                   {
                       Calendar calendar = Calendar.getInstance();
                       // The picker's month is 0-based, the same as Calendar.set expects, so it is
                       // passed through unchanged. The time fields keep the current time, which
                       // only affects the message, since that shows just the date.
                       calendar.set(i, j, k);
                       StartTimeSetListener startListener = (StartTimeSetListener)owner;
                       TimePickerDialog timepickerdialog = new TimePickerDialog(startListener.rangeListener.activity, TimePickerDialog.THEME_HOLO_LIGHT, new TimeSetListener(this, i, j, k), 23, 59, true);
                       RangeDateSetListener range = startListener.rangeListener;
                       // The message shows the start, already fixed with date and time, then the
                       // end date picked so far, followed by "..." for the end time still to come.
                       String message = range.activity.getResources().getString(R.string.range_from) + " " + range.activity.dateTimeFormat.format(startListener.start.getTime()) + " "
                               + range.activity.getResources().getString(R.string.range_to) + " " + range.activity.shortDateFormat.format(calendar.getTime())
                               + " ... ";
                       MainActivity.setStyledMessage(timepickerdialog, message);
                       timepickerdialog.setCanceledOnTouchOutside(false);
                       timepickerdialog.show();
                   }
                   return;

               default:
                   if (datepicker.isShown())
                   {
                       Calendar calendar = Calendar.getInstance();
                       calendar.set(i, j, k);
                       ChatOptionsListener options = (ChatOptionsListener)owner;
                       // The date reaches the viewer only as this formatted string under "search".
                       String s = options.activity.longDateFormat.format(calendar.getTime());
                       Context context = options.activity;
                       Intent intent = new Intent(context, FastChatViewerActivity.class);
                       intent.putExtra("uri", options.uri);
                       intent.putExtra("chatName", options.label);
                       intent.putExtra("search", s);
                       intent.putExtra("filter", options.enabled);
                       intent.putExtra("filterBy", 2);
                       context.startActivity(intent);
                   }
                   return;
               }
           }
       }
