/*
 * Holds one recommendation entry: ids, texts, time, the lead ChatMessage with its cards, message
 * and history lists, tips, danmu, card state and extra JSON. getSortValue returns time unless
 * sortOverride holds a value other than -1. copy makes a shallow field-by-field clone and then
 * replaces message with message.copy(), so all lists and other objects stay shared with the
 * original. One SelectionListener can be attached; notifySelectedChanged reports selection changes
 * to it.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.danmu.Danmu;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Item;

public class RecommendCard implements Item, Cloneable
{
    public long legoId;

    public ArrayList<ChatMessage> messages;

    public ArrayList<ChatMessage> history;

    public WaTopicTipModel topicTip;

    public ArrayList<WaTopicTipModel> topicTips;

    public String topic;

    public String summary;

    public String title;

    public String label;

    public long time;

    public String source;

    public boolean selected;

    public boolean read;

    /**
     * -1 means no override; any other value, including 0, replaces time as the sort key.
     */
    public long sortOverride = -1;

    public ArrayList<Danmu> danmus;

    public WaBasicCardStateModel cardState;

    public FansGroupModel fansGroup;

    public ChatMessage message;

    public ArrayList<ActorInfo> relatedCards;

    public JSONObject extra;

    public JSONArray extraArray;

    interface SelectionListener
    {
        void onSelectedChanged( boolean v );
    }

    private SelectionListener selectionListener;

    public RecommendCard()
    {
        // Only messages and history start non-null; message starts null, and copy dereferences it,
        // so it must be set before copying.
        messages = new ArrayList<ChatMessage>();
        history = new ArrayList<ChatMessage>();
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy, so a clone gets its own message copy but shares every list with the
        // original.
        return copy();
    }

    public void notifySelectedChanged( boolean value )
    {
        // Nothing happens when no listener is set.
        if ( selectionListener != null ) selectionListener.onSelectedChanged( value );
    }

    public void setSelectionListener( SelectionListener listener )
    {
        this.selectionListener = listener;
    }

    public long getTime()
    {
        return time;
    }

    public long getSortValue()
    {
        // Example: time 1000 with sortOverride -1 gives 1000; with sortOverride 50 it gives 50.
        if ( sortOverride == -1 ) return time;

        return sortOverride;
    }

    public RecommendCard copy()
    {
        try
        {
            RecommendCard result = (RecommendCard)super.clone();// 浅复制
            // 再赋值特殊化的成员
            result.message = this.message.copy();

            return result;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        // Reached only if Object.clone throws, which implementing Cloneable prevents; callers
        // would then get null.
        return null;
    }
}
