/*
 * Static entry points for friend actions: sending and accepting friend applications, opening a
 * user's profile card, and reading or writing whether the friend list is public. The String
 * callbacks share one rule: null means success and any string is an error message for display.
 * Profile methods build a UserProfileCardView and push it through AppController.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.HttpClient;
import unnamed.StringUtils;

public class FriendApi {

    /**
     * Reports null on err_code 0, else err_msg ("" when absent); an unparsable body or a missing
     * err_code gives the generic network-error text. The Exception argument is not read, so
     * failures reach the callback only through parseJson's result.
     */
    public static void sendFriendRequest(int friendId, final ResultCallback2<String> callback) {

        // If building the body throws, no request is sent and the callback is never called.
        JSONObject json = new JSONObject();
        try {
            json.put("source_uid", AppPrefs.getUid());
            json.put("target_uid", friendId);

            HttpClient.post("https://chatbot.api.example/arena/user/friend/application/send", json.toString(),
                    new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(Exception e, String data) {

                            JSONObject jsonObject = StringUtils.parseJson(data);

                            if (jsonObject == null) {
                                callback.onResult("网络错误，请稍后重试");
                                return;
                            }

                            try {

                                if (jsonObject.getInt("err_code") == 0) {
                                    callback.onResult(null);
                                    return;
                                }

                                // An empty err_msg still counts as a failure, since only null
                                // signals success.
                                callback.onResult(jsonObject.optString("err_msg", ""));


                            } catch (JSONException e1) {
                                callback.onResult("网络错误，请稍后重试");
                            }

                        }
                    });
        } catch (JSONException e) {

        }
    }

    public static void openProfileWithCallback(Context context, int friendId, ActivityRouter.Callback callback) {

        // The card starts fetching the user as soon as it is constructed; the callback is handed
        // to AppController with the view.
        UserProfileCardView cardView = new UserProfileCardView(context, friendId);
        AppController.getInstance().showViewWithCallback(cardView, callback);

    }

    public static void openProfile(Context context, int friendId) {
        UserProfileCardView cardView = new UserProfileCardView(context, friendId);
        AppController.getInstance().showView(cardView);
        
    }

    /**
     * Same as openProfile; unlike the overload with a callback, it has no own-profile branch.
     */
    public static void showProfileCard(Context context, int friendId) {
        openProfile(context, friendId);
    }

    /**
     * The task "设置个人主页背景" opens the user's own card to set its background: for the user's
     * own id the picker for the profile background opens instead.
     */
    public static void showProfileCard(Context context, int friendId, ActivityRouter.Callback callback) {
        // The own-profile branch also needs an Activity context; with any other context even the
        // user's own id opens the card, and the callback is unused in that branch.
        if (friendId == AppPrefs.getUid() && context instanceof Activity) {
            Intent intent = new Intent(context, WaPictureSelectActivity.class);
            intent.putExtra("type", WaPictureSelectActivity.REQUEST_BACKGROUND);
            ((Activity) context).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_BACKGROUND);
            return;
        }
        openProfileWithCallback(context, friendId, callback);
    }

    /**
     * Another alias of openProfile.
     */
    public static void openUserPage(Context context, int friendId) {
        openProfile(context, friendId);
    }

    /**
     * Accepts an application sent by friendId to the current user: friendId is the source and the
     * current uid the target in the query; results follow the same null-for-success rule as
     * sendFriendRequest.
     */
    public static void acceptFriendRequest(long friendId, final ResultCallback2<String> callback) {

        HttpClient.get("https://chatbot.api.example/arena/user/friend/application/accept?source_uid=" + friendId + "&target_uid=" + AppPrefs.getUid(),
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception e, String data) {

                        JSONObject jsonObject = StringUtils.parseJson(data);

                        if (jsonObject == null) {
                            callback.onResult("网络错误，请稍后重试");
                            return;
                        }

                        try {

                            if (jsonObject.getInt("err_code") == 0) {
                                callback.onResult(null);
                                return;
                            }

                            callback.onResult(jsonObject.optString("err_msg", ""));


                        } catch (JSONException e1) {
                            callback.onResult("网络错误，请稍后重试");
                        }
                    }
                });
    }

    /**
     * Passes true for visibility "PUBLIC", false for any other value, and null when the body is
     * unparsable or lacks the field; only the unparsable case also shows a toast.
     */
    public static void fetchFriendVisibility(final Context context, final ResultCallback2<Boolean> callback) {

        HttpClient.get("https://chatbot.api.example/arena/user/friend/list?uid=0&other_uid=" +
                AppPrefs.getUid() + "&start_created_at=0&&limit=0", new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String data) {

                JSONObject jsonObject = StringUtils.parseJson(data);

                if (jsonObject == null) {
                    StringUtils.showToast(context, "网络错误，请稍后重试");
                    callback.onResult(null);
                    return;
                }

                try {

                    String type = jsonObject.getString("visibility");

                    callback.onResult("PUBLIC".equals(type));

                    return;
                } catch (JSONException e1) {

                }

                callback.onResult(null);


            }
        });

    }

    /**
     * The response is ignored, so callers get no confirmation; e.g. true sends "PUBLIC", false
     * sends "PRIVATE".
     */
    public static void setFriendVisibility(boolean isPublic) {
        JSONObject json = new JSONObject();
        try {

            json.put("uid", AppPrefs.getUid());
            json.put("visibility", isPublic ? "PUBLIC" : "PRIVATE");

        } catch (JSONException e) {
            return;
        }

        HttpClient.post("https://chatbot.api.example/arena/user/friend/visibility/put", json.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String data) {

            }
        });
    }

}
