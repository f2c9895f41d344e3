/*
 * Stand-in for the carousel library's slide listener (see ImageCarousel beside it). A null binding
 * from onCreateViewHolder means the carousel's own image view.
 */
package org.imaginativeworld.whynotimagecarousel;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public interface SlideListener {
    ItemBinding onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup);

    void onBindViewHolder(ItemBinding binding, SlideItem item, int position);

    void onClick(int position, SlideItem item);

    void onLongClick(int position, SlideItem item);
}
