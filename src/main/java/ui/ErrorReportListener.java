package ui;

import android.view.View;

import com.melnotia.android.selmemex.MainActivity;

/**
 * Neutral button of the error dialog: sends the error text as a problem report. Being set on the
 * button itself, it leaves the dialog open.
 */
public final class ErrorReportListener implements android.view.View.OnClickListener
{
    public final int mode;
    public final MainActivity activity;
    public final String status;

    @Override
    public final void onClick(View view)
    {
        String report = status.replace("ERROR. ", "");
        activity.sendFeedbackEmail(report, report);
    }

    public ErrorReportListener(MainActivity mainactivity, String s, int i)
    {
        mode = i;
        activity = mainactivity;
        status = s;
    }
}
