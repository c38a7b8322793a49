/*
 * Opens a follow-up filter dialog chosen by activity.exportChoice. A value of 0 asks for a period
 * as free text, 1 shows a date picker, 2 lists the chat's users for a single pick, and any other
 * value opens nothing. Each dialog's buttons get listeners built with this object, which gives
 * them its public activity, uri, label and enabled fields.
 */
package app.analysis;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import java.util.Calendar;

public final class ChatOptionsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean enabled;
    public final Uri uri;
    public final String label;

    public ChatOptionsListener(MainActivity activity, boolean enabled, Uri uri, String label) {
        this.activity = activity;
        this.enabled = enabled;
        this.uri = uri;
        this.label = label;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;

        // The clicked index is ignored; the choice comes only from exportChoice, which must be set
        // before the click.
        if (activity.exportChoice == 0) {
            View filterLayout = activity.getLayoutInflater().inflate(R.layout.layout_filtro, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(activity.getResources().getString(R.string.filtro_periodo));
            ((EditText) filterLayout.findViewById(R.id.txtPeriodo)).setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(filterLayout);
            // The inflated layout goes to ResultDialogListener, so Accept can read txtPeriodo from
            // the same view shown here.
            builder.setPositiveButton(activity.getResources().getString(R.string.aceptar_libelula),
                    new ResultDialogListener(this, 1, filterLayout));
            builder.setNegativeButton(activity.getResources().getString(R.string.cancelar),
                    new FilterDialogListener(this, 0));
            builder.show();
        } else if (activity.exportChoice == 1) {
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the picker opens on
            // today.
            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentYear = calendar.get(Calendar.YEAR);
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    activity, AlertDialog.THEME_HOLO_LIGHT,
                    new DateSetListener(1, this),
                    currentYear, currentMonth, currentDay);
            datePickerDialog.setMessage(activity.getResources().getString(R.string.filtro_fecha));
            // Selectable dates run from the first message to the current moment. firstMessageDate
            // must already be set by an earlier load, or getTime throws here.
            datePickerDialog.getDatePicker().setMinDate(activity.firstMessageDate.getTime());
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.setCanceledOnTouchOutside(false);
            datePickerDialog.show();
        } else if (activity.exportChoice == 2) {
            // Reset to 0, the same index that setSingleChoiceItems preselects, so the stored
            // choice and the highlighted row agree when the dialog opens.
            activity.senderChoice = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(activity.getResources().getString(R.string.filtro_remitente));
            builder.setSingleChoiceItems(activity.chatUsers, 0, new FilterDialogListener(this, 1));
            // Not cancelable, so the dialog closes only through Cancel or Accept, each with its
            // own FilterDialogListener code.
            builder.setCancelable(false);
            builder.setNegativeButton(activity.getResources().getString(R.string.cancelar),
                    new FilterDialogListener(this, 2));
            builder.setPositiveButton(activity.getResources().getString(R.string.aceptar_libelula),
                    new FilterDialogListener(this, 3));
            builder.show();
        }
    }
}
