/*
 * Loads one chat off the UI thread. onPreExecute shows a spinner, doInBackground runs a new
 * ChatAnalyzer on the first TaskParams, and onPostExecute picks an outcome from the map's "status"
 * string. A status starting with "CANCELADO" or "ERROR" hides the rate item, sets usageCount to
 * -100 and closes the spinner. Any other status counts as success: the map's values are copied
 * into the activity, the map is added to openChats and the generated file is loaded into the
 * WebView.
 */
package app.analysis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melnotia.android.selmemex.MainActivity;
import com.melnotia.android.selmemex.R;

import selmemex.util.SelmeMexUtils;

import ui.ErrorReportListener;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ChatLoadTask extends AsyncTask<TaskParams, Void, HashMap<String, Object>> {
    public final MainActivity activity;

    public ChatLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final HashMap<String, Object> doInBackground(TaskParams... params) {
        MainActivity activity = this.activity;
        HashMap<String, Object> result = new HashMap<>();

        try {
            // The analyzer is stored on the activity before analyze starts, so it can be reached
            // through the activity while this thread is still inside analyze.
            activity.pendingTask = new ChatAnalyzer();
            // params[0] is read inside the try, so an empty params array ends as an ERROR status
            // rather than a crash.
            result = activity.pendingTask.analyze(
                    activity, params[0].uri, params[0].chatName,
                    params[0].firstMessage, params[0].lastMessage, params[0].onlyUser);
        } catch (Exception e) {
            e.printStackTrace();
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            // If analyze threw, result is still the empty map, so "status" is its only key. The
            // stack trace goes through buildShareText and follows the "ERROR. " prefix that
            // onPostExecute tests for and later strips.
            String exceptionMessage = SelmeMexUtils.buildShareText(activity, stringWriter.toString());
            result.put("status", "ERROR. " + exceptionMessage);
        }

        return result;
    }

    @Override
    public final void onPostExecute(HashMap<String, Object> result) {
        // The map must hold a String under "status". Checks go by prefix, so any status the
        // analyzer returns that starts with "ERROR" takes the same branch as a caught exception.
        String status = (String) result.get("status");
        MainActivity activity = this.activity;

        if (status.startsWith("CANCELADO")) {
            if (activity.optionsMenu != null) {
                activity.menuRate.setVisible(false);
            }
            activity.usageCount = -100;
            activity.dismissProgress();
            Toast.makeText(activity, activity.getResources().getString(R.string.cancelado_carga), Toast.LENGTH_LONG).show();
        } else if (status.startsWith("ERROR")) {
            if (activity.optionsMenu != null) {
                activity.menuRate.setVisible(false);
            }
            activity.usageCount = -100;
            activity.dismissProgress();
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            errorDialog.setTitle(activity.chatFileName);
            // The dialog shows only the text after the prefix, while ErrorReportListener below
            // receives the whole status.
            errorDialog.setMessage(status.replace("ERROR. ", ""));
            errorDialog.setPositiveButton(activity.getResources().getString(R.string.aceptar_libelula),
                    new AlertButtonListener(activity, 2));
            errorDialog.setNeutralButton(activity.getResources().getString(R.string.generar_error),
                    new AlertButtonListener(activity, 3));
            activity.currentDialog = errorDialog.create();
            activity.currentDialog.show();
            // Buttons exist only after show(). A click handler set directly on the button takes
            // the click in place of the listener passed to setNeutralButton, and the dialog is not
            // dismissed by it.
            activity.currentDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new ErrorReportListener(activity, status, 2));
        } else {
            // Each cast must match the type the analyzer stored under that key, or a
            // ClassCastException is thrown here on the UI thread.
            activity.chatName = (String) result.get("chatName");
            activity.chatUri = (Uri) result.get("uri");
            activity.selmeMexFile = (File) result.get("selmeMexFile");
            activity.chatUsers = (String[]) result.get("usuarios");
            activity.firstMessageDate = (Date) result.get("firstMensaje");
            activity.lastMessageDate = (Date) result.get("lastMensaje");
            activity.messageCount = (Integer) result.get("numMensajes");
            activity.openChats.add(result);
            String fileUri = "file:///" + activity.selmeMexFile.getAbsolutePath();
            activity.webView.loadUrl(fileUri);

            if (activity.messageCount > 0) {
                // The load counter in prefs rises only for chats with at least one message.
                long loadCount = MainActivity.prefs.getLong("contadorEstadisticas", 0);
                MainActivity.prefs.edit().putLong("contadorEstadisticas", loadCount + 1).apply();

                // Narrows the stored "usuariosComunes" set to names also present in this chat. If
                // the overlap is empty, as on the first run, this chat's whole set replaces it.
                // Only chats with ten or fewer users, loaded while multipleShare is set, take
                // part. Example: stored {A, B, C} and loaded {B, C, D} give {B, C}; stored {A} and
                // loaded {B} give {B}.
                if (activity.multipleShare && activity.chatUsers != null && activity.chatUsers.length <= 10) {
                    Set<String> storedUsers = MainActivity.prefs.getStringSet("usuariosComunes", new HashSet<>());
                    HashSet<String> loadedUsers = new HashSet<>(Arrays.asList(activity.chatUsers));
                    HashSet<String> commonUsers = new HashSet<>();
                    if (storedUsers.size() > 0) {
                        for (String user : storedUsers) {
                            if (loadedUsers.contains(user)) {
                                commonUsers.add(user);
                            }
                        }
                    }
                    if (commonUsers.size() > 0) {
                        MainActivity.prefs.edit().putStringSet("usuariosComunes", commonUsers).apply();
                    } else {
                        MainActivity.prefs.edit().putStringSet("usuariosComunes", loadedUsers).apply();
                    }
                }
            }
        }

        // Runs after every branch. On cancel or error, chatUri and chatName were left untouched,
        // so these fall back to whatever they held before this task, such as an earlier successful
        // load.
        activity.currentUri = activity.chatUri;
        activity.chatFileName = activity.chatName;
    }

    @Override
    public final void onPreExecute() {
        MainActivity activity = this.activity;
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setTitle(activity.getResources().getString(R.string.cargando_libelula) + " " + activity.chatFileName);
        activity.progressDialog.setMessage(activity.getResources().getString(R.string.cargando_espera));
        // ChoiceDialogListener is handed this task itself, together with the code 2.
        activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getResources().getString(R.string.cancelar),
                new ChoiceDialogListener(2, this));
        activity.progressDialog.setCanceledOnTouchOutside(false);
        // The spinner cannot be dismissed by touch or back; only the Cancel button, through
        // ChoiceDialogListener, ends it early.
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
    }
}
