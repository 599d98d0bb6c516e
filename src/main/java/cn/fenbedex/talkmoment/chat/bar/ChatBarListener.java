/*
 * Contract for a bar of chat items: enable it, attach a callback, fill it with items, and clear
 * it.
 */
package cn.fenbedex.talkmoment.chat.bar;

import cn.fenbedex.talkmoment.chat.ChatInputCallback;

import java.util.List;

public interface ChatBarListener<M> {

    void setEnabled(boolean enabled);

    void attach(ChatInputCallback bar);

    void setItems(List<M> model);

    void clear();
}
