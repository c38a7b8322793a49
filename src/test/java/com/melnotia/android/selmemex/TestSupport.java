package com.melnotia.android.selmemex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Helpers shared by the tests: chat files behind the app's FileProvider, starts and page loads. */
final class TestSupport {
    static final String AUTHORITY = "com.melnotia.android.selmemex.fileprovider";

    /** Writes a file in the app's files dir and returns its content URI. */
    static Uri chatUri(String name, byte[] content) throws Exception {
        clearFileProviderCache();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), AUTHORITY, file);
    }

    static Uri chatUri(String name, String content) throws Exception {
        return chatUri(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** FileProvider caches its roots statically, and every test has another files dir. */
    static void clearFileProviderCache() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity with the intent; analyses run at once on the calling thread. */
    static ActivityController<MainActivity> start(Intent intent) {
        clearFileProviderCache();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        finishPage(controller.get());
        return controller;
    }

    /** Plays the WebView's part: the page it was asked for has finished loading. */
    static void finishPage(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent share(Uri uri) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType("text/plain");
    }

    /** The report's text without markup: each bar becomes "#", each line break a new line. */
    static String reportText(MainActivity activity) throws Exception {
        String html = new String(Files.readAllBytes(activity.selmeMexFile.toPath()), StandardCharsets.UTF_8);
        return html.replaceAll("(?s)<style>.*?</style>", "").replace("<br/>", "\n")
                .replaceAll("<span class='barra'[^>]*>&nbsp;</span>", "#").replaceAll("<[^>]+>", "");
    }
}
