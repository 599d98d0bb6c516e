/*
 * Shows a fixed list of emoji as square text cells in a scrollable grid. A tap passes the cell's
 * text to the listener from setEmojiListener, with null as the first argument. EmojiGrid works out
 * the column count and gap during measure and keeps them in the outer fields, which onLayout
 * reads, so layout depends on a measure having run first. Columns are spaced by the computed gap
 * and rows by padding.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.GridUtils;

import unnamed.LayoutUtil;

public class EmojiPanel extends FrameLayout {

    public EmojiPanel(Context context) {
        super(context);

        // The grid sits in a ScrollView so its rows can run taller than the panel.
        scrollView = new ScrollView(getContext());
        addView(scrollView);

        grid = new EmojiGrid(getContext());
        scrollView.addView(grid);

        for (String emoji : emojis) {
            TextView tv = new TextView(getContext());
            tv.setText(emoji);
            tv.setTextSize(20f);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing until a listener is set; the text is read from the tapped
                    // view, so no index is needed.
                    if (listener != null) {
                        listener.onResult(null, ((TextView) v).getText().toString());
                    }
                }
            });
            tv.setTextColor(Color.BLACK);

            grid.addView(tv);
        }

    }

    public void setEmojiListener(ResultCallback<String> listener) {
        this.listener = listener;
    }

    class EmojiGrid extends ViewGroup {

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int pw = MeasureSpec.getSize(widthMeasureSpec);
            int gridWidth = pw - padding * 2;

            // fit as many fixed-size cells as possible and spread the leftover width between them
            columns = Math.max(1, (padding + gridWidth) / (cellSize + padding));
            // Example: with padding 48, cellSize 108 and pw 1080, gridWidth is 984, columns = 1032
            // / 156 = 6, and gap = (984 − 648) / 5 = 67. A single column gets gap 0.
            gap = columns > 1 ? (gridWidth - columns * cellSize) / (columns - 1) : 0;

            for (int i = 0; i < getChildCount(); i++) {
                LayoutUtil.measureExactly(getChildAt(i), cellSize, cellSize);
            }

            int rows = GridUtils.rowCount(getChildCount(), columns);
            // The height is the rows of cells plus padding between rows, plus padding above and
            // below.
            int h = rows * cellSize + (rows - 1) * padding + padding * 2;

            setMeasuredDimension(pw, h);
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);

                // The index becomes a row and column using the columns from the last measure.
                int y = GridUtils.rowOf(i, columns);
                int x = GridUtils.columnOf(i, columns);
                // Steps are cellSize + gap across and cellSize + padding down, offset by padding
                // from the top-left.
                LayoutUtil.layoutAt(view, x * cellSize + x * gap + padding, y * cellSize + y * padding + padding);
            }
        }

        public EmojiGrid(Context context) {
            super(context);
        }
    }

    /**
     * This initial value is replaced on every measure.
     */
    private int columns = 7;
    private int cellSize = LayoutUtil.dpToPx(36);
    private int padding = LayoutUtil.dpToPx(16);
    private int gap;

    private ScrollView scrollView;
    private EmojiGrid grid;

    private ResultCallback<String> listener;

    private String[] emojis =
            new String[]{"😝", "😁", "😜", "☺", "😉", "😍", "😔", "😄", "😏", "😒",
                    "😳", "😘", "😭", "😱", "😂", "💪", "👊", "👍", "☝", "👏",
                    "✌", "👎", "🙏", "👌", "👈", "👉", "👆", "👇", "👀", "👃",
                    "👄", "👂", "🍚", "🍝", "🍜", "🍙", "🍧", "🍣", "🎂", "🍞",
                    "🍔", "🍳", "🍟", "🍺", "🍻", "🍸", "☕", "🍎", "🍊", "🍓",
                    "🍉", "💊", "🚬", "🎄", "🌹", "🎉", "🌴", "💝", "🎀", "🎈",
                    "🐚", "💍", "💣", "👑", "🔔", "⭐", "✨", "💨", "💦", "🔥",
                    "🏆", "💰", "💤", "⚡", "👣", "💩", "💉", "♨", "📫", "🔑",
                    "🔒", "✈", "🚄", "🚗", "🚤", "🚲", "🐎", "🚀", "🚌", "⛵",
                    "👩", "👨", "👧", "👦", "🐵", "🐙", "🐷", "💀", "🐤", "🐨",
                    "🐮", "🐔", "🐸", "👻", "🐛", "🐠", "🐶", "🐯", "👼", "🐧",
                    "🐳", "🐭", "👒", "👗", "💄", "👠", "👢", "🌂", "👜", "👙",
                    "👕", "👟", "☁", "☀", "☔", "🌙", "⛄", "⭕", "❌", "❔",
                    "❕", "☎", "📷", "📱", "📠", "💻", "🎥", "🎤", "🔫", "💿",
                    "💓", "♣", "🀄", "〽", "🎰", "🚥", "🚧", "🎸", "💈", "🛀",
                    "🚽", "🏠", "⛪", "🏦", "🏥", "🏨"};

}
