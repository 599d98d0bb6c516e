package unnamed;

import cn.fenbedex.corelib.core.ResultCallback2;

/**
 * The core library's {@link ResultCallback2} under the name ChatListContainer uses.
 */
public interface ResultCallback<T> extends ResultCallback2<T> {
}
