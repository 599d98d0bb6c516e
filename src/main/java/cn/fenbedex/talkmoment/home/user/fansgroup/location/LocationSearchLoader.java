/*
 * Fetches place results from a search URL and turns the JSON array into LocationModel lists for
 * the paged loader. The fetcher never reports more pages and never serves from cache, so each
 * refresh yields a single request at offset 0 or a skipped one. reload swaps the URL and keyword,
 * clears, then refreshes. A response is dropped if the keyword has changed since its request.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import cn.fenbedex.corelib.core.ResultCallback2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.PageFetcher;
import unnamed.PagedListLoader;
import unnamed.StringUtils;

/**
 * 地点搜索加载器
 */

public class LocationSearchLoader extends PagedListLoader<LocationModel>{

    private String category;
    // 搜索接口
    private String url;
    //该进行内容搜索的关键字
    private String keyword = "";

    public LocationSearchLoader(String requestUrl, String category) {
        this.url = requestUrl;
        this.category = category;
        LocationSearchLoader.this.setFetcher(new PageFetcher<LocationModel>() {
            @Override
            public void fetch(long offset, ResultCallback2<ArrayList<LocationModel>> callback) {
                //url中含有null时不进行查询
                if (!url.contains("null")) {
                    // When the URL holds "null", the callback is not called at all for this fetch.
                    fetchPage(keyword, offset, callback);
                }
            }

            @Override
            public boolean canLoadMore() {
                // Returning false stops paging after the first page.
                return false;
            }

            @Override
            public boolean loadFromCache(long offset, ResultCallback2<ArrayList<LocationModel>> callback) {
                return false;
            }
        });
    }

    public void reload(String url, final String key) {
        this.url = url;
        // Clearing comes before the refresh so old rows are gone before new ones arrive; the new
        // keyword makes in-flight responses fail the key check.
        clear();
        this.keyword = key;
        refresh();
    }

    private void fetchPage(final String key, long offset, final ResultCallback2<ArrayList<LocationModel>> callback) {
        // The offset is appended with "&", so the URL must already hold a query string, e.g.
        // "...?q=cafe" becomes "...?q=cafe&offset=0".
        HttpClient.get(url + "&offset=" + offset, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception exception, String response) {
                //关键字已变化，丢弃过期的结果
                if (!key.equals(keyword)) return;

                if (exception != null || response == null) {
                    // A null result signals failure to the loader, unlike an empty list.
                    callback.onResult(null);
                    return;
                }

                JSONArray jsonArray = StringUtils.toJSONArray(response);
                if (jsonArray == null) {
                    callback.onResult(null);
                    return;
                }

                ArrayList<LocationModel> locationModels = new ArrayList<>();
                // getString throws for an entry that lacks a name or address, and that entry alone
                // is skipped: with 3 entries and the second missing "address", 2 models are
                // returned.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        LocationModel model = new LocationModel();
                        model.setName(jsonObject.getString("name"));
                        model.setAddress(jsonObject.getString("address"));

                        locationModels.add(model);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                //回传数据
                callback.onResult(locationModels);
            }
        });
    }
}
