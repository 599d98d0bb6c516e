/*
 * Loads one fan group's members a page at a time for a DataProvider. The page loader turns each
 * requested offset into a start_created_at cursor one below it and fetches up to 20 members per
 * request. The reply's list array is mapped to WaSortableUserInfoModel items and handed to the
 * callback, and any failure hands back null instead.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataProvider;
import unnamed.HttpClient;
import unnamed.PageLoader;
import unnamed.StringUtils;

public class WaFansGroupMemberProvider extends DataProvider<WaSortableUserInfoModel> {

    private String groupId;

    public WaFansGroupMemberProvider(String groupId) {
        this.groupId = groupId;

        setLoader(new PageLoader() {
            // The cursor is the offset minus one: an offset equal to the start cursor
            // Long.MAX_VALUE requests start_created_at=9223372036854775806.
            @Override
            public void load(long offset, ResultCallback2 callback) {
                // 加载分页
                loadMembers(offset - 1, callback);
            }

            @Override
            public boolean isEnd() {
                // Always false, so the loader never reports an end by itself;
                // WaFansGroupMemberListView instead treats an empty page as the end.
                return false;
            }

            @Override
            public boolean skip(long offset, ResultCallback2 callback) {
                return false;
            }
        });
    }

    public String getGroupId() {
        return groupId;
    }

    private void loadMembers(long start_created_at, final ResultCallback2 callback) {
        String url = "https://backend.example/group/members/list?group=" + groupId + "&start_created_at=" + start_created_at + "&limit=20";
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String json) {
                // On network or parse failure, or a missing list, the page is reported as null.
                if (e != null || json == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject jsonObject = StringUtils.toJsonObject(json);
                if (jsonObject == null) {
                    callback.onResult(null);
                    return;
                }

                try {
                    ArrayList<WaSortableUserInfoModel> fanList = new ArrayList<WaSortableUserInfoModel>();
                    JSONArray fanJsonArray = jsonObject.getJSONArray("list");

                    // Entries that JsonMapper returns null for are dropped, so a page can hold
                    // fewer items than the list array.
                    for (int i = 0; i < fanJsonArray.length(); ++i) {
                        WaSortableUserInfoModel fanModel = JsonMapper.parse(WaSortableUserInfoModel.class, fanJsonArray.getJSONObject(i));
                        if (fanModel != null) {
                            fanList.add(fanModel);
                        }
                    }

                    callback.onResult(fanList);
                } catch (JSONException ignored) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Starting cursor handed to DataProvider: the largest long value.
     */
    @Override
    protected long getStartCursor() {
        return Long.MAX_VALUE;
    }
}
