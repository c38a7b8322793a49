/*
 * A launch with no chat shows the bundled home page with a logo in the toolbar, and menu items
 * that need a chat stay disabled.
 */
package com.melnotia.android.selmemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeWithLogoAndChatItemsDisabled() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("file:///android_asset/home.html", shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // Both of the two lowest display-option bits must be set.
        assertEquals(3, activity.getSupportActionBar().getDisplayOptions() & 3);
        assertNotNull(((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getLogo());
        Menu menu = activity.optionsMenu;
        assertNotNull(menu);
        // Robolectric's WebView never finishes loading, so the page-finished callback is called by
        // hand before the menu state is checked.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
        assertFalse(menu.findItem(R.id.menuShare).isEnabled());
        assertFalse(menu.findItem(R.id.menuHome).isEnabled());
        assertTrue(menu.findItem(R.id.menuOpen).isEnabled());
        // Besides being enabled, the open item's title starts with the U+2588 block character and
        // a space.
        assertTrue(menu.findItem(R.id.menuOpen).getTitle().toString().startsWith("\u2588 "));
    }
}
