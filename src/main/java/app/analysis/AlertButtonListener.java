/*
 * Handles dialog button clicks for MainActivity, choosing the action by the mode given at
 * construction. Mode 8 records the clicked position as the export choice, and mode 10 opens the
 * phone dialog. Mode 12 launches a phone-number hint picker, whose result comes back to the
 * activity under request code 1977. Any other mode does nothing here, including the 4 and 5 that
 * the debug dialog passes.
 */
package app.analysis;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.E_2;

import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.melnotia.android.selmemex.MainActivity;

import api.Logger;
import auth.CredentialClient;
import credentials.CredentialOptions;
import credentials.CredentialPicker;

public final class AlertButtonListener implements android.content.DialogInterface.OnClickListener
{
   public final int mode;
   public final MainActivity activity;

   @Override
   public final void onClick(DialogInterface dialoginterface, int i)
   {
       MainActivity mainactivity = activity;
       switch (mode)
       {
       case 8:
           // The clicked position is stored as is, when the click happens; nothing else is done
           // with it here.
           mainactivity.exportChoice = i;
           return;

       case 10:
           mainactivity.showPhoneDialog();
           return;

       case 12:
           // Lets the user pick a phone number through the hint picker
           try
           {
               CredentialPickerConfig config = new CredentialPickerConfig(2, 1, false, true, false);
               String[] accountTypes = new String[0];
               HintRequest request = new HintRequest(2, config, false, true, accountTypes, false, null, null);
               CredentialOptions options = CredentialOptions.defaultOptions;
               Logger logger = CredentialClient.logger;
               E_2 mapper = new E_2(19);
               // The picker's result reaches the activity's onActivityResult with request code
               // 1977. No fill-in intent is given, and the flag masks and extra flags are all
               // zero.
               mainactivity.startIntentSenderForResult(new CredentialPicker(mainactivity, logger, options, mapper).buildIntent(request).getIntentSender(), 1977, null, 0, 0, 0);
           }
           catch (Exception exception)
           {
               // Any failure while building or starting the picker is shown as a long toast of its
               // message instead of being passed on.
               Toast.makeText(mainactivity, exception.getMessage(), Toast.LENGTH_LONG).show();
           }
           return;

       default:
           return;
       }
   }

   public AlertButtonListener(MainActivity mainactivity, int i)
   {
      mode = i;
      activity = mainactivity;
   }
}
