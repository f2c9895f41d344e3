/*
 * Stand-in for the carousel library's slide view binding (see ImageCarousel in stubs/): gives the
 * root view of one slide.
 */
package unnamed;

import android.view.View;

public interface ItemBinding {
    View getRoot();
}
