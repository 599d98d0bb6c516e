/*
 * Pages a room's history in ascending order and also takes in live messages for the same room. The
 * constructor sets maxSeq to 0 and installs a HistoryLoader that posts the room, user id, limit
 * 20, sort 1 and maxSeq as start position. The parsed list goes straight to the loader callback.
 * It also registers an EventBus listener for "message" events on the LabManager singleton. release
 * runs the base release and then removes that listener again.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.lab.LabManager;
import unnamed.EventBus;
import unnamed.HistoryLoader;
import unnamed.HttpClient;
import unnamed.Item;
import unnamed.StringUtils;
import unnamed.UserManager;

public class HistoryFeedForward extends RecommendHistoryList
{
    private EventBus.Listener messageListener;

    public HistoryFeedForward( final String topic )
    {
        // Start position 0 is the initial value for the ascending request; resetStartPosition
        // restores it.
        this.maxSeq = 0;
        this.cursor = topic;

        setLoader(new HistoryLoader<ChatMessage>()
        {
            public void load( long timestamp, final ResultCallback2 callback )
            {
                boolean append = HistoryFeedForward.this.loadingMore;
                // Same request shape as the backward feed, but it starts from maxSeq and sorts
                // ascending.
                loadHistory( topic, maxSeq, 20, new PairCallback<ArrayList, Pair<Long,Integer>>() {
                    @Override
                    public void onLoaded(ArrayList arrayList, Pair<Long, Integer> posInfo)
                    {
                        // Items are forwarded even when posInfo is null.
                        callback.onResult( arrayList );

                        if ( posInfo == null ) return;
                    }
                } );
            }

            public boolean loadCache( long timestamp, ResultCallback2<ArrayList< ChatMessage >> callback )
            {
                return false;
            }

            public boolean isFinished()
            {
                return false;
            }
        } );

        final String roomId = topic;
        // Registered once per instance on the LabManager singleton until release; every live
        // message for roomId reaches addMessage.
        messageListener = new EventBus.Listener()
        {
            public void onEvent(Object... args)
            {
                // The first event argument must be a JSONObject; any other type throws
                // ClassCastException inside the listener.
                JSONObject msg = (JSONObject)args[0];
                String room = LabManager.parseRoomId(msg);
                // Events with an empty room id, or with a room other than the one given to the
                // constructor, are ignored.
                if (!StringUtils.isEmpty(room) && room.equals(roomId))
                {
                    ChatMessage item = LabManager.parseChatBundle(msg);
                    addMessage(item);

                    return;
                }
            }
        };
        LabManager.getInstance().addListener("message" , messageListener);
    }

    @Override
    public void release()
    {
        // The base class is released first; removing the listener afterwards stops further live
        // messages from reaching addMessage.
        super.release();
        LabManager.getInstance().removeListener("message", messageListener);
    }

    protected void onLoaded( ArrayList< Item > items )
    {
    }



    public void loadHistory( String room, double start, int limit, final PairCallback<ArrayList,Pair<Long,Integer>> callback )
    {
        JSONObject req = new JSONObject();

        try
        {
            req.put( "room", room );
            req.put( "uid", UserManager.getInstance().getUserId() );
            req.put( "limit", limit );
            // Sort 1 is the ascending counterpart of the backward feed's -1.
            req.put( "sort", 1 );
            req.put( "start_position", start );

            String url = "https://chatbot.api.social.example/arena/room/history/list/by/position?version=004";
            HttpClient.post( url, req.toString(), new HttpClient.ResponseCallback() {
                public void onResponse( Exception err, String json )
                {
                    parseResponse( err, json, callback );
                }
            } );

        }
        catch ( JSONException e )
        {
            // If building the body fails, the exception is only printed and no request is sent, so
            // the callback never runs.
            e.printStackTrace();
        }
    }

    public void resetStartPosition()
    {
        maxSeq = 0;
    }
}
