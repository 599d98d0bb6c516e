package unnamed;

import cn.fenbedex.corelib.core.utils.DateUtils;

/**
 * The core library's {@link DateUtils} time labels under the name the group cards use.
 */
public class TimeFormatter extends DateUtils {

    /** The label of a post time, as chat times are shown. */
    public static String format(long time) {
        return formatChatTime(time);
    }
}
