/*
 * Connects the SearchView of FastChatViewerActivity to its navigateSearch. Submitting runs a
 * search with the trimmed query and then clears the field's focus. While typing, navigateSearch is
 * called only once the query becomes blank.
 */
package app.analysis;

import android.widget.SearchView;

import com.melnotia.android.selmemex.FastChatViewerActivity;

public final class SearchQueryListener implements android.widget.SearchView.OnQueryTextListener
{
    public final FastChatViewerActivity activity;

    public SearchQueryListener(FastChatViewerActivity fastchatvieweractivity)
    {
        activity = fastchatvieweractivity;
    }

    @Override
    public final boolean onQueryTextChange(String s)
    {
        // Only a cleared query triggers a search while typing
        if ("".equals(s.trim()))
        {
            String s1 = s.trim();
            // The trimmed text here is always empty. The last flag is false, which sets this call
            // apart from a submit.
            activity.navigateSearch(s1, true, false);
        }
        // Returning true marks each event as handled by this listener.
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String s)
    {
        String s1 = s.trim();
        FastChatViewerActivity fastchatvieweractivity = this.activity;
        fastchatvieweractivity.navigateSearch(s1, true, true);
        fastchatvieweractivity.searchView.clearFocus();
        return true;
    }
}
