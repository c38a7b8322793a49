/*
 * Draws a fixed-size thumb at the right edge of a RecyclerView, with its top following the scroll
 * fraction, and lets a touch near that edge take over scrolling. onInterceptTouchEvent starts a
 * drag by setting dragging on a down press close to the edge. onTouchEvent then maps the Y of each
 * later event to an adapter position until up or cancel clears the flag.
 */
package com.melnotia.android.selmemex.experimentos.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a fast-scroll thumb at its right edge: dragging the thumb jumps through the
 * list. On by default.
 */
public class FastScrollRecyclerView extends RecyclerView
{
    public boolean fastScrollEnabled = true;
    public boolean dragging = false;
    public final Paint thumbPaint = new Paint();
    public final float thumbWidth;
    public final float thumbHeight;

    public FastScrollRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = 8 * density;
        thumbHeight = 48 * density;
        thumbPaint.setColor(Color.parseColor("#8393ca"));
    }

    public void setFastScrollEnabled(boolean enabled)
    {
        fastScrollEnabled = enabled;
        invalidate();
    }

    /** Top of the thumb for the current scroll position. */
    public float thumbTop()
    {
        // A range of 0 or less (the content fits) gives fraction 0, so the thumb stays at the top.
        // For example, offset 300 of range 900 puts the top a third of the way down the free
        // height.
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        float fraction = range <= 0 ? 0 : (float) computeVerticalScrollOffset() / range;
        return fraction * (getHeight() - thumbHeight);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (fastScrollEnabled && getAdapter() != null && getAdapter().getItemCount() > 0)
        {
            float top = thumbTop();
            canvas.drawRect(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight, thumbPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // The touch target is three thumb widths wide, wider than the drawn thumb.
        if (fastScrollEnabled && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= getWidth() - 3 * thumbWidth)
        {
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!dragging)
        {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            dragging = false;
        }
        else if (getAdapter() != null && getAdapter().getItemCount() > 0)
        {
            // Y is clamped to 0..1 of the view height. With 11 items, a touch at half height
            // scrolls to round(0.5*10) = 5.
            float fraction = Math.max(0, Math.min(1, event.getY() / getHeight()));
            scrollToPosition(Math.round(fraction * (getAdapter().getItemCount() - 1)));
            invalidate();
        }
        return true;
    }
}
