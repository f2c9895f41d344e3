/*
 * Stand-in for the carousel library's slide item (see ImageCarousel beside it): one slide, the
 * address of its image.
 */
package org.imaginativeworld.whynotimagecarousel;

public class SlideItem {
    private final String imageUrl;

    public SlideItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
