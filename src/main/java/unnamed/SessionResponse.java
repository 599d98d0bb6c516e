/*
 * Pairs a raw response body with the session it was requested for.
 */
package unnamed;

import cn.fenbedex.talkmoment.chat.ChatMessage;

public class SessionResponse {
    public ChatMessage session;
    public String responseBody;

}
