/*
 * Turns each horizontal scroll into one of four callbacks, so a subclass learns whether the list
 * is at its start, its end, in the middle, or cannot scroll.
 */
package ru.melritra.PandectBT.helper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports on every scroll of a horizontal list which directions it can still scroll to.
 */
public abstract class EndlessScrollRecyclListener extends RecyclerView.OnScrollListener
{
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        boolean back = recyclerView.canScrollHorizontally(-1);
        boolean forward = recyclerView.canScrollHorizontally(1);
        // Only back open means the end is reached, and only forward open means the start. Neither
        // open means all items fit.
        if (back && forward)
            onScrolledMiddle();
        else if (back)
            onScrolledToEnd();
        else if (forward)
            onScrolledToStart();
        else
            onNoScroll();
    }

    public abstract void onScrolledMiddle();

    public abstract void onNoScroll();

    public abstract void onScrolledToEnd();

    public abstract void onScrolledToStart();
}
