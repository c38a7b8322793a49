/*
 * Takes the chosen start time and completes the start Calendar with it. It then opens the end-date
 * picker, preset to the range listener's year, month and day and limited to the span from the
 * start to end. If the start now lies after end, a toast reports it and the chain stops. The
 * DateSetListener created here gets this listener as its owner, and the later steps reach the
 * start time and the activity through it.
 */
package app.analysis;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import java.text.DateFormat;
import java.util.Calendar;

public final class StartTimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener
{

       public final RangeDateSetListener rangeListener;
       public final Calendar start;
       public final int year;
       public final int month;
       public final int day;

       public StartTimeSetListener(RangeDateSetListener rangedatesetlistener, Calendar calendar, int i, int j, int k)
       {
           rangeListener = rangedatesetlistener;
           start = calendar;
           year = i;
           month = j;
           day = k;
       }

       @Override
       public final void onTimeSet(TimePicker timepicker, int i, int j)
       {
           // Seconds are set to 0, but the milliseconds keep the value the Calendar got when it
           // was created. Picking 9:30 therefore gives 09:30:00 plus those leftover milliseconds.
           start.set(year, month, day, i, j, 0);
           RangeDateSetListener range = rangeListener;
           DateSetListener datesetlistener = new DateSetListener(0, this);
           DatePickerDialog datepickerdialog = new DatePickerDialog(range.activity, DatePickerDialog.THEME_HOLO_LIGHT, datesetlistener, range.year, range.month, range.day);
           MainActivity mainactivity = range.activity;
           DateFormat dateTimeFormat = mainactivity.dateTimeFormat;
           MainActivity.setStyledMessage(datepickerdialog, mainactivity.getResources().getString(R.string.range_from) + " " + dateTimeFormat.format(start.getTime()) + " " + mainactivity.getResources().getString(R.string.range_to) + " ... ");
           Calendar end = range.end;
           // When the start is rejected, the dialog already built is never shown.
           if (start.after(end))
           {
               Toast.makeText(mainactivity, mainactivity.getResources().getString(R.string.start_after_end), Toast.LENGTH_LONG).show();
               return;
           }
           // Limits the picker so that no end date before the start day or after end can be
           // chosen.
           datepickerdialog.getDatePicker().setMinDate(start.getTimeInMillis());
           datepickerdialog.getDatePicker().setMaxDate(end.getTimeInMillis());
           datepickerdialog.setCanceledOnTouchOutside(false);
           datepickerdialog.show();
       }
}
