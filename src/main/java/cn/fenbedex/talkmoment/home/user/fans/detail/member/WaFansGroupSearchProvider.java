/*
 * Pages through a keyword search over one fan group's members for a SearchDataProvider. onSearch
 * resets the provider, stores the keyword and loads again. The loader reads the keyword field each
 * time it builds a request, which sends the current user id, the group, the raw offset, a limit of
 * 20 and the URL-encoded keyword. The reply is parsed inside a task posted to AppController, and
 * the callback gets the mapped member list, or null on any error.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.PageLoader;
import unnamed.SearchDataProvider;
import unnamed.StringUtils;

public class WaFansGroupSearchProvider extends SearchDataProvider<WaSortableUserInfoModel> implements WaContactsPickView.SearchCallback {
    /**
     * Starts empty, so a load before any onSearch sends an empty keywords value.
     */
    private String keyword = "";

    public WaFansGroupSearchProvider(final String groupId) {
        super();

        setLoader(new PageLoader() {
            @Override
            public void load(long offset, final ResultCallback2 callback) {
                // Unlike the member list provider, this one passes the offset through unchanged.
                String url = "https://backend.example/group/members/search?uid=" +
                        AppPrefs.getUid() +"&group=" + groupId + "&limit=20&offset=" + offset + "&keywords=" + encodeKeyword(keyword);
                HttpClient.getJson(url, new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception e, final String json) {
                        // Parsing and the callback run in the posted task rather than directly
                        // inside the HTTP callback.
                        AppController.getInstance().post(new DelayedTask() {
                            @Override
                            public void run() {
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

                                    // Entries JsonMapper returns null for are skipped.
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
                });
            }

            @Override
            public boolean isEnd() {
                return false;
            }

            @Override
            public boolean skip(long offset, ResultCallback2 callback) {
                return false;
            }
        });
    }

    // Keeps characters such as '&' or '#' in the keyword from altering the query.
    private static String encodeKeyword(String text) {
        // String.valueOf turns a null keyword into the text "null" rather than throwing. For
        // example, "a&b c" encodes as "a%26b+c". UTF-8 is supported on every Java platform, so the
        // raw-text fallback is not expected to run.
        String value = String.valueOf(text);
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }

    @Override
    public void onSearch(String keyword) {
        reset();
        // The keyword is stored before loadMore so that the next request carries the new search
        // term.
        this.keyword = keyword;
        loadMore();
    }
}
