/*
 * Holds one row's view. textView starts null, and PaletteAdapter fills it right after creating the
 * holder.
 */
package app.analysis;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.TextView;

public final class LabelViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;

    public LabelViewHolder(View itemView) {
        super(itemView);
    }
}
