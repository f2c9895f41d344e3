/*
 * Stand-in for the carousel library's slide view binding (see ImageCarousel beside it): gives the
 * root view of one slide.
 */
package org.imaginativeworld.whynotimagecarousel;

import android.view.View;

public interface ItemBinding {
    View getRoot();
}
