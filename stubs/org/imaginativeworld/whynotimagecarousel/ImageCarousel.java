/*
 * Stand-in for ImageCarousel of the whynotimagecarousel library, which no registry these machines
 * reach serves. Written from SplashIntro's calls only: a RecyclerView that shows one slide a page,
 * snaps a swipe to a slide, loads each slide's image off the main thread, and tells its scroll
 * listener of each slide it settles on. Auto play, the indicator, the navigation buttons and
 * scaling are not part of it.
 */
package org.imaginativeworld.whynotimagecarousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub is itself the RecyclerView, whereas the library's ImageCarousel is a ConstraintLayout
 * that holds its own RecyclerView inside.
 */
public class ImageCarousel extends RecyclerView {
    private final List<SlideItem> data = new ArrayList<>();
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private SlideListener carouselListener;
    private SlideScrollListener scrollListener;
    private int position = 0;

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        setAdapter(new SlideAdapter());
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                View snapped = snapHelper.findSnapView(getLayoutManager());
                if (newState == SCROLL_STATE_IDLE && snapped != null) {
                    settle(getChildAdapterPosition(snapped));
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (scrollListener != null && position < data.size()) {
                    scrollListener.onScrolled(recyclerView, getScrollState(), dx, dy, data.get(position));
                }
            }
        });
    }

    public void setData(List<SlideItem> slides) {
        data.clear();
        data.addAll(slides);
        position = 0;
        getAdapter().notifyDataSetChanged();
        scrollToPosition(0);
    }

    public void setCarouselListener(SlideListener listener) {
        carouselListener = listener;
    }

    /** Tells the listener of the current slide at once when there is data. */
    public void setOnScrollListener(SlideScrollListener listener) {
        scrollListener = listener;
        if (!data.isEmpty()) {
            settle(position);
        }
    }

    /** The next slide, if any. */
    public void next() {
        if (position + 1 < data.size()) {
            scrollToPosition(position + 1);
            settle(position + 1);
        }
    }

    /** The previous slide, if any. */
    public void previous() {
        if (position > 0) {
            scrollToPosition(position - 1);
            settle(position - 1);
        }
    }

    // SplashIntro turns these off, and this stand-in has none of them.
    public void setAutoPlay(boolean autoPlay) {}

    public void setShowIndicator(boolean showIndicator) {}

    public void setShowNavigationButtons(boolean showNavigationButtons) {}

    public void setScaleOnScroll(boolean scaleOnScroll) {}

    public void setCarouselType(SlideType carouselType) {}

    private void settle(int slide) {
        if (slide == NO_POSITION || slide >= data.size()) {
            return;
        }
        position = slide;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE, slide, data.get(slide));
        }
    }

    private static void loadImage(ImageView view, String url) {
        view.setTag(url);
        view.setImageDrawable(null);
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                view.post(() -> {
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
            catch (Exception e) {
                Log.w("ImageCarousel", "No image from " + url + ": " + e);
            }
        }).start();
    }

    private class SlideHolder extends ViewHolder {
        final ItemBinding binding;

        SlideHolder(ItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private class SlideAdapter extends Adapter<SlideHolder> {
        @NonNull
        @Override
        public SlideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemBinding binding = carouselListener == null ? null
                : carouselListener.onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent);
            if (binding == null) {
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                image.setAdjustViewBounds(true);
                binding = () -> image;
            }
            SlideHolder holder = new SlideHolder(binding);
            holder.itemView.setOnClickListener(v -> {
                int slide = holder.getBindingAdapterPosition();
                if (carouselListener != null && slide != NO_POSITION) {
                    carouselListener.onClick(slide, data.get(slide));
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                int slide = holder.getBindingAdapterPosition();
                if (carouselListener != null && slide != NO_POSITION) {
                    carouselListener.onLongClick(slide, data.get(slide));
                }
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull SlideHolder holder, int slide) {
            SlideItem item = data.get(slide);
            if (holder.itemView instanceof ImageView) {
                loadImage((ImageView) holder.itemView, item.getImageUrl());
            }
            if (carouselListener != null) {
                carouselListener.onBindViewHolder(holder.binding, item, slide);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
