/*
 * Sends the signed-in user's topic requests through HttpClient, using one shared instance that is
 * created on first use. Adding a like or a favorite posts a JSON body with uid and lego_id;
 * removing one sends a GET with the same values as query parameters. Each response handler counts
 * a transport error, a null body, a non-zero err_no or JSON that cannot be parsed as failure.
 * Likes pass on points and update beans, favorites answer true or null, and reportLego calls
 * onSuccess only when the request succeeds. The user id is read from UserManager at the time of
 * each call.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.UserManager;

/**
 * 话题相关的一些接口请求
 */

public class TopicApi {

    /**
     * Base endpoint URLs; those ending in '=' are prefixes that expect a value to be appended.
     */
    private static String topicDurationUrl = "https://chatbot.api.chatapp.example/topic/user/topic/get/duration";
    private static String userStatusUrl = "https://chatbot.api.chatapp.example/topic/user/get/status";
    private static String themeLegoPvUrl = "https://chatbot.api.chatapp.example/bifrost/get/lego/pv/by/id?theme_lego_id=";
    private static String rollingMsgUrl = "https://chatbot.api.chatapp.example/arena/get/rolling/msg/by/lego?lego_id=";
    private static String expandByTextUrl = "https://chatbot.api.chatapp.example/topic/expand/by/text?text=";
    private static String followTopicsUrl = "https://chatbot.api.chatapp.example/topic/user/follow_topics/list?uid=";
    private static String likePostUrl = "https://chatbot.api.chatapp.example/like_center/user/like/post";
    private static String likeDeleteUrl = "https://chatbot.api.chatapp.example/like_center/user/like/del";
    private static String favoritePostUrl = "https://chatbot.api.chatapp.example/like_center/user/favorite/post";
    private static String favoriteDeleteUrl = "https://chatbot.api.chatapp.example/like_center/user/favorite/del";
    private static String followUrl = "https://chatbot.api.chatapp.example/topic/user/follow";
    private static String unfollowUrl = "https://chatbot.api.chatapp.example/topic/user/unfollow";
    private static String maskUrl = "https://chatbot.api.chatapp.example/topic/user/mask";
    private static String unmaskUrl = "https://chatbot.api.chatapp.example/topic/user/unmask";
    private static String brokenPostUrl = "https://chatbot.api.chatapp.example/stats/session/broken/post";
    private static String legoReportUrl = "https://chatbot.api.chatapp.example/group/lego/report";
    private static String complainPostUrl = "https://chatbot.api.chatapp.example/stats/session/complain/post";

    private ArrayList<Object> requests = new ArrayList<>();


    /**
     * volatile makes sure the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile TopicApi instance;

    /**
     * Checks once without the lock as the fast path, and again inside it, so two callers racing
     * here create only one instance.
     */
    public static TopicApi getInstance() {
        if (instance == null) {
            synchronized (TopicApi.class) {
                if (instance == null) {
                    instance = new TopicApi();
                }
            }
        }
        return instance;
    }


    private TopicApi() {
    }

    public void clearRequests() {
        requests.clear();
    }

    /**
     * 点赞
     */
    public void toggleLike(long aId, boolean isDelete) {
        // Passes no callback, so the points from a like are dropped.
        toggleLikeWithCallback(aId, isDelete, null);
    }

    /**
     * The callback is optional. It is reached only on the add path, and only when the reply holds
     * a 'points' object; the remove path ignores the response and never calls it.
     */
    public void toggleLikeWithCallback(long aId, boolean isDelete, final ResultCallback2 callback) {
        if (!isDelete) {
            String url = likePostUrl;

            JSONObject jsonObject = new JSONObject();
            // A failed put is only logged, and the body is sent anyway.
            try {
                jsonObject.put("uid", UserManager.getInstance().getUserId());
                jsonObject.put("lego_id", aId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params = jsonObject.toString();

            HttpClient.post(url, params, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception error, String result) {
                    if (error != null) {
                        return;
                    }
                    if (result == null)
                        return;
                    try {
                        JSONObject obj = new JSONObject(result);
                        // optInt returns 0 when err_no is missing, so a reply without it counts as
                        // success.
                        int errno = obj.optInt("err_no");
                        if (errno != 0) {
                            return;
                        }
                        new ArrayList<>();

                        JSONObject objectResult = obj.optJSONObject("result");
                        if (objectResult == null) {
                            return;
                        }

                        JSONObject points = objectResult.optJSONObject("points");

                        // The callback receives the raw points object; nothing is reported when
                        // points is absent or the callback is null.
                        if (callback != null && points != null) {
                            callback.onResult(points);
                        }

                        JSONObject beans = objectResult.optJSONObject("beans");
                        if (beans != null) {
                            // Missing bean fields default to 0 through optInt.
                            AppController.getInstance().updateBeans(beans.optInt("total_bean_delta"), beans.optInt("total_bean"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            String url = likeDeleteUrl;

            // Removal sends uid and lego_id in the query string rather than in a body.
            url += "?uid=" + UserManager.getInstance().getUserId() + "&lego_id=" + aId;

            HttpClient.get(url, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception error, String result) {

                }
            });
        }
    }

    /**
     * 收藏
     */
    public void toggleFavorite(long aId, boolean isDelete, final ResultCallback2 callback) {
        // The callback must be non-null, because both paths call it on every outcome: true on
        // success, and null on any failure, including JSON that cannot be parsed.
        String url = "";
        if (!isDelete) {
            url = favoritePostUrl;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uid", UserManager.getInstance().getUserId());
                jsonObject.put("lego_id", aId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params = jsonObject.toString();

            HttpClient.post(url, params, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception error, String result) {
                    if (error != null) {
                        callback.onResult(null);
                        return;
                    }
                    if (result == null) {
                        callback.onResult(null);
                        return;
                    }

                    try {
                        JSONObject obj = new JSONObject(result);
                        int errno = obj.optInt("err_no");
                        // A non-zero err_no is a server-side failure and is reported as null; a
                        // missing err_no reads as 0 and passes.
                        if (errno != 0) {
                            callback.onResult(null);
                            return;
                        }
                        new ArrayList<>();
                        JSONObject objectResult = obj.optJSONObject("result");
                        callback.onResult(true);
                    } catch (JSONException e) {
                        callback.onResult(null);
                        e.printStackTrace();
                    }
                }
            });

        } else {
            url = favoriteDeleteUrl;
            // Removal uses the same query layout as removing a like, and the same response
            // handling as the add path.
            url += "?uid=" + UserManager.getInstance().getUserId() + "&lego_id=" + aId;

            HttpClient.get(url, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception error, String result) {
                    if (error != null) {
                        callback.onResult(null);
                        return;
                    }
                    if (result == null) {
                        callback.onResult(null);
                        return;
                    }

                    try {
                        JSONObject obj = new JSONObject(result);
                        int errno = obj.optInt("err_no");
                        if (errno != 0) {
                            callback.onResult(null);
                            return;
                        }
                        new ArrayList<>();
                        JSONObject objectResult = obj.optJSONObject("result");
                        callback.onResult(true);

                    } catch (JSONException e) {
                        callback.onResult(null);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The callback is called only for a parsed reply whose err_no is 0. Every failure is silent,
     * so the caller receives no signal for errors.
     */
    public void reportLego(long leg_id, final OnSuccessCallback callback) {
        JSONObject obj = new JSONObject();

        // A failed put is swallowed, and the partial body is still posted.
        try {
            obj.put("uid", UserManager.getInstance().getUserId());
            obj.put("lego_id", leg_id);
        } catch (JSONException e) {

        }

        HttpClient.post(legoReportUrl, obj.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, String result) {
                if (error != null) {
                    return;
                }

                if (result == null) {
                    return;
                }

                try {
                    JSONObject json = new JSONObject(result);
                    int errno = json.optInt("err_no");
                    if (errno != 0) {
                        return;
                    }

                    callback.onSuccess();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One-method listener that reportLego calls after a successful report.
     */
    public interface OnSuccessCallback {
        void onSuccess();
    }
}
