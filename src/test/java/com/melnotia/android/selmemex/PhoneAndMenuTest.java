/*
 * Robolectric tests for MainActivity's menu actions and start-up behaviour: old-file cleanup,
 * WebView link routing and back handling, screenshot sharing, tutorials, support mail, store and
 * About entries, the rate item, launching the com.whatsapp package and opening a chat for a
 * number. The number can be typed, passed as selected text, picked from contacts or chosen in a
 * hint picker. The helpers register a fake contacts provider, a launcher entry for com.whatsapp
 * and a SIM country, then drive menu items directly and check the intents that get started. The
 * SIM country sets the default calling code, which tests check in the prefilled number box and in
 * how contact numbers are completed.
 */
package com.melnotia.android.selmemex;

import static com.melnotia.android.selmemex.TestSupport.chatUri;
import static com.melnotia.android.selmemex.TestSupport.finishPage;
import static com.melnotia.android.selmemex.TestSupport.share;
import static com.melnotia.android.selmemex.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.analysis.JsBridge;

/** Start, navigation, screenshot, tutorials, mail, store, About, WhatsApp and phone numbers (JOBS 1, 8 to 15). */
@RunWith(RobolectricTestRunner.class)
public class PhoneAndMenuTest {
    /**
     * Two messages in day/month/year 24-hour format, enough for start-up to treat the share as a
     * chat.
     */
    static final String CHAT = "14/01/2020, 09:15 - Ana: hello\n15/01/2020, 10:00 - Luis: bye\n";

    /** Stands for the contacts app's phone data: every row holds the number the test gives. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by the test before each pick result; query puts it in its one row, so null would
         * give a null cell.
         */
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{number});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A plain ACTION_MAIN start, with no shared chat.
     */
    static MainActivity home() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    static void select(MainActivity activity, int item) {
        // Calls the item handler directly instead of tapping the menu, then idles so posted
        // dialogs and activity starts have happened.
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button on the most recent dialog, such as BUTTON_POSITIVE, and idles afterwards.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers com.whatsapp.Main with a MAIN/LAUNCHER filter so the package manager resolves a
     * launch activity for the package; the tests use this to stand for the app being installed.
     */
    static void installWhatsApp() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /**
     * The SIM country drives the default calling code: "es" prefills 34, and "de" gives 49 to
     * contact numbers that have none.
     */
    static void setSimCountry(String iso) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(iso);
    }

    /**
     * The chat opens as ACTION_VIEW on the send link, addressed to com.whatsapp, with the number
     * reduced to digits.
     */
    static void assertOpensChat(Activity activity, String digits) {
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=" + digits, chat.getDataString());
    }

    @Test
    public void startCleansOldFilesAndNavigationFollowsTheWebView() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File old = new File(files, "old.html");
        File fresh = new File(files, "fresh.html");
        // The old file is backdated seven hours and the fresh one keeps the current time; starting
        // the activity removes only the old one.
        assertTrue(old.createNewFile() && fresh.createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L));
        MainActivity activity = start(share(chatUri("Back.txt", CHAT))).get();
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Web links are handled outside the WebView (true is returned and a view intent is
        // started), while app asset pages load inside it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/page"));
        assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/home.html"));

        // Once the chat's copy in the files dir is deleted, a page finish leaves no open chats and
        // shows the home page again.
        assertTrue(new File(files, "Back.txt").delete());
        finishPage(activity);
        assertTrue(activity.openChats.isEmpty());
        assertEquals("file:///android_asset/home.html", web.getUrl());
        // With no chat open, another asset page is also replaced by the home page when it
        // finishes.
        web.loadUrl("file:///android_asset/other.html");
        finishPage(activity);
        assertEquals("file:///android_asset/home.html", web.getUrl());

        // With back history, the load error and the back press together make two goBack calls and
        // the activity stays. Without history the count stays at 2 and back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        client.onReceivedError(web, -2, "error", "file:///android_asset/missing.html");
        activity.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        client.onReceivedError(web, -2, "error", "file:///android_asset/missing.html");
        activity.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotIsSharedOrReportedWhenItCantBeMade() throws Exception {
        MainActivity activity = home();
        select(activity, R.id.menuCapture);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("content://" + TestSupport.AUTHORITY + "/files/SelmeMex_ScreenShot.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(activity.getFilesDir(), "SelmeMex_ScreenShot.jpg").length() > 0);

        ((View) activity.findViewById(R.id.header).getParent().getParent()).layout(0, 0, 0, 0);
        select(activity, R.id.menuCapture);
        assertEquals("The screenshot could not be made", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialsMailStoreShareAndAbout() throws Exception {
        MainActivity activity = home();
        select(activity, R.id.menuVideoTutorial);
        assertEquals("https://www.youtube.com/watch?v=16pQaKA0CNs", shadowOf(activity).getNextStartedActivity().getDataString());
        // The demo video link depends on languageCode: after switching to "pt", JsBridge.openDemo
        // opens a different video.
        activity.languageCode = "pt";
        new JsBridge(activity).openDemo();
        assertEquals("https://www.youtube.com/watch?v=prHfCodfE90", shadowOf(activity).getNextStartedActivity().getDataString());
        select(activity, R.id.menuTutorialWeb);
        finishPage(activity);
        // The web tutorial is the home page with a #tutorial fragment.
        assertEquals("file:///android_asset/home.html#tutorial", activity.webView.getUrl());

        // With activity checking on, starting an intent that nothing resolves throws, and the mail
        // action turns that into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(activity, R.id.menuRate);
        assertEquals("There is no mail app installed", ShadowToast.getTextOfLatestToast());
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName chooser = new ComponentName("android", "Chooser");
        pm.addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(chooser, choose);
        // With only a chooser registered, the mail goes through the chooser with no target
        // package.
        select(activity, R.id.menuRate);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(mail.getPackage());
        ComponentName gmail = new ComponentName("com.google.android.gm", "Compose");
        pm.addActivityIfNotPresent(gmail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("message/rfc822");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(gmail, send);
        // Once the com.google.android.gm package handles message/rfc822 sends, the mail is
        // addressed straight to it. The mail carries the support address and a body that starts
        // with a separator line and the app name and version.
        select(activity, R.id.menuRate);
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n-----------------------\nChat Stats 7.3."));
        // Checking is switched off again so the later store and share starts need no registered
        // handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        select(activity, R.id.menuShareApp);
        Intent shareApp = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.android.selmemex", shareApp.getStringExtra(Intent.EXTRA_TEXT));

        select(activity, R.id.menuAbout);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        String footer = shadowOf(about).getMessage().toString();
        assertTrue(footer.contains("Chat Stats 7.3"));
        // The neutral button copies the About text to the clipboard and leaves the dialog open.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(footer, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(about.isShowing());
    }

    @Test
    public void rateItemShowsAfterEnoughUsesAndHidesAfterUse() throws Exception {
        StringBuilder chat = new StringBuilder();
        // 101 messages. The rate item is hidden after the first start, appears once a second
        // analysis brings usageCount to 2, and hides again after the vote item opens the store
        // page.
        for (int i = 0; i < 101; i++) {
            chat.append("14/01/2020, 09:15 - Ana: message ").append(i).append('\n');
        }
        MainActivity activity = start(share(chatUri("Long.txt", chat.toString()))).get();
        assertFalse(activity.menuRate.isVisible());
        activity.startChatAnalysis(activity.chatUri, "Long", null, null, null);
        finishPage(activity);
        assertEquals(2, activity.usageCount);
        assertTrue(activity.menuRate.isVisible());
        select(activity, R.id.menuVoteDeveloper);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.android.selmemex", shadowOf(activity).getNextStartedActivity().getDataString());
        finishPage(activity);
        assertFalse(activity.menuRate.isVisible());
    }

    @Test
    public void startWhatsAppWhenInstalledElseStorePage() {
        MainActivity activity = home();
        // Robolectric's default SIM country is US.
        assertEquals("US", activity.countryCode);
        // When not installed, a toast is shown and the app's store page opens; after
        // installWhatsApp the package's launch activity starts instead.
        select(activity, R.id.menuStartWhatsapp);
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", shadowOf(activity).getNextStartedActivity().getDataString());
        installWhatsApp();
        select(activity, R.id.menuStartWhatsapp);
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void writeToNumberThroughPhoneDialogAndDebugCode() {
        setSimCountry("es");
        installWhatsApp();
        MainActivity activity = home();
        select(activity, R.id.menuPickTelefono);
        // A first dialog is confirmed, then the number dialog opens prefilled with 34 for the
        // Spanish SIM, and the local number is appended to it.
        click(AlertDialog.BUTTON_POSITIVE);
        AlertDialog phone = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText box = phone.findViewById(R.id.numeroBox);
        assertEquals("34", box.getText().toString());
        box.append("600123456");
        click(AlertDialog.BUTTON_POSITIVE);
        assertOpensChat(activity, "34600123456");

        // Selected text reaches MainActivity as ACTION_PROCESS_TEXT; spaces, brackets, dashes and
        // the plus sign are dropped, so the box shows 34600123456.
        Intent selected = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "call +34 (600) 12-34-56");
        MainActivity processing = Robolectric.buildActivity(MainActivity.class, selected).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        box = ShadowDialog.getLatestDialog().findViewById(R.id.numeroBox);
        assertEquals("34600123456", box.getText().toString());
        // In this dialog, 1977 opens a dialog of app and Android details instead of a chat; its
        // neutral button copies them, the dialog stays open and no activity starts.
        box.setText("1977");
        click(AlertDialog.BUTTON_POSITIVE);
        AlertDialog debug = (AlertDialog) ShadowDialog.getLatestDialog();
        String info = shadowOf(debug).getMessage().toString();
        assertTrue(info, info.startsWith("Chat Stats 7.3 (Android ") && info.contains("First Install Time"));
        debug.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) processing.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(info, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(debug.isShowing());
        assertNull(shadowOf(processing).getNextStartedActivity());
    }

    @Test
    public void pickedContactNumbersBecomeInternational() {
        setSimCountry("de");
        installWhatsApp();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity activity = home();
        // With a German SIM: a +34 number keeps its code, a 00 prefix is removed, a bare local
        // number gains 49, a leading 0 is swapped for 49, and a number already starting with 49
        // stays as it is.
        String[][] cases = {{"+34 600 12 34 56", "34600123456"}, {"0049 170 1234567", "491701234567"},
                {"170 1234567", "491701234567"}, {"0170 1234567", "491701234567"}, {"49 170 1234567", "491701234567"}};
        for (String[] number : cases) {
            select(activity, R.id.menuPickContact);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
            Contacts.number = number[0];
            // The returned data URI is queried through the Contacts provider registered above,
            // which answers with the number set for this case.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
            assertOpensChat(activity, number[1]);
        }
    }

    @Test
    public void ownNumberFromHintPickerElseManualDialog() {
        setSimCountry("es");
        installWhatsApp();
        MainActivity activity = home();
        select(activity, R.id.menuPickTelefonoWhatsapp);
        click(AlertDialog.BUTTON_POSITIVE);
        // Asking for one's own number starts the hint picker through an IntentSender with request
        // code 1977.
        assertEquals(1977, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // An OK result carrying a Credential whose id is the number opens that chat directly.
        shadowOf(activity).callOnActivityResult(1977, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.credentials.Credential", new Credential("34600123456")));
        assertOpensChat(activity, "34600123456");

        // A cancelled picker falls back to the manual "Pick your number" dialog, prefilled with
        // 34.
        shadowOf(activity).callOnActivityResult(1977, Activity.RESULT_CANCELED, null);
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pick your number", shadowOf(manual).getTitle().toString());
        EditText box = manual.findViewById(R.id.numeroBox);
        assertEquals("34", box.getText().toString());
        // Here 1977 is sent as an ordinary number, unlike in the dialog opened from selected text.
        box.setText("1977");
        click(AlertDialog.BUTTON_POSITIVE);
        assertOpensChat(activity, "1977");
    }
}
