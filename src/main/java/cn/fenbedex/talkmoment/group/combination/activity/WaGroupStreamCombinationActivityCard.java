package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.activity.WaActivityModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A group activity in a post: its cover with the title and dates, how many took part, and the
 * button into the activity (its prize pool on it when it has one).
 */
public class WaGroupStreamCombinationActivityCard extends WaPublishedEventCard<WaActivityModel> {

    protected WaActivityModel mActivity;

    public WaGroupStreamCombinationActivityCard(Context context) {
        super(context, WaActivityModel.class);
    }

    @Override
    protected void updateView() {
        mActivity = readEvent();
        if (mActivity == null) {
            return;
        }
        loadImage(mActivity.mCover);
        mActivityTitleView.setTexts(mActivity.mContent, dates(mActivity.mStartTime, mActivity.mEndTime));
        mDescView.setText(mActivity.mUsers.size() + "人参与");
        if (mActivity.mPrizePool > 0) {
            mActionBtn.setExcitationNum(mActivity.mPrizePool);
        } else {
            mActionBtn.setHasExcitation(false);
        }
        mActionBtn.setText(buttonText());
        requestLayout();
    }

    @Override
    protected String actionText() {
        if (mActivity.isEnded()) {
            return "活动已结束";
        }
        return mActivity.isGame() ? "参与活动" : "去晒一晒";
    }

    @Override
    protected void onAction() {
        if (mActivity != null && mActivity.mId != 0) {
            AppController.getInstance().openActivity(mActivity.mId);
        }
    }

    /** "MM月dd日 - MM月dd日", or what of it is known. */
    static String dates(long start, long end) {
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
        if (start > 0 && end > 0) {
            return format.format(new Date(start)) + " - " + format.format(new Date(end));
        }
        if (end > 0) {
            return "截止" + format.format(new Date(end));
        }
        return start > 0 ? format.format(new Date(start)) + "开始" : "";
    }
}
