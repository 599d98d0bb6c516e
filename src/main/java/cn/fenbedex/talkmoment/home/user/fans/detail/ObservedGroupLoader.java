/*
 * Supplies one page of groups linked to a given group, for a list driven by DataProvider. The page
 * loader posts a JSON request carrying the current user's id, the given group's id, a limit of 50
 * and a start timestamp. It then maps each entry of the response's "list" array into a new
 * FansGroupModel. canRefresh returns false, and loadMore returns false without fetching. An
 * unparseable response, or any missing or mistyped field, makes the whole page result null.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import unnamed.DataProvider;
import unnamed.HttpClient;
import unnamed.PagedLoader;
import unnamed.StringUtils;

public class ObservedGroupLoader extends DataProvider<FansGroupModel> {

    /**
     * The group whose id is sent as observer_group on every request.
     */
    private FansGroupModel group;

    public ObservedGroupLoader(final FansGroupModel group){
        this.group = group;

        setPageLoader(new PagedLoader<cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel>() {
            @Override
            public void loadPage(long timestamp, ResultCallback2<ArrayList<cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel>> callback) {
                // Sends one less than the given timestamp as start_timestamp; for example, 1000
                // becomes 999.
                loadGroups(timestamp - 1, callback);
            }

            @Override
            public boolean canRefresh() {
                return false;
            }

            @Override
            public boolean loadMore(long timestamp, ResultCallback2<ArrayList<cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel>> callback) {
                // Declines paging without ever invoking the callback.
                return false;
            }
        });
    }

    /**
     * Builds the request body, then posts it. The response callback maps the result either to a
     * list of models or to null.
     */
    private void loadGroups(long startTimestamp, final ResultCallback2<ArrayList<cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel>> callback){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", AppPrefs.getUid());
            jsonObject.put("observer_group", group.groupId);
            jsonObject.put("limit", 50);
            jsonObject.put("start_timestamp", startTimestamp);


            HttpClient.post("https://chatbot.api.example/group/observed/list", jsonObject.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception error, String content) {
                    // Success is judged only by whether the content parses as a JSON object, so a
                    // null result is the single failure signal the caller receives.
                    JSONObject resObj = StringUtils.parseJsonObject(content);
                    if (resObj == null) {
                        callback.onResult(null);
                        return;
                    }

                    try {
                        JSONArray itemArray = resObj.getJSONArray("list");
                        ArrayList<cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel> models = new ArrayList<>();
                        // Each entry must carry all six fields read below. A single bad entry
                        // throws JSONException and drops the whole page, not just that entry.
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject item = itemArray.getJSONObject(i);
                            cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel model;

                            model = new cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel();
                            model.groupId = item.getString("group");
                            model.avatarUrl = item.getString("avatar");
                            model.name = item.getString("name");
                            model.intro = item.getString("desc");
                            model.memberCount = item.getInt("total");
                            model.timestamp = item.getLong("timestamp");

                            // updateTime mirrors the server timestamp, and every entry gets the
                            // same fixed type label.
                            model.updateTime = model.timestamp;
                            model.typeLabel = "聊点圈子";

                            models.add(model);
                        }

                        callback.onResult(models);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(null);
                    }
                }
            });
        } catch (Exception e) {
            // If building or posting the request throws, the error is printed and the callback is
            // not called.
            e.printStackTrace();
        }
    }
}
