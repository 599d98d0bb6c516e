package cn.fenbedex.corelib.core.utils;

/**
 * Text checks of the core library.
 */
public class StringUtils {

    /** True when any of the texts is null or empty. */
    public static boolean isEmpty(CharSequence... texts) {
        return ObjectUtils.isAnyEmpty(texts);
    }
}
