package com.melnotia.android.selmemex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as the launcher would (mvn test -Dtest=StartApp); with -Dchat=FILE the file is
 * handed to MainActivity as a share. Prints the page the WebView shows, the chat name and the
 * report file (a copy under target/). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String chat = System.getProperty("chat");
        if (chat != null && !chat.isEmpty()) {
            File source = new File(chat);
            File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), source.getName());
            Files.copy(source.toPath(), copy.toPath());
            Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.melnotia.android.selmemex.fileprovider", copy);
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType("text/plain");
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.webView;
        // The WebView renders nothing here: play its part, as a finished page load.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        System.out.println("Page: " + web.getUrl());
        System.out.println("Chat: " + activity.chatNameView.getText());
        if (activity.selmeMexFile != null) {
            // Robolectric drops its data dir at exit: keep a copy of the report under target/.
            File report = new File("target", activity.selmeMexFile.getName()).getAbsoluteFile();
            Files.copy(activity.selmeMexFile.toPath(), report.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Report: " + report);
        }
    }
}
