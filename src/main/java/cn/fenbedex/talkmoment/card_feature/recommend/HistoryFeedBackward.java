/*
 * Pages a room's message history in descending order. The constructor installs a HistoryLoader
 * whose load posts the room, the current user id, a limit of 20, sort -1 and the start position
 * held in minSeq. It hands the parsed list straight to the loader's callback. Parsing of the
 * response is done by the inherited parseResponse. The cache path and the finished check both
 * return false, so this feed never reports a cache hit or an end. resetStartPosition puts minSeq
 * back to its starting value.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import unnamed.HistoryLoader;
import unnamed.HttpClient;
import unnamed.Item;
import unnamed.UserManager;

public class HistoryFeedBackward extends RecommendHistoryList
{
    public HistoryFeedBackward(final String topic)
    {
        this.cursor = topic;
        // 2^51, which is 2251799813685248.0 as a double, is the start position of the first
        // request; resetStartPosition sets the same value.
        minSeq = Math.pow( 2, 51 );

        setLoader(new HistoryLoader<ChatMessage>()
        {
            public void load( long timestamp, final ResultCallback2 callback )
            {
                boolean append = HistoryFeedBackward.this.loadingMore;
                // Requests 20 entries from the current minSeq; the timestamp passed to load is not
                // part of the request.
                loadHistory( topic, minSeq, 20, new PairCallback<ArrayList, Pair<Long,Integer>>() {
                    @Override
                    public void onLoaded(ArrayList arrayList, Pair<Long, Integer> posInfo)
                    {
                        // The list is forwarded before posInfo is checked, so a null posInfo still
                        // delivers the items.
                        callback.onResult( arrayList );

                        if ( posInfo == null ) return;
                    }
                } );
            }

            public boolean loadCache( long timestamp, ResultCallback2<ArrayList< ChatMessage >> callback )
            {
                // Returning false means no cached page is ever offered for this feed.
                return false;
            }

            public boolean isFinished()
            {
                return false;
            }
        } );
    }

    protected void onLoaded( ArrayList< Item > items )
    {
    }

    /**
     * Builds the JSON body and posts it; the HTTP response, including any transport error, reaches
     * the callback through parseResponse.
     */
    public void loadHistory( String room, double start, int limit, final PairCallback<ArrayList,Pair<Long,Integer>> callback )
    {
        JSONObject req = new JSONObject();

        try
        {
            req.put( "room", room );
            req.put( "uid", UserManager.getInstance().getUserId() );
            req.put( "limit", limit );
            // Sort -1 here, against 1 in the forward feed, selects the descending direction from
            // start_position.
            req.put( "sort", -1 );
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
            // A JSONException while building the body is only printed; the post is never reached,
            // so the callback is never called.
            e.printStackTrace();
        }
    }

    public void resetStartPosition()
    {
        minSeq = Math.pow( 2, 51 );
    }
}
