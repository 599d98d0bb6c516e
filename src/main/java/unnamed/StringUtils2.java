package unnamed;

/**
 * The same helpers as {@link StringUtils}, with the blank check some callers use.
 */
public class StringUtils2 extends StringUtils {

    /** True when text is missing or holds only whitespace. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
