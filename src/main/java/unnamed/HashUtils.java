package unnamed;

import cn.fenbedex.corelib.core.utils.HashUtil;

/**
 * The core library's {@link HashUtil} under the name FansGroupManager uses.
 */
public class HashUtils extends HashUtil {

    /** The MD5 of the text in hex, as {@link HashUtil#hash} gives it. */
    public static String md5(String text) {
        return hash(text);
    }
}
