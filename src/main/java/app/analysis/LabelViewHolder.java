package app.analysis;

import recycler.ViewHolder;

import android.view.View;
import android.widget.TextView;

public final class LabelViewHolder extends ViewHolder {
    /**
     * The constructor does not set this field; it stays null until assigned.
     */
    public TextView textView;

    public LabelViewHolder(View itemView) {
        super(itemView);
    }
}
