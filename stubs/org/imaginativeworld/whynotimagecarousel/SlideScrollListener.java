/*
 * Stand-in for the carousel library's scroll listener (see ImageCarousel beside it).
 * onScrollStateChanged(recyclerView, newState, position, item) comes with the idle state, 0, each
 * time the carousel settles on a slide.
 */
package org.imaginativeworld.whynotimagecarousel;

import androidx.recyclerview.widget.RecyclerView;

public interface SlideScrollListener {
    void onScrolled(RecyclerView recyclerView, int scrollState, int dx, int dy, SlideItem item);

    void onScrollStateChanged(RecyclerView recyclerView, int newState, int position, SlideItem item);
}
