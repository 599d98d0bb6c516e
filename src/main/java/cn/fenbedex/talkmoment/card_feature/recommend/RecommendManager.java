/*
 * Process-wide coordinator that turns refresh requests into a ChatMessage describing the reason
 * for the request and passes it to the registered RecommendPresenter. The single instance is
 * created by the holder class on the first getInstance call. load picks the first matching reason
 * in a fixed order; the app-start, random and topic reasons are cleared once used. Nothing is
 * requested without a non-zero user id or a registered listener. toGroupModels converts cards into
 * CardData for display.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.group.CardData;

import java.util.ArrayList;

import unnamed.PrefBoolean;
import unnamed.UserManager;

public class RecommendManager
{
    private RecommendPresenter listener;

    private RecommendHost pendingTarget;

    private boolean randomPending;

    private String roomId;

    private String topic;

    private boolean enabled;

    private boolean appStart;

    private PrefBoolean storage;

    private RecommendManager()
    {
    }

    public void setListener( RecommendPresenter listener )
    {
        this.listener = listener;
    }

    public void setAppStart( boolean appStart )
    {
        this.appStart = appStart;
    }

    public void setRoomId( String roomId )
    {
        this.roomId = roomId;
    }

    private static final class Holder
    {
        private static final RecommendManager instance = new RecommendManager();
    }

    public void refresh()
    {
        load( false );
    }

    public void load( boolean up )
    {
        // With user id 0 the method returns before touching storage or the listener.
        if ( UserManager.getInstance().getUserId() == 0 ) return;

        // storage is recreated on every load that passes the user id check, even when no listener
        // is set.
        storage = new PrefBoolean( WaApplication.getInstance().getApplicationContext(), "newversion_firststart103", 3, true );

        if ( listener == null ) return;

        ChatMessage message = new ChatMessage();

        // Checked in this order, so a drag-up wins even when appStart, randomPending or a topic is
        // pending, and that pending state is kept for a later load.
        if ( up )
        {
            message.sessionId = "user_drag_up_with_group";
            message.content = "用户刷新";
            message.index = -1;
        }
        else if ( appStart )
        {
            message.sessionId = "user_app_start";
            message.content = "根话题";
            appStart = false;
            message.index = -1;
        }
        else if ( randomPending )
        {
            message.sessionId = "user_random";
            message.content = "跳过话题";
            message.index = -1;

            randomPending = false;
        }
        else if ( topic != null && topic.length() > 0 )
        {
            message.sessionId = "user_topic";
            message.content = topic;
            // Topic requests use index -4 where the other reasons use -1; if no branch applies the
            // message keeps its default fields.
            message.index = -4;

            topic = null;

        }

        listener.loadRecommend( message );
    }

    public void setTopicTip( WaTopicTipModel tipModel )
    {
        this.topic = tipModel.getTopic();
        // The topic is consumed by this refresh unless appStart or randomPending takes precedence,
        // in which case it stays for a later load.
        refresh();
    }

    public static RecommendManager getInstance()
    {
        return Holder.instance;
    }

    public void reset()
    {
        if ( listener == null ) return;

        // clear detaches the presenter's callback and owner, so its later loadRecommend calls
        // return early; the listener reference here stays set.
        listener.clear();
        this.pendingTarget = null;
    }

    public boolean isRoom( String id )
    {
        // A null roomId matches nothing, not even a null id.
        if ( roomId == null ) return false;

        return roomId.equals( id );
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public static ArrayList<CardData> toGroupModels( ArrayList<RecommendCard> feeds )
    {
        ArrayList<CardData> groups = new ArrayList<CardData>();

        for ( int i = 0; i < feeds.size(); i += 1 )
        {
            RecommendCard item = feeds.get( i );
            // Null entries are skipped, so the result can be shorter than feeds.
            if ( item == null ) continue;

            CardData model = new CardData();
            model.priority = 0;
            model.recommendData = item;
            // Requires item.message to be non-null.
            model.items = item.message.cards;
            model.state = item.cardState;

            groups.add( model );
        }

        return groups;
    }
}
