package unnamed;

/**
 * The same sizing and placement helpers as {@link LayoutUtil}, under the name part of the code
 * uses.
 */
public class ViewUtils extends LayoutUtil {
}
