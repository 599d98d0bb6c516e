/*
 * Finds a public-account link by scraping a mobile search result page, and compares fan group
 * members stored either as plain names or as JSON objects. searchLink builds the query URL,
 * fetches the page through HttpClient and hands the cut-out link, or null, to the callback.
 * extractName is the shared step under the matching helpers. indexOfWeiboMember compares names
 * only, while indexOfXinbangMember goes through isSameMember, which also compares wxid when both
 * entries are JSON objects. All methods are static and keep no state.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import unnamed.HttpClient;

public class FansGroupUtils {

    /**
     * The callback always gets a null error. The result is null when the request fails, when no
     * link is found, or when the marker is missing or found at index 0.
     */
    public static void searchLink(String name, final ResultCallback<String> callback) {

        String keyword = name;

        // The one-argument URLEncoder.encode uses the platform's default charset, and spaces
        // become "+".
        String query = URLEncoder.encode(keyword);
        String url = "https://weixin.sogou.com/weixinwap?query=" + query +
                "&type=1&ie=utf8&_sug_=y&_sug_type_=&s_from=input";

        HttpClient.request(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, String string) {
                String re = null;
                if (error != null || string == null) {
                    callback.onResult(null, re);
                    return;
                }
                // The marker uses the raw keyword, not the encoded query, so it matches only where
                // the page prints the name right after that comment tag.
                String mark = "<!--red_beg-->" + keyword;
                int mIndex = string.indexOf(mark);
                if (mIndex > 0) {

                    // 取标记前最近一个 <a 标签中的链接
                    String temp = string.substring(0, mIndex);
                    int i = temp.lastIndexOf("<a");
                    if (i < 0) {
                        callback.onResult(null, re);
                        return;
                    }
                    temp = temp.substring(i);
                    i = temp.indexOf("http");
                    if (i < 0) {
                        callback.onResult(null, re);
                        return;
                    }
                    temp = temp.substring(i);
                    i = temp.indexOf("\"");
                    if (i < 0) {
                        callback.onResult(null, re);
                        return;
                    }
                    // This stops at the first quote after "http" and turns &amp; back into &,
                    // giving a usable URL.
                    temp = temp.substring(0, i).replaceAll("&amp;", "&");
                    DebugLog.log("jdoe: link:" + temp);
                    re = temp;
                    callback.onResult(null, re);
                } else {
                    callback.onResult(null, re);
                }
            }
        });

    }

    /**
     * Longer suffixes are tested first, because testing "圈" first would turn "某某的饭圈" into "某某的饭"
     * instead of "某某". At most one suffix is removed, and a name with none of them is returned
     * unchanged.
     */
    public static String trimGroupSuffix(FansGroupModel groupModel) {
        String name = groupModel.name;
        if (name.endsWith("的圈子")) {
            name = name.substring(0, name.length() - 3);
        } else if (name.endsWith("的饭圈")) {
            name = name.substring(0, name.length() - 3);
        } else if (name.endsWith("圈")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * A string that parses as a JSON object yields its "name" field, or "" when that field is
     * absent. Anything else is returned trimmed, so "  A " and {"name":"A"} both give "A".
     */
    public static String extractName(String user) {
        String name;
        try {
            JSONObject object = new JSONObject(user);
            name = object.optString("name");

        } catch (Exception e) {
            name = user.trim();
        }
        return name;
    }

    /**
     * current must hold a "weiboU" array. Matching is by name alone, the first match wins, and -1
     * means none matched.
     */
    public static int indexOfWeiboMember(JSONObject current, String weiboUser) {
        String name = extractName(weiboUser);
        JSONArray weiboUArray = current.optJSONArray("weiboU");
        for (int i = 0; i < weiboUArray.length(); i++) {
            String member = weiboUArray.optString(i);
            String weiboName = extractName(member);
            if (name.equals(weiboName)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfXinbangMember(JSONObject current, String xinbangUser) {
        JSONArray xinbangArray = current.optJSONArray("xinbang");
        for (int i = 0; i < xinbangArray.length(); i++) {
            String member = xinbangArray.optString(i);
            if (isSameMember(member, xinbangUser)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When both strings are JSON objects, name and wxid must both match, with a missing field
     * counting as "". Otherwise only names are compared, so {"name":"A","wxid":"1"} and plain "A"
     * count as the same member.
     */
    public static boolean isSameMember(String xinbangName1, String xinbangName2) {
        // 优先比较姓名+wxid
        boolean isOpt = isJsonObject(xinbangName1);
        boolean isOpt1 = isJsonObject(xinbangName2);
        if (isOpt && isOpt1) {
            try {
                JSONObject jsonObject1 = new JSONObject(xinbangName1);
                JSONObject jsonObject2 = new JSONObject(xinbangName2);
                String name1 = jsonObject1.optString("name");
                String name2 = jsonObject2.optString("name");
                String weiboId1 = jsonObject1.optString("wxid");
                String weiboId2 = jsonObject2.optString("wxid");
                return name1.equals(name2) && weiboId1.equals(weiboId2);
            } catch (Exception e) {
                return false;
            }
        }
        // 比较姓名
        return extractName(xinbangName1).equals(extractName(xinbangName2));
    }

    /**
     * Only a JSON object counts, so a JSON array or plain text returns false.
     */
    public static boolean isJsonObject(String json) {
        try {
            new JSONObject(json);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
