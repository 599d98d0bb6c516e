/*
 * Supplies pages of a fan group's members to the DataProvider base: the fetcher turns each page
 * request into a FansGroupManager.loadMembers call and maps the JSON reply into user models, with
 * caching turned off.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.DataProvider;
import unnamed.PageFetcher;

public class FansMemberListLoader extends DataProvider<WaSortableUserInfoModel> {

    private int pageSize = 20;
    private String groupId;

    public FansMemberListLoader(String id){
        this.groupId = id;

        setFetcher(new PageFetcher() {
            @Override
            public void fetch(long page, ResultCallback2 callback) {
                // The page is shifted down by one, so page 1 asks FansGroupManager for page 0 with
                // up to 20 members.
                loadMembers(groupId, page-1,pageSize,callback);
            }

            @Override
            public boolean useCache() {
                return false;
            }

            @Override
            public boolean fetchCache(long page, ResultCallback2 callback) {
                return false;
            }
        });
    }

    public void loadMembers(String groupId, long page, int size, final ResultCallback2<List<WaSortableUserInfoModel>> callback) {
        FansGroupManager.getInstance().loadMembers(groupId, page,size, new ResultCallback2<JSONArray>() {
            @Override
            public void onResult(JSONArray response) {
                // A null reply, or a JSONException while mapping, leaves the callback uncalled.
                if (response == null)
                    return;
                try {
                    List<WaSortableUserInfoModel> result = new ArrayList<>();

                    for (int j = 0; j < response.length(); j += 1) {
                        WaSortableUserInfoModel info = JsonMapper.fromJson(WaSortableUserInfoModel.class, response.getJSONObject(j));

                        // Entries the mapper cannot convert are skipped, so a page may hold fewer
                        // items than the requested size.
                        if (info != null)
                            result.add(info);
                    }
                    callback.onResult(result);
                } catch (JSONException e) {

                }
            }
        });
    }

    @Override
    protected long getMaxCount() {
        // No total count is imposed here.
        return Long.MAX_VALUE;
    }
}
