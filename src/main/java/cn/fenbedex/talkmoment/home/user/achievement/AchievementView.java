/*
 * Text view showing the logged-in user's score: each time it is attached to a window it asks
 * FansGroupManager for the score and shows "经验值 " followed by that number.
 */
package cn.fenbedex.talkmoment.home.user.achievement;

import android.content.Context;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.ScoreInfo;

import unnamed.UserManager;

/**
 * The user's points ("我的成就" in the drawer), loaded from the points centre when shown.
 */
public class AchievementView extends TextView {

    public AchievementView(Context context) {
        super(context);
        setTextSize(13);
        setSingleLine();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When the user is logged out no request is made, and a null reply makes no update, so in
        // both cases the previous text stays.
        if (!UserManager.getInstance().isLogined()) {
            return;
        }
        FansGroupManager.getInstance().loadUserScore(UserManager.getInstance().getUserId(), new ResultCallback2<ScoreInfo>() {
            @Override
            public void onResult(ScoreInfo score) {
                if (score != null) {
                    setText("经验值 " + score.getScore());
                }
            }
        });
    }
}
