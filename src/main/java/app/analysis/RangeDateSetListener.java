/*
 * Starts the date-range selection chain. Once the start date is picked, it opens a 24-hour time
 * picker preset to 00:00 and passes the chosen date to a new StartTimeSetListener, which keeps a
 * reference back to this listener. The year, month and day fields preset the end-date picker that
 * comes next, and end is the latest moment the range may reach.
 */
package app.analysis;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import java.util.Calendar;

public final class RangeDateSetListener implements android.app.DatePickerDialog.OnDateSetListener
{

       public final MainActivity activity;
       public final int year;
       public final int month;
       public final int day;
       public final Calendar end;

       public RangeDateSetListener(MainActivity mainactivity, int i, int j, int k, Calendar calendar)
       {
           activity = mainactivity;
           year = i;
           month = j;
           day = k;
           end = calendar;
       }

       @Override
       public final void onDateSet(DatePicker datepicker, int i, int j, int k)
       {
           if (datepicker.isShown())
           {
               Calendar calendar = Calendar.getInstance();
               calendar.set(i, j, k);
               StartTimeSetListener starttimesetlistener = new StartTimeSetListener(this, calendar, i, j, k);
               TimePickerDialog timepickerdialog = new TimePickerDialog(activity, TimePickerDialog.THEME_HOLO_LIGHT, starttimesetlistener, 0, 0, true);
               // The message shows only the start date so far, followed by "..." for the time
               // still to be chosen.
               MainActivity.setStyledMessage(timepickerdialog, activity.getResources().getString(R.string.range_from) + " " + activity.shortDateFormat.format(calendar.getTime()) + " ... ");
               timepickerdialog.setCanceledOnTouchOutside(false);
               timepickerdialog.show();
           }
       }
}
