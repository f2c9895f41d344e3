/*
 * Stand-in for the carousel library's carousel type (see ImageCarousel beside it): BLOCK shows one
 * slide a page.
 */
package org.imaginativeworld.whynotimagecarousel;

public enum SlideType {
    BLOCK
}
