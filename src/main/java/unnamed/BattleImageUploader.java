/*
 * Posts a local image path as a {"src": path} JSON body and hands the server's answer to the
 * caller on the UI thread. The callback is raw, so it receives either a List of strings when the
 * response text is a JSON array, or the "src" string when the response is an object carrying that
 * key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;

public class BattleImageUploader {
    public void uploadImage(String localPath, final ResultCallback2 callback) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("src", localPath);
        } catch (JSONException ignored) {
        }

        if (jsonObject == null) {
            DebugLog.log("dev ++++ request body " + jsonObject);
            return;
        }

        Logger2.print("yyy" + jsonObject.toString());
        HttpClient.post("https://chatbot.api.service.example/chatbot/image/battle/post", jsonObject.toString(), new ResultCallback2<String>() {
            @Override
            public void onResult(final String s) {
                Logger2.log("yyy", "mListener :" + s);

                // A null response or a missing callback ends the call silently; the callback is
                // never told of a failure.
                if (s == null) {
                    return;
                }

                if (callback == null) {
                    return;
                }

                try {
                    // Array text such as ["a","b"] becomes a list holding each element's string;
                    // the object parse below then also runs on the same text, and for array text
                    // that parse throws and ends in the catch.
                    if (s.startsWith("[") && s.endsWith("]")) {
                        JSONArray jsonArray = new JSONArray(s);
                        final List<String> uriList = new ArrayList<>();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                uriList.add(jsonArray.getString(i));
                            }
                        }
                        AppController.getInstance().runOnUiThread(new DelayedTask() {
                            @Override
                            public void execute() {
                                callback.onResult(uriList);
                            }
                        });
                    }

                    JSONObject jsonObject = new JSONObject(s);
                    // An object without a "src" key produces no callback.
                    if (jsonObject.has("src")) {
                        final JSONObject finalJsonObject = jsonObject;
                        AppController.getInstance().runOnUiThread(new DelayedTask() {
                            @Override
                            public void execute() {
                                // Any error while reading or delivering the value is ignored.
                                try {
                                    callback.onResult(finalJsonObject.getString("src"));
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
