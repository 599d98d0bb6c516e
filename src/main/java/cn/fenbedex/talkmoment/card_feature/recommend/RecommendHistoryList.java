/*
 * Parses pages of chat history from a JSON response into lists of ChatMessage sorted by score, for
 * a DataProvider. It records whether earlier or later pages exist and the score bounds seen so
 * far. minSeq and maxSeq only widen across pages, so they span every message parsed since they
 * were last set; callers can read or reset them through the getters and setters. Results go to a
 * PairCallback as the list plus a pair of the server total and the raw entry count.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.lab.LabManager;

import unnamed.DataProvider;

public class RecommendHistoryList extends DataProvider<ChatMessage> {
    protected String cursor;
    /**
     * Starts high at 2^51, with maxSeq at 0, so the first parsed message sets both bounds.
     */
    protected double minSeq = Math.pow(2, 51);
    protected double maxSeq = 0;
    private boolean hasMore = true;
    private boolean hasPrevious = true;


    public String getCursor() {
        return cursor;
    }

    /**
     * An error, a null body or an err_no other than 0 reports (null, null). An empty history
     * reports an empty list with null counts. A JSONException also reports (null, null).
     */
    protected void parseResponse(Exception error, String response, PairCallback<ArrayList, Pair<Long, Integer>> callback) {
        if (error != null || response == null) {
            callback.onResult(null, null);
            return;
        }

        try {
            JSONObject root = new JSONObject(response);
            if (root.optInt("err_no", -1) != 0) {
                callback.onResult(null, null);
                return;
            }
            JSONObject result = root.getJSONObject("result");

            // A missing flag reads as false, so an absent loadMore or loadPre means no more pages
            // in that direction.
            hasPrevious = result.optBoolean("loadPre");
            hasMore = result.optBoolean("loadMore");

            JSONArray historyArray = result.optJSONArray("history_list");

            // Both flags are already updated by this point, even when the page turns out empty.
            if (historyArray == null || historyArray.length() == 0) {
                callback.onResult(new ArrayList<ChatMessage>(), null);
                return;
            }

            ArrayList<ChatMessage> list = new ArrayList<>();
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject object = historyArray.getJSONObject(i);
                // Entries that parse to null are skipped, but they still count toward the pair's
                // second value.
                ChatMessage model = LabManager.parseChatBundle(object);
                if (model != null) {
                    // The bounds lie one step outside the scores seen. For scores 10 then 12,
                    // maxSeq becomes 11 then 13 and minSeq stays 9.
                    maxSeq = Math.max(model.score + 1, maxSeq);
                    minSeq = Math.min(model.score - 1, minSeq);
                    // Example: a score of 2^51 - 2 makes maxSeq exactly 2^51 - 1, which stops
                    // forward paging even if the server sent loadMore.
                    if (maxSeq == Math.pow(2, 51) - 1) {
                        hasMore = false;
                    }
                    list.add(model);
                }
            }

            // Sorts by ascending score. Equal scores keep their parsed order, because
            // Collections.sort is stable.
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareMessages((ChatMessage) o1, (ChatMessage) o2);
                }

                public int compareMessages(ChatMessage messageA, ChatMessage messageB) {
                    if (messageA.score > messageB.score) {
                        return 1;
                    }
                    if (messageA.score < messageB.score) {
                        return -1;
                    }
                    return 0;
                }
            });
            // The first value is 0 when the result has no total.
            callback.onResult(list, new Pair<Long, Integer>(root.getJSONObject("result").optLong("total"), historyArray.length()));


        } catch (JSONException e) {
            callback.onResult(null, null);
        }
    }

    public void setHasPrevious(boolean e) {
        hasPrevious = e;
    }

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public void  setHasMore(boolean e) {
        hasMore = e;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    /** The server's loadMore and loadPre tell this history's ends; newer messages may still come. */
    @Override
    protected boolean endsAtEmptyPage() {
        return false;
    }

    public double getMinSeq() {
        return minSeq;
    }

    public double getMaxSeq() {
        return maxSeq;
    }

    public void setMinSeq(double e){
        minSeq = e;
    }

    public void setMaxSeq (double e){
        maxSeq = e;
    }
}
