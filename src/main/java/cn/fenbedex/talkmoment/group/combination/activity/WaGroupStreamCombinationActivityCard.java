package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.view.View;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A group activity in a post: its cover with the title and dates, how many took part, and the
 * button into the activity (its prize pool on it when it has one).
 */
public class WaGroupStreamCombinationActivityCard extends WaPublishedCard {

    protected WaActivityModel mActivity;

    public WaGroupStreamCombinationActivityCard(Context context) {
        super(context);
        mActionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
    }

    @Override
    protected void updateView() {
        mActivity = mModel.getDataModel() instanceof WaActivityModel
                ? (WaActivityModel) mModel.getDataModel()
                : JsonMapper.fromJson(WaActivityModel.class, mModel.getData());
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
        mActionBtn.setText(actionText());
        requestLayout();
    }

    protected String actionText() {
        if (mActivity.isEnded()) {
            return "活动已结束";
        }
        return mActivity.isGame() ? "参与活动" : "去晒一晒";
    }

    /** Opens the activity. */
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
