/*
 * Plain holder for one parsed card: key, normalized value, parsed payload, summary, creation time,
 * state and type.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;

public class ChatCardInfo {
    public String key;
    public String value;
    public Object payload;
    public String summary;
    public long createdAt;
    public WaBasicCardStateModel state;
    public String type;
}
