package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.view.View;

import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

/**
 * A group vote in a post: its question, how it is voted (single or up to N choices, anonymous),
 * how many voted, and the button into the vote.
 */
public class WaGroupStreamCombinationVoteCard extends WaPublishedCard {

    protected WaVoteModel mVote;

    public WaGroupStreamCombinationVoteCard(Context context) {
        super(context);
        mActionBtn.setHasExcitation(false);
        mActionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
    }

    @Override
    protected void updateView() {
        mVote = mModel.getDataModel() instanceof WaVoteModel
                ? (WaVoteModel) mModel.getDataModel()
                : JsonMapper.fromJson(WaVoteModel.class, mModel.getData());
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
        mActionBtn.setText(actionText());
        requestLayout();
    }

    protected String actionText() {
        boolean ended = mVote.mEndTime > 0 && mVote.mEndTime < System.currentTimeMillis();
        return ended ? "查看结果" : "去投票";
    }

    /** Opens the vote. */
    protected void onAction() {
        if (mVote != null && mVote.mId != 0) {
            FansGroupManager.loadVoteDetail(getContext(), String.valueOf(mVote.mId));
        }
    }
}
