/*
 * Stand-in for the carousel library's slide item (see ImageCarousel in stubs/): one slide, the
 * address of its image.
 */
package unnamed;

public class SlideItem {
    private final String imageUrl;

    public SlideItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
