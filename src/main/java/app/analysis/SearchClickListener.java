/*
 * Steps through search hits in FastChatViewerActivity when a navigation button is clicked. Mode 0
 * searches backwards and any other mode searches forwards. Both use the trimmed query and pass
 * true as the last flag, as a submit does in SearchQueryListener, and both then take focus away
 * from the search field.
 */
package app.analysis;

import android.view.View;

import com.melnotia.android.selmemex.FastChatViewerActivity;

public final class SearchClickListener implements android.view.View.OnClickListener
{
    public final int mode;
    public final FastChatViewerActivity activity;

    @Override
    public final void onClick(View view)
    {
        int i = mode;
        FastChatViewerActivity fastchatvieweractivity = activity;
        switch (i) {
            case 0:
                // Search backwards
                fastchatvieweractivity.navigateSearch(fastchatvieweractivity.searchView.getQuery().toString().trim(), false, true);
                fastchatvieweractivity.searchView.clearFocus();
                return;

            default:
                // The second argument is true here and false in mode 0; that argument alone tells
                // the two directions apart.
                fastchatvieweractivity.navigateSearch(fastchatvieweractivity.searchView.getQuery().toString().trim(), true, true);
                fastchatvieweractivity.searchView.clearFocus();
                return;
        }
    }

    public SearchClickListener(FastChatViewerActivity fastchatvieweractivity, int i)
    {
        mode = i;
        activity = fastchatvieweractivity;
    }
}
