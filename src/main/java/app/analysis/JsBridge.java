/*
 * Exposes one method to JavaScript in a WebView where this object is registered: a page that calls
 * openDemo makes the activity open its tutorial.
 */
package app.analysis;

import android.webkit.JavascriptInterface;

import com.melnotia.android.selmemex.MainActivity;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openDemo() {
        activity.openTutorial();
    }
}
