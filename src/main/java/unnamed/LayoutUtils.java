package unnamed;

/**
 * The same sizing and placement helpers as {@link LayoutUtil}, under the name AtMemberPanel uses.
 */
public class LayoutUtils extends LayoutUtil {
}
