/*
 * Shows one chat-bean level tile in a list. The cell wraps a ChatBeanContentView with a 6 dp inset
 * on every side and rebinds it on each model change. The content view shows the bean count, a
 * fixed label and the minimum experience. Its background, text colour and corner icon come from
 * the model's level. The tile is a fixed 60 dp tall, so each cell measures 72 dp.
 */
package cn.fenbedex.talkmoment.card_feature.chatbean;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.LayoutUtil;

public class WaSelfChatBeanCell extends WaBaseRecycleItem<ChatBeanModel> {
    private ChatBeanContentView mContentView;
    public WaSelfChatBeanCell(@NonNull Context context) {
        super(context);

        mContentView = new ChatBeanContentView(context);
        addView(mContentView);
    }

    @Override
    protected void onModelChanged(ChatBeanModel model) {
        mContentView.bindModel(model);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The 12 dp covers the 6 dp inset on both ends. The same value is taken from the width for
        // left and right, so a 360 dp cell gives a 348 dp tile.
        int height = LayoutUtil.dp(12);

        int contentWidth = width - height;

        LayoutUtil.measure(mContentView, contentWidth, 0);
        height += mContentView.getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Matches the 6 dp half of the 12 dp reserved in onMeasure.
        int left = LayoutUtil.dp(6);
        int top  = LayoutUtil.dp(6);
        LayoutUtil.layout(mContentView, left, top);
    }

    class ChatBeanContentView extends ViewGroup {
        private int itemHeight = LayoutUtil.dp(60);
        private int avatarSize = LayoutUtil.dp(32);

        private ImageView iconView;
        private TextView scoreView;
        private TextView labelView;
        private TextView expView;
        public ChatBeanContentView(Context context) {
            super(context);

            iconView = new ImageView(context);
            addView(iconView);

            scoreView = new TextView(context);
            scoreView.setTextSize(24);
            scoreView.getPaint().setFakeBoldText(true);
            addView(scoreView);

            labelView = new TextView(context);
            labelView.setTextSize(10);
            labelView.setText("聊豆");
            addView(labelView);

            expView = new TextView(context);
            expView.setTextSize(12);
            addView(expView);
        }

        public void bindModel(ChatBeanModel model) {
            // Concatenating with an empty string turns the count into its decimal text.
            String score = "" + model.getBeanCount();
            scoreView.setText(score);

            // Shows the minimum experience after a "≥" sign.
            String exp = "经验值≥" + model.getMinExp();
            expView.setText(exp);

            applyLevelStyle(model.getLevel());
        }

        private void applyLevelStyle(int level) {
            // Levels outside 0 to 2 keep both values at 0. setBackgroundResource(0) then clears
            // the background, and colour 0 has zero alpha.
            int bgResId = 0;
            int textColor = 0;
            // Visibility is reset first because level 1 hides the icon, and a recycled tile could
            // otherwise keep it hidden.
            iconView.setVisibility(VISIBLE);

            switch (level) {
                case 0:
                    textColor = 0xFFCCCCCC;
                    bgResId = R.drawable.chat_bean_level_0;
                    iconView.setImageResource(R.drawable.chat_bean_top_point);
                    break;
                case 1:
                    textColor = 0xFFFF7A00;
                    bgResId = R.drawable.chat_bean_level_1;
                    iconView.setVisibility(GONE);
                    break;
                case 2:
                    textColor = 0xFF808080;
                    bgResId = R.drawable.chat_bean_level_2;
                    iconView.setImageResource(R.drawable.chat_bean_top_circle);
                    break;
            }

            setBackgroundResource(bgResId);
            scoreView.setTextColor(textColor);
            labelView.setTextColor(textColor);
            expView.setTextColor(textColor);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Ignores the height spec. The tile is always 60 dp tall, with a 32 dp square icon.
            int height = itemHeight;

            LayoutUtil.measure(iconView, avatarSize, avatarSize);

            scoreView.measure(0, 0);
            labelView.measure(0, 0);
            expView.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(iconView, 0, 0);

            // Centres the score and label as one group with a 3 dp gap. With width 200, score 40
            // and label 20, x is (200 - 40 - 20 - 3) / 2 = 68, and the label then starts at 111.
            int x = (getMeasuredWidth() - scoreView.getMeasuredWidth() - labelView.getMeasuredWidth() - LayoutUtil.dp(3)) / 2;
            int y = LayoutUtil.dp(3);
            LayoutUtil.layout(scoreView, x, y);

            x += (scoreView.getMeasuredWidth() + LayoutUtil.dp(3));
            // The label sits 10 dp lower than the score, next to the larger digits.
            y += LayoutUtil.dp(10);
            LayoutUtil.layout(labelView, x, y);

            // The experience line is centred on its own at a fixed top of 36 dp.
            x = (getMeasuredWidth() - expView.getMeasuredWidth()) / 2;
            y = LayoutUtil.dp(36);
            LayoutUtil.layout(expView, x, y);
        }
    }
}
