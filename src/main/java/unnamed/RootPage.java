package unnamed;

/**
 * Marks page content that stays in the page stack's frame when its page is removed; the page
 * stack and AppController leave such a page's view in place.
 */
public interface RootPage {
}
