package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;

import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

/**
 * A group vote in a post: its question, how it is voted (single or up to N choices, anonymous),
 * how many voted, and the button into the vote.
 */
public class WaGroupStreamCombinationVoteCard extends WaPublishedEventCard<WaVoteModel> {

    protected WaVoteModel mVote;

    public WaGroupStreamCombinationVoteCard(Context context) {
        super(context, WaVoteModel.class);
        mActionBtn.setHasExcitation(false);
    }

    @Override
    protected void updateView() {
        mVote = readEvent();
        if (mVote == null) {
            return;
        }
        loadImage(null);
        String rule = mVote.mIsSingle ? "单选" : "最多选" + mVote.mMaxChoice + "项";
        if (mVote.mIsAnonymous) {
            rule += " · 匿名";
        }
        mActivityTitleView.setTexts(mVote.mContent, rule);
        mDescView.setText(mVote.mUsers.size() + "人已投票");
        mActionBtn.setText(buttonText());
        requestLayout();
    }

    @Override
    protected String actionText() {
        return mVote.isEnded() ? "查看结果" : "去投票";
    }

    @Override
    protected void onAction() {
        if (mVote != null && mVote.mId != 0) {
            FansGroupManager.loadVoteDetail(getContext(), String.valueOf(mVote.mId));
        }
    }
}
