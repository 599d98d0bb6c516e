/*
 * Contract SessionController implements for session changes, fetching and reset.
 */
package unnamed;

import cn.fenbedex.talkmoment.chat.ChatMessage;

public interface SessionCallbacks {

    void onSessionChanged(ChatMessage message);

    void fetchSessionsAsync(ResponseListener listener);

    void reset();
}
