/*
 * Stand-in for the carousel library's carousel type (see ImageCarousel in stubs/): BLOCK shows one
 * slide a page.
 */
package unnamed;

public enum SlideType {
    BLOCK
}
