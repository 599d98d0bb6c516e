package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import cn.fenbedex.talkmoment.chat.list.CardModel;

import org.json.JSONObject;

import unnamed.LayoutUtil;

/**
 * A text board: the post's short text large and centred on a coloured board ("bg" of the data,
 * a default blue without it).
 */
public class WaGroupStreamCombinationTextBoardCard extends WaGroupStreamCombinationTextCard {

    private final GradientDrawable mBoard = new GradientDrawable();

    public WaGroupStreamCombinationTextBoardCard(Context context) {
        super(context);
        mTextView.setTextSize(20);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setMaxLines(6);
        mTextView.setMinHeight(LayoutUtil.dp(160));
        mTextView.setPadding(LayoutUtil.dp(20), LayoutUtil.dp(20), LayoutUtil.dp(20), LayoutUtil.dp(20));
        mBoard.setCornerRadius(LayoutUtil.dp(8));
        mTextView.setBackgroundDrawable(mBoard);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        int color = 0xFF5B8DEF;
        try {
            String bg = new JSONObject(model.getData()).optString("bg");
            if (!bg.isEmpty()) {
                color = Color.parseColor(bg);
            }
        } catch (Exception e) {
            // the default board colour stays
        }
        mBoard.setColor(color);
    }
}
