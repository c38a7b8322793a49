/*
 * Passes WebView page events back to the owning MainActivity. Each finished page refreshes the
 * activity's state. A load error steps back in history when there is history to go back to. URLs
 * starting with "http" go to an external viewer through an ACTION_VIEW intent, while other URLs
 * load in the WebView itself.
 */
package app.analysis;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnotia.android.selmemex.MainActivity;

public final class ActivityWebViewClient extends WebViewClient
{

    public final MainActivity activity;

    @Override
    public final void onPageFinished(WebView webview, String s)
    {
        super.onPageFinished(webview, s);
        MainActivity mainactivity = this.activity;
        mainactivity.updateForPage(webview);
        // Any URL containing "home.html" leaves the progress indicator up, and so does a null URL;
        // every other finished page dismisses it.
        if (s != null && !s.contains("home.html"))
        {
            mainactivity.dismissProgress();
        }
    }

    @Override
    public final void onReceivedError(WebView webview, int i, String s, String s1)
    {
        super.onReceivedError(webview, i, s, s1);
        MainActivity mainactivity = this.activity;
        // With no history to go back to, the failed page is left as it is.
        if (mainactivity.webView.canGoBack())
        {
            mainactivity.webView.goBack();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        // Web links open outside the app
        if (s.startsWith("http"))
        {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
            activity.startActivity(intent);
            // Returning true stops the WebView from loading the URL as well; returning false lets
            // it load in place.
            return true;
        }
        return false;
    }

    public ActivityWebViewClient(MainActivity mainactivity)
    {
        activity = mainactivity;
    }
}
