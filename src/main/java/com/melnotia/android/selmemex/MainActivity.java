/*
 * Drives the app's main screen: a WebView that shows chat-analysis pages, plus menus and dialogs
 * for opening chat exports and starting WhatsApp conversations. Chat files arrive through share or
 * view intents read in onResume, or through the document picker result in onActivityResult. Each
 * URI passes through resolveChatUri, which unpacks a zipped export, and then through
 * startChatAnalysis, which hands it to a ChatLoadTask. updateForPage, called from onResume,
 * matches the WebView URL against the openChats entries and copies the matching entry into the
 * current-chat fields. Those fields in turn gate the share, filter, viewer and export menu
 * actions.
 */
package com.melnotia.android.selmemex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.core.internal.view.SupportMenu;

import com.google.android.gms.auth.api.credentials.Credential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.analysis.ChatAnalyzer;
import app.analysis.DebugInfoClickListener;
import app.analysis.AlertButtonListener;
import app.analysis.ClipboardCopyListener;
import app.analysis.ActivityWebViewClient;
import app.analysis.RangeDateSetListener;
import app.analysis.ChatOptionsListener;
import app.analysis.ChatLoadTask;
import app.analysis.TaskParams;
import app.analysis.JsBridge;

import selmemex.util.SelmeMexUtils;

/**
 * Every app.analysis listener and task created here receives this activity in its constructor; the
 * public fields below hold the state that the methods here pass between each other.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static and reassigned by every onCreate; it stays null until the first onCreate of the
     * process runs.
     */
    public static SharedPreferences prefs;
    /**
     * onResume dismisses it, if it is still showing, before handling a new incoming intent.
     */
    public AlertDialog currentDialog;
    /**
     * Saved in onCreateOptionsMenu; updateForPage checks it for null because onResume may call it
     * before the menu exists.
     */
    public Menu optionsMenu;
    /**
     * Header label for the current chat name; updateForPage clears and hides it at the start of
     * every call.
     */
    public TextView chatNameView;
    /**
     * Closed through dismissProgress, which tolerates null and a hidden dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * The menu item fields are filled by onCreateOptionsMenu; menuRate is the one updateForPage
     * shows or hides.
     */
    public MenuItem menuHome;
    public MenuItem menuWhatsapp;
    public MenuItem menuOpenFile;
    public MenuItem menuShareFile;
    public MenuItem menuDateFilter;
    public MenuItem menuViewer;
    public MenuItem menuSaveChat;
    public MenuItem menuExportChat;
    public MenuItem menuRate;
    /**
     * Hosts both the home page and the analysis pages; updateForPage decides the current chat from
     * its URL.
     */
    public WebView webView;
    /**
     * When set, any menu selection marks it cancelled before the item is handled.
     */
    public ChatAnalyzer pendingTask;
    public Uri currentUri = null; // URI actual del fichero de chat esta siendo leido/procesado
    /**
     * Display name of the chat being opened; onResume fills it from the intent, then replaces it
     * with the provider's display name minus ".txt" when that query succeeds.
     */
    public String chatFileName = "";
    /**
     * True only for ACTION_SEND_MULTIPLE shares; onResume resets it to false before every intent
     * and the picker path sets it false.
     */
    public boolean multipleShare = false;
    // Variables para el chat cargado (si hay alguno)
    public String chatName = "";
    /**
     * This and the fields below mirror the openChats entry matched by updateForPage and are
     * cleared when the home page shows; menu actions check chatUri or selmeMexFile before using
     * them.
     */
    public Uri chatUri = null;
    public File selmeMexFile = null;
    public String[] chatUsers = null;
    public int messageCount = 0;
    public Date firstMessageDate = null;
    public Date lastMessageDate = null;
    /**
     * Read by updateForPage to show the rate item: above 2 for every language, above 1 unless the
     * language is "es". The vote action sets it to -100, which hides the item.
     */
    public int usageCount = 0;
    /**
     * Each entry is a HashMap holding "random", "uri", "chatName", "selmeMexFile", "usuarios",
     * "numMensajes", "firstMensaje" and "lastMensaje", as read in updateForPage.
     */
    public final ArrayList openChats = new ArrayList();
    /**
     * Placeholders until onCreate reads the locale language and the SIM country; countryCode is
     * the key into SelmeMexUtils.countryCodes for the dialling prefix.
     */
    public String languageCode = "xx";
    public String countryCode = "XX";
    /**
     * Text received through ACTION_PROCESS_TEXT; showPhoneDialog consumes it once and clears it.
     */
    public String pendingText = "";
    /**
     * Short date style of the device locale, cast to SimpleDateFormat.
     */
    public final SimpleDateFormat longDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Fixed day/month/four-digit-year pattern that ignores the locale; the next format adds
     * 24-hour time.
     */
    public final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public int userChoice = 0;
    /**
     * Reset to 0 by showExportDialog to match the option checked when that dialog opens.
     */
    public int exportChoice = 0;
    public int senderChoice = 0;
    /**
     * Six hours before the onCreate that ran the cleanup; files last modified earlier are deleted.
     */
    public Date cleanupCutoff;

    /**
     * Applies bold to the whole message, then a 0.8 relative size and a monospace font from just
     * after the first "chat" to the end. For "Open chat X", indexOf gives 5, so both later spans
     * start at offset 9 and cover " X"; the match is case-sensitive.
     */
    public static void setStyledMessage(AlertDialog dialog, String plainTextMessage) {
        SpannableString styledMessage = new SpannableString(plainTextMessage);

        // 1) Negrita en todo el mensaje
        styledMessage.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                styledMessage.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // 2) Escala 0.8x en todo lo que esté después de "chat"
        styledMessage.setSpan(
                new RelativeSizeSpan(0.8f),
                styledMessage.toString().indexOf("chat") + "chat".length(),
                styledMessage.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // 3) Monospace en todo lo que esté después de "chat"
        styledMessage.setSpan(
                new TypefaceSpan("monospace"),
                styledMessage.toString().indexOf("chat") + "chat".length(),
                styledMessage.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // Replaces any message already set on the dialog with the styled text.
        dialog.setMessage(styledMessage);
    }

    /**
     * Prefills the number box either with the digits of pendingText, passed through
     * SelmeMexUtils.truncate and prefixed when needed, or with the bare country prefix, then shows
     * the dialog whose OK listener receives the box and mode 0.
     */
    public final void showPhoneDialog() {

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View dialogLayout = inflater.inflate(R.layout.dialog_telephone, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(getResources().getString(R.string.dialog_phone_title));
        // Linkify turns the web address in the bracketed hint into a clickable span; taps only
        // reach it once the movement method is set after show.
        SpannableString message = new SpannableString("\n" + getResources().getString(R.string.dialog_phone_message) + " (https://countrycode.org)\n");
        Linkify.addLinks(message, Linkify.WEB_URLS);
        builder.setMessage(message);
        final EditText numeroBox = (EditText) dialogLayout.findViewById(R.id.numeroBox);
        // Numeric keypad input, so the box is meant to hold digits only.
        numeroBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Dialling prefix for the SIM or locale country; an unknown country gives an empty prefix,
        // which every string starts with, so nothing is prepended.
        String prefix = (String) SelmeMexUtils.countryCodes.get(this.countryCode);
        if (prefix == null) prefix = "";
        if (this.pendingText != null && !this.pendingText.equals("")) {
            // \P{N} removes every character that is not a Unicode number, so "+34 600-12" becomes
            // "3460012"; with prefix "34" nothing is prepended, and "600-12" also ends as
            // "3460012".
            String numero = this.pendingText.replaceAll("\\P{N}", "");
            numero = SelmeMexUtils.truncate(15, numero);
            if (!numero.startsWith(prefix)) numero = prefix.concat(numero);
            // Cleared so the text is consumed once; a later call without new text shows only the
            // prefix.
            this.pendingText = "";
            numeroBox.setText(numero);
        } else {
            numeroBox.setText(prefix);
        }
        builder.setView(dialogLayout);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DebugInfoClickListener(this, numeroBox, 0));
        builder.setNegativeButton(getResources().getString(R.string.cancelar), new AlertButtonListener(this, 0));
        final AlertDialog dialog1 = builder.create();
        dialog1.show();
        // Make the textview clickable. Must be called after show()
        ((TextView) dialog1.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        // Puts the cursor in the box so typing goes there at once.
        numeroBox.requestFocus();
    }

    /**
     * Expects a number already carrying its country prefix, as the callers here build it, and
     * places it in the phone parameter of the send link.
     */
    public final void openWhatsAppChat(String numero) {
        final String WHATSAPP = "com.whatsapp";
        // Comprobar si WhatsApp está instalado
        boolean isWhatsAppInstalled = true;
        try {
            // Throws NameNotFoundException when the package is absent; that exception is the only
            // install check used.
            getPackageManager().getPackageInfo(WHATSAPP, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isWhatsAppInstalled = false;
        }
        // Abrir Whatsapp con el número recibido
        if (isWhatsAppInstalled) {
            final String path = "https://api.whatsapp.com/send?phone=" + numero;
            final Uri uri = Uri.parse(path);
            Intent whatsapp = null;
            try {
                whatsapp = new Intent(Intent.ACTION_VIEW);
                // Pinning the package sends the link straight to WhatsApp; if that start throws,
                // the catch retries the same link with no package, so any handler such as a
                // browser may take it.
                whatsapp.setPackage(WHATSAPP);
                whatsapp.setData(uri);
                startActivity(whatsapp);
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {
            Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_LONG).show();
            // Abrir web para descargar WhatsApp de Google Play
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
        }
    }

    /**
     * Dispatches on request code: 1337 is the document picker started from the open menu, 1999 the
     * phone contact picker, and 1977 arrives with or without a Credential extra, a result without
     * one opening a manual number dialog.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String numero = "";
        if (requestCode == 1337 && resultCode == RESULT_OK) {
            // A picker result without data is ignored and the current chat stays as it was.
            if (data != null) {
                this.currentUri = data.getData();
                // Unpacks a zip to its inner .txt, so the analysis receives the text file whenever
                // the archive holds one.
                this.currentUri = resolveChatUri(currentUri);
                // Takes the decoded URI after its last slash and removes ".txt": a decoded
                // ".../document/Chat.txt" gives "Chat". Every ".txt" occurrence is removed, not
                // only a trailing one.
                this.chatFileName = Uri.decode(currentUri.toString()).substring(Uri.decode(currentUri.toString()).lastIndexOf("/") + 1).replace(".txt", "");
                // Chat name is the name of the file, we don't know the last and fist date yet.
                this.multipleShare = false;
                // No date range or user filter yet, so the three trailing arguments are null.
                startChatAnalysis(this.currentUri, this.chatFileName, null, null, null);
            }
        } else if (requestCode == 1999 && resultCode == RESULT_OK && data != null) {
            Uri contactUri = data.getData();
            // Reads the NUMBER column of the picked phone row; a null projection requests all
            // columns.
            Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
            cursor.moveToFirst();
            numero = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            cursor.close();
            // A number starting with "+" or "00" is treated as already international. It keeps only
            // digits and drops leading zeros, so "+34 600 12 34 56" gives "34600123456" and "0049
            // 170 1234567" gives "491701234567".
            if (numero.startsWith("+") || numero.startsWith("00")) {
                numero = numero.replaceAll("[^0-9]", "");
                numero = numero.replaceFirst("^0*", "");
            } else {
                // A local number loses its trunk zero and gets the country prefix unless its digits
                // already start with it. With prefix "49", "0170 1234567" gives "491701234567".
                numero = numero.replaceAll("[^0-9]", "").replaceFirst("^0", "");
                String codigoPais = (String) SelmeMexUtils.countryCodes.get(this.countryCode);
                if (codigoPais == null) codigoPais = "";
                // An empty prefix matches every string, so nothing is prepended when the country
                // is unknown.
                if (!numero.startsWith(codigoPais)) numero = codigoPais.concat(numero);
            }
            openWhatsAppChat(numero);
        } else if (requestCode == 1977 && resultCode == RESULT_OK && data != null) {
            // The credential id goes to WhatsApp as it is, without the prefix handling applied to
            // contact numbers.
            Credential cred = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            numero = cred.getId();
            openWhatsAppChat(numero);
        } else if (requestCode == 1977) {
            // Any other 1977 outcome, including a cancel, falls back to typing the number by hand.
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_telephone, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(getResources().getString(R.string.dialog_phone_title2));
            SpannableString message = new SpannableString("\n" + getResources().getString(R.string.dialog_phone_message2) + " (https://countrycode.org)\n");
            Linkify.addLinks(message, Linkify.WEB_URLS);
            builder.setMessage(message);
            final EditText numeroBox = (EditText) dialogLayout.findViewById(R.id.numeroBox);
            numeroBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            final String storedCode = (String) SelmeMexUtils.countryCodes.get(this.countryCode);
            // numero is still empty at this point, so an unknown country leaves the box empty.
            final String codigoPais = storedCode == null ? numero : storedCode;
            numeroBox.setText(codigoPais);
            builder.setView(dialogLayout);
            // Same listener classes as showPhoneDialog, with mode 1 instead of 0.
            builder.setPositiveButton(getResources().getString(R.string.ok), new DebugInfoClickListener(this, numeroBox, 1));
            builder.setNegativeButton(getResources().getString(R.string.cancelar), new AlertButtonListener(this, 1));
            final AlertDialog dialog1 = builder.create();
            dialog1.show();
            // Make the textview clickable. Must be called after show()
            ((TextView) dialog1.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            numeroBox.requestFocus();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Builds the bar and the WebView, deletes stale app files, detects language and country,
        // and records the install time once; the menu is built afterwards in onCreateOptionsMenu.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Begin custom app bar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
        // Each setDisplayOptions call changes only the bits in its mask, so DISPLAY_USE_LOGO and
        // DISPLAY_SHOW_HOME both end up on while the other flags keep their values.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);

        // Custom Rate button
        actionBar.setLogo(AppCompatResources.getDrawable(this, R.drawable.ic_grade_white_24dp));
        chatNameView = (TextView) findViewById(R.id.chatName);

        //Configure the webview
        this.webView = (WebView) findViewById(R.id.web);
        this.webView.setWebChromeClient(new WebChromeClient());
        // Page events go to ActivityWebViewClient, which is built with this activity.
        this.webView.setWebViewClient(new ActivityWebViewClient(this));
        // Without JavaScript, pages could not call the Android bridge registered next.
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Bridge to JavaScript functions
        this.webView.addJavascriptInterface(new JsBridge(this), "Android");
        // Enable horizontal and vertical scrolling
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        // Wide viewport with overview mode lays a page out at its declared width and starts zoomed
        // out to fit the screen.
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // Append the app tag to the user agent
        String userAgent = this.webView.getSettings().getUserAgentString();
        // Pages loaded here see the default user agent followed by " SelmeMex/1.0".
        this.webView.getSettings().setUserAgentString(userAgent + " SelmeMex/1.0");
        // Enable opening and copying local files from inside HTML
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setAllowContentAccess(true);

        // Delete app files older than six hours, on task root only
        if (isTaskRoot()) {
            // Runs only for the task root; any exception, including the NullPointerException from
            // a null listFiles result, ends the pass silently.
            try {
                // The cutoff is the current time minus six hours: at 18:00, files last modified
                // before 12:00 are removed.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, -6);
                this.cleanupCutoff = calendar.getTime();
                File folder = getApplicationContext().getFilesDir();
                for (File f : folder.listFiles()) {
                    // Compares lastModified, so a file rewritten recently survives however long
                    // ago it was first created.
                    if (new Date(f.lastModified()).before(this.cleanupCutoff))
                        f.delete();
                }
            } catch (Exception ignored) {
            }
        }

        try {
            this.languageCode = Locale.getDefault().getLanguage();
            // Country from the SIM, upper-cased to the same form as Locale.getCountry codes.
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            this.countryCode = tm.getSimCountryIso().toUpperCase().trim();
        } catch (Exception ignored) {
        }
        // The locale country is the fallback only for an empty SIM country; if the lookup throws,
        // countryCode keeps its earlier value and this test does not apply.
        if (this.countryCode == null || "".equals(this.countryCode))
            this.countryCode = Locale.getDefault().getCountry();
        // Private preferences, kept in the static field for the rest of the process.
        prefs = getSharedPreferences("com.example.android.selmemex", MODE_PRIVATE);

        // Installation date
        long lastDateMillis = prefs.getLong("fechaInstalacion", 0);
        // Zero means no install date is stored yet, so the current time is written on the first
        // launch only and kept afterwards.
        if (lastDateMillis == 0) {
            prefs.edit().putLong("fechaInstalacion", new Date().getTime()).apply();
        }
    }

    /**
     * Keeps the menu and its items in fields, enables group dividers and prefixes most titles with
     * a coloured block; returning true lets the menu show.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu, menu);
        // SupportMenu offers dividers on every version; a framework menu supports them from API
        // 28.
        if (menu instanceof SupportMenu) {
            ((SupportMenu) menu).setGroupDividerEnabled(true);
        } else if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }
        menuHome = menu.findItem(R.id.menuHome);
        // U+2588 is a full block; the span on range 0 to 1 colours only that block, so in "█ Open"
        // the word keeps the default text colour.
        SpannableString s = new SpannableString("\u2588 " + menuHome.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, 0);
        menuHome.setTitle(s);
        menuHome.setEnabled(true);
        menuWhatsapp = menu.findItem(R.id.menuStartWhatsapp);
        s = new SpannableString("\u2588 " + menuWhatsapp.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#24B54B")), 0, 1, 0);
        menuWhatsapp.setTitle(s);
        menuOpenFile = menu.findItem(R.id.menuOpen);
        s = new SpannableString("\u2588 " + menuOpenFile.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#01A9EB")), 0, 1, 0);
        menuOpenFile.setTitle(s);
        menuShareFile = menu.findItem(R.id.menuShare);
        s = new SpannableString("\u2588 " + menuShareFile.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#CC0000")), 0, 1, 0);
        menuShareFile.setTitle(s);
        menuDateFilter = menu.findItem(R.id.menuDateFilter);
        s = new SpannableString("\u2588 " + menuDateFilter.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#F67E36")), 0, 1, 0);
        menuDateFilter.setTitle(s);
        menuViewer = menu.findItem(R.id.menuViewer);
        s = new SpannableString("\u2588 " + menuViewer.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#B300B3")), 0, 1, 0);
        menuViewer.setTitle(s);
        menuSaveChat = menu.findItem(R.id.menuSaveChat);
        s = new SpannableString("\u2588 " + menuSaveChat.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#C8A74B")), 0, 1, 0);
        menuSaveChat.setTitle(s);
        menuExportChat = menu.findItem(R.id.menuExportChat);
        s = new SpannableString("\u2588 " + menuExportChat.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#4578CD")), 0, 1, 0);
        menuExportChat.setTitle(s);
        menuRate = menu.findItem(R.id.menuVoteDeveloper);
        // The rate item is centred and bold between two hollow stars instead of carrying a block.
        s = new SpannableString("\u2606" + "  " + menuRate.getTitle().toString() + "  " + "\u2606");
        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        menuRate.setTitle(s);
        MenuItem item = menu.findItem(R.id.menuPickContact);
        s = new SpannableString("\u2588 " + item.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#CCCCCC")), 0, 1, 0);
        item.setTitle(s);
        item = menu.findItem(R.id.menuPickTelefono);
        s = new SpannableString("\u2588 " + item.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#A14545")), 0, 1, 0);
        item.setTitle(s);
        item = menu.findItem(R.id.menuPickTelefonoWhatsapp);
        s = new SpannableString("\u2588 " + item.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#91AB01")), 0, 1, 0);
        item.setTitle(s);
        // findItem may return null, hence the check; clearing the header removes the submenu
        // title.
        item = menu.findItem(R.id.menuTutorial);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            subMenu.clearHeader();
        }
        return true;
    }

    /**
     * Handles each menu id in turn; items that need an open chat act only when chatUri or
     * selmeMexFile is set, and otherwise fall through to the final return true.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent mailIntent;
        Intent oIntent;
        // Every selection, even one that fails its chat condition, flags the running analysis as
        // cancelled first.
        if (this.pendingTask != null) this.pendingTask.cancelled = true;
        if (item.getItemId() == R.id.menuHome) {
            this.loadHome();
        } else if (item.getItemId() == R.id.menuStartWhatsapp) {
            boolean isWhatsAppInstalled = true;
            try {
                // Same install probe as openWhatsAppChat; here only the app's launcher entry is
                // opened, and a failure to start it is ignored.
                getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                isWhatsAppInstalled = false;
            }
            if (isWhatsAppInstalled) {
                try {
                    // Abrir Whatsapp
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                    startActivity(LaunchIntent);
                } catch (Exception ignored) {
                }
            } else {
                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_LONG).show();
                // Abrir web para descargar WhatsApp de Google Play
                oIntent = (new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                startActivity(oIntent);
            }
        } else if (item.getItemId() == R.id.menuOpen) {
            // The document picker gets a wildcard type, and EXTRA_MIME_TYPES narrows it to plain
            // text and zip; the result returns with code 1337.
            oIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            oIntent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] mimeTypes = {"text/plain", "application/zip"};
            oIntent.setType("*/*");
            oIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(oIntent, 1337);
            return true;
        } else if (item.getItemId() == R.id.menuShare && selmeMexFile != null) {
            mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("text/html");
            // FileProvider turns the app-private file into a content URI; the authority must match
            // the provider declared for this package.
            mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", selmeMexFile));
            String title = getResources().getString(R.string.menu_share) + " " + chatName;
            mailIntent = Intent.createChooser(mailIntent, title);
            startActivity(mailIntent);
        } else if (item.getItemId() == R.id.menuDateFilter && chatUri != null) {
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            // The picker opens on today, and RangeDateSetListener receives today's fields and the
            // calendar.
            DatePickerDialog dialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new RangeDateSetListener(this, year, month, day, calendar), year, month, day);
            setStyledMessage(dialog, getResources().getString(R.string.menu_date_filter) + " ... ");
            // Selectable dates run from the first message of the open chat to today.
            dialog.getDatePicker().setMinDate(this.firstMessageDate.getTime());
            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            // Only the buttons close the dialog, not a tap outside it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return true;
        } else if (item.getItemId() == R.id.menuViewer && chatUri != null) {
            // The viewer receives the chat name and URI as extras, not the analysed data.
            Intent viewerIntent = new Intent(this, FastChatViewerActivity.class);
            viewerIntent.putExtra("chatName", this.chatName);
            viewerIntent.putExtra("uri", this.chatUri);
            startActivity(viewerIntent);
        } else if (item.getItemId() == R.id.menuSaveChat && chatUri != null) {
            // false selects the view/save option set and true below the export set;
            // showExportDialog builds each list.
            showExportDialog(chatName, chatUri, false);
            return true;
        } else if (item.getItemId() == R.id.menuExportChat && chatUri != null) {
            showExportDialog(chatName, chatUri, true);
            return true;
        } else if (item.getItemId() == R.id.menuVoteDeveloper) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.selmemex"));
            startActivity(intent);
            // A negative count keeps the rate item hidden, since updateForPage needs more than 1.
            this.usageCount = -100;
            return true;
        } else if (item.getItemId() == R.id.menuPickContact) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // The result returns to onActivityResult with code 1999.
            startActivityForResult(intent, 1999);
            return true;
        } else if (item.getItemId() == R.id.menuPickTelefono) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(getResources().getString(R.string.dialog_phone_title));
            builder.setMessage(getResources().getString(R.string.dialog_telephone_advice));
            builder.setPositiveButton(getResources().getString(R.string.ok), new AlertButtonListener(this, 10));
            builder.setNegativeButton(getResources().getString(R.string.cancelar), new AlertButtonListener(this, 11));
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.menuPickTelefonoWhatsapp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(getResources().getString(R.string.dialog_phone_title2));
            builder.setMessage(getResources().getString(R.string.dialog_telephone_advice2));
            builder.setPositiveButton(getResources().getString(R.string.ok), new AlertButtonListener(this, 12));
            builder.setNegativeButton(getResources().getString(R.string.cancelar), new AlertButtonListener(this, 13));
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.menuCapture) {
            try {
                // Captures the view two levels above the header, drawing it into a bitmap of its
                // current on-screen size.
                View v = (ViewGroup) findViewById(R.id.header).getParent().getParent();
                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                v.draw(c);
                // Fixed name, so each capture overwrites the previous file; as it sits in the
                // files folder, the six-hour cleanup in onCreate applies to it too.
                File imagePath = new File(this.getApplicationContext().getFilesDir().getPath(), "SelmeMex_ScreenShot.jpg");
                FileOutputStream fos;
                fos = new FileOutputStream(imagePath);
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imagePath));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.screenshot_share_title)));
            } catch (Throwable e) {
                // Any Throwable, including an out-of-memory error from a large bitmap, ends in
                // this toast.
                Toast.makeText(this, getResources().getString(R.string.screenshot_error), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (item.getItemId() == R.id.menuVideoTutorial) {
            openTutorial();
            return true;
        } else if (item.getItemId() == R.id.menuTutorialWeb) {
            // Loads the tutorial address into the app's own WebView rather than an external
            // browser.
            this.webView.loadUrl(getResources().getString(R.string.tutorial_url));
            return true;
        } else if (item.getItemId() == R.id.menuRate) {
            // An empty title gives the subject "Chat Stats. " with nothing after it.
            sendFeedbackEmail("", SelmeMexUtils.buildFooter());
            return true;
        } else if (item.getItemId() == R.id.menuShareApp) {
            mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("text/plain");
            mailIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.android.selmemex");
            String title = getResources().getString(R.string.share_app_title);
            mailIntent = Intent.createChooser(mailIntent, title);
            startActivity(mailIntent);
            return true;
        } else if (item.getItemId() == R.id.menuAbout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setPositiveButton(getResources().getString(R.string.ok), new AlertButtonListener(this, 6));
            builder.setNeutralButton(getResources().getString(R.string.copiar), new AlertButtonListener(this, 7));
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.menu_about));
            // Footer text from SelmeMexUtils, made selectable once the dialog is shown.
            dialog.setMessage(SelmeMexUtils.buildFooter());
            dialog.show();

            TextView messageView = (TextView) dialog.getWindow().getDecorView().findViewById(android.R.id.message);
            messageView.setTextIsSelectable(true);
            // The neutral button gets its listener after show, because getButton returns null
            // before; replacing it also stops the default click from dismissing the dialog, so
            // copying leaves it open.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClipboardCopyListener(this, messageView, 1));
        }
        return true;
    }

    @Override
    public final void onResume() {
        // Refreshes the page state, then handles the intent that started or was delivered to the
        // activity and clears it, so later resumes do not reload the same chat.
        super.onResume();
        this.updateForPage(this.webView);
        Intent intent = this.getIntent();
        if (intent == null) return;
        try {
            // The per-file fields are reset before every intent, so a failed read leaves no stale
            // URI.
            this.currentUri = null;
            this.chatFileName = "";
            this.multipleShare = false;
            if (this.currentDialog != null && this.currentDialog.isShowing())
                this.currentDialog.dismiss();
            String action = intent.getAction();
            boolean validIntent = false;
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // Only the first shared stream is analysed; its name comes from EXTRA_SUBJECT
                // until the display name query below replaces it.
                ArrayList<Uri> arrayUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                this.currentUri = arrayUri.get(0);
                this.currentUri = resolveChatUri(this.currentUri);
                this.chatFileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                this.multipleShare = true;
                validIntent = true;
            } else if (Intent.ACTION_SEND.equals(action)) {
                this.currentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                this.currentUri = resolveChatUri(this.currentUri);
                // getPath is a provisional name; the display name query may overwrite it.
                this.chatFileName = this.currentUri.getPath();
                validIntent = true;
            } else if (Intent.ACTION_VIEW.equals(action)) {
                this.currentUri = intent.getData();
                this.currentUri = resolveChatUri(this.currentUri);
                this.chatFileName = this.currentUri.getPath();
                validIntent = true;
            } else if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                // Selected text goes to the phone dialog instead of the analysis.
                this.pendingText = text.toString();
                showPhoneDialog();
            }
            if (validIntent) {
                // El filepath no siempre es correcto, asi que primero obtengo el fileDescriptor
                // para saber si el fichero existe
                boolean fileExists = false;
                try {
                    // Opening a read descriptor shows the URI can be read; any exception leaves
                    // fileExists false and the intent is dropped.
                    ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(this.currentUri, "r");
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    fileExists = true;
                    // Chat name is the name of the file, we don't know the last and first date yet.
                } catch (Exception ignored) {
                }
                if (fileExists) {
                    try {
                        // Query failures are ignored and the provisional name stays.
                        Cursor cursor = getContentResolver().query(this.currentUri, null, null, null, null);
                        String filename = null;
                        if (cursor != null) {
                            // DISPLAY_NAME of the first row, minus ".txt": "Chat.txt" becomes
                            // "Chat".
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            filename = cursor.getString(nameIndex);
                            cursor.close();
                        }
                        if (filename != null) this.chatFileName = filename.replace(".txt", "");
                    } catch (Exception ignored) {
                    }
                }
                if (validIntent && fileExists) {
                    startChatAnalysis(this.currentUri, this.chatFileName, null, null, null);
                }
            }
        } catch (Exception e) {
            // On any failure the home page is loaded, but only when the WebView has no page yet.
            if (this.webView.getUrl() == null) this.loadHome();
        }
        // Limpiar el intent para poder aceptar otro con un valor no nulo
        this.setIntent(null);
    }

    /**
     * The last argument is stored as tp.onlyUser. A new ChatLoadTask is created on every call,
     * because an AsyncTask instance can execute only once.
     */
    public final void startChatAnalysis(Uri uri, String chatName, Date firstDate, Date lastDate, String onlyUser) {
        // Packs the five arguments into one TaskParams; execute returns at once and the load
        // itself runs in the task.
        TaskParams tp = new TaskParams();
        tp.uri = uri;
        tp.chatName = chatName;
        tp.firstMessage = firstDate;
        tp.lastMessage = lastDate;
        tp.onlyUser = onlyUser;
        ChatLoadTask task = new ChatLoadTask(this);
        task.execute(tp);
    }

    public final void showExportDialog(String chatName, Uri chatUri, boolean isAllChat) {
        // Reset so it matches item 0, which is checked when the dialog opens.
        this.exportChoice = 0;
        ArrayList<String> optionsList = new ArrayList<String>();
        if (isAllChat) {
            optionsList.add(getResources().getString(R.string.export_interactive_chat));
            optionsList.add(getResources().getString(R.string.export_fast_chat));
            // The third option appears only when the chat has users, so the list holds two or
            // three entries.
            if (this.chatUsers != null && this.chatUsers.length > 0) {
                optionsList.add(getResources().getString(R.string.export_all_chat_patterns));
            }
        } else {
            optionsList.add(getResources().getString(R.string.chat_viewer_open));
            optionsList.add(getResources().getString(R.string.save_chat));
            if (this.chatUsers != null && this.chatUsers.length > 0) {
                optionsList.add(getResources().getString(R.string.save_chat_selected));
            }
        }
        String[] options = optionsList.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(chatName);
        // Single-choice clicks go to AlertButtonListener with code 8; the OK listener gets the
        // mode flag, URI and name.
        builder.setSingleChoiceItems(options, 0, new AlertButtonListener(this, 8));
        builder.setNegativeButton(getResources().getString(R.string.cancelar), new AlertButtonListener(this, 9));
        builder.setPositiveButton(getResources().getString(R.string.ok), new ChatOptionsListener(this, isAllChat, chatUri, chatName));
        builder.show();
    }

    /**
     * Cierra el ProgressDialog siempre y cuando no sea nulo y esté visible
     */
    public final void dismissProgress() {
        // Called from onDestroy so a visible dialog is not left attached to the closing activity.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Método llamado cuando cambia la página del webview.
     */
    public final void updateForPage(WebView wv) {
        // Resetting Menu First
        chatNameView.setText("");
        // Three cases by URL: a URL containing "SelmeMex" selects the matching open chat, the home
        // page clears all chat state, and any other URL, null included, reloads home.
        chatNameView.setVisibility(View.GONE);

        if (wv.getUrl() != null && (wv.getUrl().contains("SelmeMex"))) {
            // Checking all open chats

            for (Iterator iter = openChats.iterator(); iter.hasNext(); ) {
                HashMap chat = (HashMap) iter.next();
                // An entry matches when the URL contains its "random" value; if several match,
                // each is applied in turn and the last one wins.
                if (wv.getUrl().contains((String) chat.get("random"))) {
                    // Updating current chat
                    chatUri = (Uri) chat.get("uri");
                    chatName = (String) chat.get("chatName");

                    try {
                        // The descriptor only probes that the chat file can still be opened; an
                        // exception sends control to the catch that drops the entry.
                        ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(chatUri, "r");
                        if (fd != null) {
                            try {
                                fd.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        selmeMexFile = (File) chat.get("selmeMexFile");
                        chatUsers = (String[]) chat.get("usuarios");
                        // Unboxing a missing count would throw, and the entry would be dropped
                        // like a missing file.
                        messageCount = ((Integer) chat.get("numMensajes"));
                        firstMessageDate = ((Date) chat.get("firstMensaje"));
                        lastMessageDate = ((Date) chat.get("lastMensaje"));
                        chatNameView.setText(chatName);
                        chatNameView.setVisibility(View.VISIBLE);

                        // Menu options
                        if (this.optionsMenu != null) {
                            // Both groups are enabled once a chat page is active.
                            this.optionsMenu.setGroupEnabled(R.id.group_open, true);
                            this.optionsMenu.setGroupEnabled(R.id.group_common, true);

                            // With usageCount 2 the rate item shows unless the language is "es";
                            // with 3 or more it shows for every language; 1 or less keeps it
                            // hidden.
                            if (usageCount > 2) {
                                menuRate.setVisible(true);
                            } else if (usageCount > 1 && !"es".equals(languageCode)) {
                                menuRate.setVisible(true);
                            } else {
                                menuRate.setVisible(false);
                            }
                        }
                    } catch (Exception e) {
                        //Chat does not exists anymore, remove it

                        iter.remove();

                        // After removal through the iterator, the WebView steps back or goes home;
                        // the loop still runs to its end.
                        if (this.webView.canGoBack()) {
                            this.webView.goBack();
                        } else {
                            this.loadHome();
                        }
                    }
                }
            }
        } else if (wv.getUrl() != null && wv.getUrl().contains("home.html")) {
            // Nothing is open, lets reset all the menu options
            this.chatName = "";
            // Clearing chatUri and selmeMexFile is what stops the chat-only menu actions from
            // acting.
            this.chatUri = null;
            this.selmeMexFile = null;
            this.chatUsers = null;
            this.messageCount = 0;
            this.firstMessageDate = null;
            this.lastMessageDate = null;
            if (this.optionsMenu != null) {
                this.optionsMenu.setGroupEnabled(R.id.group_open, false);
                this.optionsMenu.setGroupEnabled(R.id.group_common, false);
                menuRate.setVisible(false);
            }
        } else {
            // Covers every other page and a null URL.
            this.loadHome();
        }
    }

    /**
     * Si el fichero pasado como parámetro es un zip, lo descomprime
     * para finalmente devolver un content uri del fichero .txt que contiene
     * el chat.
     *
     * @param uri El URI a verificar.
     * @return Un nuevo URI con el fichero descomprimido si todo va bien.
     * Si no todo sale bien, devuelve el mismo URI.
     */
    public final Uri resolveChatUri(Uri uri) {
        // Revisar si el chat está comprimido en zip
        String filename = null;
        // Only the provider's DISPLAY_NAME decides whether the file is a zip; a null cursor, a
        // missing column or an empty cursor leaves filename null and the URI comes back unchanged.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex > -1 && cursor.moveToFirst()) {
                filename = cursor.getString(nameIndex);
            }
            cursor.close();
        }

        // The suffix test is case-sensitive, so "Chat.ZIP" is handled as a plain file.
        if (filename != null && filename.endsWith(".zip")) {
            try {
                final int BUFFER = 1024;
                File file;
                String location = null;
                try {
                    // The canonical form is needed because the containment check below compares
                    // canonical paths.
                    location = this.getApplicationContext().getFilesDir().getCanonicalPath();
                } catch (IOException ex) {
                    throw new Exception("Found Location Exception with null");
                }
                ZipInputStream zis = new ZipInputStream(this.getContentResolver().openInputStream(uri));
                ZipEntry ze;
                // Entries are copied in 1024-byte chunks.
                byte[] buffer = new byte[BUFFER];
                int size;
                // Checking all zip entries
                while ((ze = zis.getNextEntry()) != null) {
                    // Choosing the .txt file
                    if (ze.getName().endsWith(".txt")) {
                        // The entry name is joined to the files folder as given, including any
                        // subfolders or .. segments.
                        file = new File(location, ze.getName());
                        // The entry must stay inside the app files folder
                        if (!file.getCanonicalPath().startsWith(location + File.separator)) {
                            // Rejects entries that resolve outside the folder: with location L,
                            // "sub/chat.txt" gives L/sub/chat.txt and passes the check, while
                            // "../chat.txt" does not; the added separator keeps a sibling folder
                            // such as L2 from matching the prefix. The exception lands in the
                            // outer catch.
                            throw new Exception("Found Zip Exception with " + file.getCanonicalPath());
                        } else {
                            // Overwrites an earlier extraction with the same name; closeEntry runs
                            // even if writing fails.
                            try (FileOutputStream fout = new FileOutputStream(file, false)) {
                                while ((size = zis.read(buffer)) > 0) {
                                    fout.write(buffer, 0, size);
                                }
                            } finally {
                                zis.closeEntry();
                            }
                            // The result is a FileProvider URI for the extracted copy in app
                            // storage.
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        }
                        // Stops at the first .txt entry and ignores later ones; an archive without
                        // one leaves the URI unchanged.
                        break;
                    }
                }
                zis.close();
            } catch (Exception e) {
                // Errors show a toast, and the method returns the URI as it stood, the original
                // zip unless extraction had already replaced it.
                Toast.makeText(this, "Exception" + ":" + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        return uri;
    }

    /**
     * Chooses a tutorial video by language code, with a default for any language not listed; "in"
     * and "iw" are the legacy codes Android reports for Indonesian and Hebrew.
     */
    public final void openTutorial() {
        String url = "https://www.youtube.com/watch?v=16pQaKA0CNs";
        if ("es".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=Y5Hsu0ABqp0";
        } else if ("pt".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=prHfCodfE90";
        } else if ("ru".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=7FBGsqhaWpk";
        } else if ("in".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=CtlFIncqjak";
        } else if ("ar".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=aeIo4oN8Szw";
        } else if ("iw".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=Gr-DhSPuHO0";
        } else if ("it".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=KkHy60Wr5Ak";
        } else if ("fr".equals(this.languageCode)) {
            url = "https://www.youtube.com/watch?v=nTxYmUKd11c";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Builds a mail intent to the support address, first aimed at one mail package, then at a
     * chooser, and shows a toast if neither can start.
     */
    public final void sendFeedbackEmail(String problemTitle, String problemInfo) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setData(Uri.parse("mailto:support@mail.example"));
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        // Only the first line becomes part of the subject: "Crash\nstack" gives "Chat Stats.
        // Crash".
        if (problemTitle.indexOf('\n') > -1)
            problemTitle = problemTitle.substring(0, problemTitle.indexOf('\n'));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Chat Stats. " + problemTitle);
        mailIntent.putExtra(Intent.EXTRA_TEXT, problemInfo + "\n\n");
        // Pins the package named here; an ActivityNotFoundException means it is absent, and the
        // chooser is tried next.
        mailIntent.setPackage("com.google.android.gm");
        try {
            startActivity(mailIntent);
        } catch (ActivityNotFoundException ex) {
            try {
                // Clearing the package opens the chooser to every app that handles the intent.
                mailIntent.setPackage(null);
                startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.send_via)));
            } catch (ActivityNotFoundException ex2) {
                Toast.makeText(this, "There is no mail app installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Carga la página inicial por defecto de la aplicación.
     */
    public final void loadHome() {
        // The start page address comes from the default_url string resource; updateForPage treats
        // URLs containing "home.html" as the state with no chat open.
        this.webView.loadUrl(getResources().getString(R.string.default_url));
    }

    @Override
    public final void onBackPressed() {
        // Back main activity
        if (this.webView.canGoBack()) {
            // Back walks the WebView history first and leaves the activity only when no history is
            // left.
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        // Closed before super so the dialog does not outlive the activity's window.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the onResume that follows process it, since onResume reads
        // getIntent and clears it afterwards.
        setIntent(intent);
    }
}
