/*
 * Handles the confirm button of a dialog that holds an EditText. Input goes to
 * MainActivity.openWhatsAppChat in any mode other than 0, and in mode 0 for any text other than
 * "1977". In mode 0, the text "1977" instead builds a long diagnostic report and shows it in a
 * dialog whose text can be selected and copied. The report holds the version info, install time
 * and installer, and the default locale's short date-time pattern, AM/PM markers and the current
 * time. It also holds the best day-month-year-hour-minute pattern for the default locale and for
 * every available locale, the app's known date formats, and its AM/PM symbol sets.
 */
package app.analysis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.icu.text.DateTimePatternGenerator;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import selmemex.util.SelmeMexUtils;
import html.HtmlUtils;

public final class DebugInfoClickListener implements android.content.DialogInterface.OnClickListener
{
  public final int mode;
  public final MainActivity activity;
  public final EditText input;

  @Override
  public final void onClick(DialogInterface dialoginterface, int i)
  {
      switch (mode) {
          case 0:
              {
                  // The text is compared exactly, with no trimming, so "1977" with spaces around
                  // it is sent to openWhatsAppChat.
                  String numero = input.getText().toString();
                  // The debug code shows diagnostic information about the date formats instead of opening a chat
                  if (numero.equals("1977"))
                  {
                      AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                      // Modes 4 and 5 do nothing in AlertButtonListener, so the OK button only
                      // dismisses the dialog.
                      builder.setPositiveButton(activity.getResources().getString(R.string.ok), new AlertButtonListener(activity, 4));
                      builder.setNeutralButton(activity.getResources().getString(R.string.copiar), new AlertButtonListener(activity, 5));
                      AlertDialog alertdialog = builder.create();
                      alertdialog.setTitle(activity.getResources().getString(R.string.debug_info_title));
                      String info = SelmeMexUtils.getVersionInfo();
                      // The install time is written as one run of digits, from the year down to
                      // the minutes. Format.format takes an Object, which is why the millisecond
                      // value is boxed as a Long.
                      Format installFormat = new SimpleDateFormat("yyyyMMddHHmm");
                      try
                      {
                          info = info + "\n" + installFormat.format(Long.valueOf(activity.getPackageManager()
                                  .getPackageInfo(activity.getPackageName(), 0).firstInstallTime)) + " -> First Install Time";
                      } catch (PackageManager.NameNotFoundException e)
                      {
                          // If the package lookup fails, only the install-time line is lost; the
                          // rest of the report is still built.
                          e.printStackTrace();
                      }
                      try
                      {
                          String installerPackageName = activity.getPackageManager()
                                  .getInstallerPackageName(activity.getPackageName());
                          // A null or empty installer name leaves the line out. Any Throwable from
                          // the lookup is swallowed, so only this line is lost.
                          if (installerPackageName != null && !"".equals(installerPackageName))
                          {
                              info = info + "\nInstaller: " + installerPackageName;
                          }
                      } catch (Throwable e)
                      {
                      }
                      info = info + "\n-----------------------";
                      // The short style for both date and time; the cast assumes the
                      // locale's format is a SimpleDateFormat.
                      SimpleDateFormat localeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                      // Each of these statements chains onto the StringBuilder that
                      // HtmlUtils.concat returns, adding one value after the "\n", and turns the
                      // result back into a String.
                      info = HtmlUtils.concat(info, "\n").append(localeFormat.toPattern()).toString();
                      // Index 0 and index 1 of getAmPmStrings are the AM and PM markers of the
                      // default locale, printed with a space between them.
                      info = HtmlUtils.concat(info, "\n").append(localeFormat.getDateFormatSymbols().getAmPmStrings()[0]).append(" ")
                              .append(localeFormat.getDateFormatSymbols().getAmPmStrings()[1]).toString();
                      info = HtmlUtils.concat(info, "\n").append(localeFormat.format(new Date())).toString();
                      SimpleDateFormat bestFormat;
                      // From API 24 the ICU DateTimePatternGenerator is used; older devices use
                      // android.text.format.DateFormat instead. Both ask for the best local
                      // pattern with day, month, year, the locale's preferred hour field ("j") and
                      // minutes.
                      if (Build.VERSION.SDK_INT >= 24)
                      {
                          bestFormat = new SimpleDateFormat(DateTimePatternGenerator.getInstance(Locale.getDefault()).getBestPattern("dMyjm"), Locale.getDefault());
                      } else
                      {
                          bestFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMyjm"), Locale.getDefault());
                      }
                      info = HtmlUtils.concat(info, "\n").append(bestFormat.toPattern()).toString();
                      info = HtmlUtils.concat(info, "\n").append(bestFormat.format(new Date())).toString() + "\n-----------------------";
                      info = info + "\nBest Patterns";
                      // Adds three lines for every locale the runtime lists: language_country, the
                      // best pattern, and the current time in that pattern. A locale with no
                      // country prints as, for example, "en_". The report therefore grows with the
                      // number of available locales.
                      for (Locale locale : Locale.getAvailableLocales())
                      {
                          SimpleDateFormat localeBestFormat;
                          if (Build.VERSION.SDK_INT >= 24)
                          {
                              localeBestFormat = new SimpleDateFormat(DateTimePatternGenerator.getInstance(locale).getBestPattern("dMyjm"), locale);
                          } else
                          {
                              localeBestFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "dMyjm"), locale);
                          }
                          info = HtmlUtils.concat(info, "\n").append(locale.getLanguage()).append("_").append(locale.getCountry()).toString();
                          info = HtmlUtils.concat(info, "\n").append(localeBestFormat.toPattern()).toString();
                          info = HtmlUtils.concat(info, "\n").append(localeBestFormat.format(new Date())).toString();
                      }
                      info = info + "\n-----------------------";
                      int j = 1;
                      // The known formats are numbered from 1, so the first one appears as "1: "
                      // followed by its pattern.
                      for (SimpleDateFormat knownFormat : (ArrayList<SimpleDateFormat>) SelmeMexUtils.getDateFormats())
                      {
                          info = HtmlUtils.concat(info, "\n").append(j).append(": ").append(knownFormat.toPattern()).toString();
                          j++;
                      }
                      info = info + "\n-----------------------";
                      int symbolIndex = 1;
                      // Each value in symbolsByAmPm is read as DateFormatSymbols, and its AM and
                      // PM strings are printed under a running index; the keys are not printed.
                      // symbolsByAmPm is a HashMap, so its iteration order, and with it the
                      // numbering, is not fixed.
                      for (String key : (Set<String>) SelmeMexUtils.symbolsByAmPm.keySet())
                      {
                          StringBuilder stringbuilder = HtmlUtils.concat(info, "\n").append(symbolIndex).append(": ");
                          HashMap hashmap = SelmeMexUtils.symbolsByAmPm;
                          info = stringbuilder.append(((DateFormatSymbols) hashmap.get(key)).getAmPmStrings()[0]).append(" ")
                                  .append(((DateFormatSymbols) hashmap.get(key)).getAmPmStrings()[1]).toString();
                          symbolIndex++;
                      }
                      alertdialog.setMessage(info + "\n-----------------------");
                      alertdialog.show();
                      // The message TextView is found in the decor view of the dialog once it is
                      // shown. The copy listener reads its text when the neutral button is
                      // clicked.
                      TextView output = (TextView) alertdialog.getWindow().getDecorView().findViewById(android.R.id.message);
                      // The neutral button gets its listener replaced below,
                      // after the dialog is shown.
                      output.setTextIsSelectable(true);
                      // The neutral button copies the text instead of closing the dialog
                      alertdialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClipboardCopyListener(activity, output, 0));
                  } else
                  {
                      // Any other text, including empty text, goes to openWhatsAppChat unchanged.
                      activity.openWhatsAppChat(numero);
                  }
                  return;
              }

          default:
              {
                  String numero = input.getText().toString();
                  // Outside mode 0 there is no debug check, so even "1977" opens a chat.
                  activity.openWhatsAppChat(numero);
                  return;
              }
      }
  }

  public DebugInfoClickListener(MainActivity mainactivity, EditText edittext, int i)
  {
    mode = i;
    activity = mainactivity;
    input = edittext;
  }
}
