/*
 * Fetches the messages around one message id in a room. The constructor itself posts the room and
 * msg_id, and the response goes through the inherited parseResponse into the given callback.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.PairCallback;
import unnamed.HttpClient;

public class NearMessageHistory extends RecommendHistoryList
{
    public NearMessageHistory( String room, long msgId, final PairCallback<ArrayList,Pair<Long,Integer>> callback )
    {
        JSONObject req = new JSONObject();

        try
        {
            req.put( "room", room );
            req.put( "msg_id", msgId );

            String url = "https://chatbot.api.social.example/arena/room/history/list/near/by/id";
            HttpClient.post( url, req.toString(), new HttpClient.ResponseCallback() {
                public void onResponse( Exception err, String json )
                {
                    parseResponse( err, json, callback );
                }
            } );

        }
        catch ( JSONException e )
        {
            // If building the JSON fails, the exception is printed, no request is made and the
            // callback never runs.
            e.printStackTrace();
        }
    }
}
