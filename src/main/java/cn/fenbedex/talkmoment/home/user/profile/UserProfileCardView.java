/*
 * Opens a private chat with a user rather than drawing a profile: on construction it fetches the
 * user by id, reads name and avatar from the "result" object and asks TalkManager to fetch or open
 * the chat. The card itself has a transparent background and is popped from AppController when the
 * chat closes or the fetch fails.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;

import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.HttpClient;
import unnamed.UserManager;

public class UserProfileCardView extends FrameLayout {


    /**
     * Kept so the response callback can pass the id to TalkManager.
     */
    private int userId;

    public UserProfileCardView(@NonNull Context context, int userId) {
        super(context);

        this.userId = userId;

        // Color 0 is fully transparent, so the card draws no background of its own.
        setBackgroundColor(0);
        
        // The Exception argument is ignored; failures show up only as unparsable data.
        UserManager.getInstance().getUserById(userId, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String data) {

                // A null response or a missing "result" object throws; the card is then popped,
                // and no chat opens.
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONObject result = jsonObject.optJSONObject("result");
                    // optString returns "" for a missing name or avatar, so those do not fail.
                    String userName = result.optString("name");
                    String userAvatar = result.optString("avatar");


                    TalkManager.getInstance().fetchOrOpenPrivateChat(getContext(), UserProfileCardView.this.userId, userName, userAvatar, new ActivityRouter.Callback() {
                        @Override
                        public boolean isTransparent() {
                            return false;
                        }

                        @Override
                        public void onClose() {

                            // Closing the chat also pops this view from AppController.
                            AppController.getInstance().popView(false);
                        }

                        @Override
                        public boolean onBackPressed() {
                            return false;
                        }

                        @Override
                        public void onPageOpened() {

                        }

                        @Override
                        public boolean onTouch(boolean spreadGesture, MotionEvent event, View view) {
                            return false;
                        }

                        @Override
                        public void onDestroy() {

                        }
                    });


                } catch (Exception e1) {
                    AppController.getInstance().popView(false);
                }

            }
        });

    }
}
