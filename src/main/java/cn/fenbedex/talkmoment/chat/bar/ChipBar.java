/*
 * setItems builds one centered single-line TextView per tip model into a ChipRow, then sets
 * active, pauses the chat-room singleton and shows the bar. collapse reverses that: it clears
 * active, unpauses, drops the tips, hides the bar, cancels the animator and removes hideTask.
 * active is the shared state, read by isOpen and mirrored into the chat room's paused flag.
 * ChipRow gives every chip an equal share of the width and centers the chips it holds.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;

import java.util.ArrayList;
import java.util.List;

import unnamed.LayoutUtil;

/**
 * The topic tips the bots offer, one chip each. While it shows, the chat room waits; a chip
 * tapped goes to the bar's callback as a tip, and the bar collapses.
 */
public class ChipBar extends FrameLayout implements ChatBarListener<WaTopicTipModel> {

    /**
     * This is the fixed height of the bar and of every chip, whatever height spec is passed.
     */
    private int barHeight;
    /**
     * ChipRow uses this gap between neighbouring chips in both measure and layout.
     */
    private int spacing;

    private ChipRow row;
    /**
     * These are text copies of the current chips, emptied on collapse and at the start of each
     * setItems.
     */
    private ArrayList<String> tips;
    private ValueAnimator animator;
    private DelayedTask hideTask;
    /**
     * This is true from setItems until collapse.
     */
    private boolean active;
    private ChatInputCallback chatBar;

    public void collapse() {
        active = false;
        // The sync must follow the assignment, so the room is told to stop pausing.
        syncChatRoomPaused();
        tips.clear();
        setVisibility(GONE);

        // Cancels the animator and removes any hideTask still posted on this view.
        animator.cancel();
        removeCallbacks(hideTask);
    }

    public void syncChatRoomPaused() {
        ChatRoomController.getInstance().setPaused(active);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The row is given the full width exactly and an unspecified height, but it may report a
        // narrower width, which onLayout then centers.
        row.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, barHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int rowW = row.getMeasuredWidth();
        // Example: a 900 px bar holding a 600 px row places the row at x = 150.
        int rowX = (getMeasuredWidth() - rowW) / 2;

        LayoutUtil.layoutAt(row, rowX, 0);
    }

    public ChipBar(Context context) {
        super(context);
        barHeight = LayoutUtil.dp(36);
        spacing = LayoutUtil.dp(8);
        tips = new ArrayList<>();
        animator = new ValueAnimator();
        row = new ChipRow(context, this);
        addView(row);
        setVisibility(GONE);
    }

    @Override
    public void attach(ChatInputCallback bar) {
        chatBar = bar;
    }

    @Override
    public void setItems(List<WaTopicTipModel> models) {
        tips.clear();
        // Old chips are removed first so repeated calls do not pile up.
        row.removeAllViews();
        for (final WaTopicTipModel tip : models) {
            tips.add(tip.getText());
            TextView chip = new TextView(getContext());
            chip.setText(tip.getText());
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine();
            chip.setTextColor(0xFF424242);
            chip.setBackgroundColor(0xFFFFFFFF);
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsing first hides the bar and unpauses the room before the callback
                    // receives the tip.
                    collapse();
                    if (chatBar != null) {
                        chatBar.sendWithTip(tip);
                    }
                }
            });
            row.addView(chip);
        }
        // An empty list still marks the bar open, pauses the room and shows an empty bar.
        active = true;
        syncChatRoomPaused();
        setVisibility(VISIBLE);
    }

    @Override
    public void clear() {
        collapse();
    }

    public boolean isOpen() {
        return active;
    }

    class ChipRow extends ViewGroup {

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Here w holds the row height, taken from barHeight.
            int w = owner.barHeight;
            int rowWidth = 0;

            int pw = MeasureSpec.getSize(widthMeasureSpec);

            // With no chips the row takes the full width and returns before the division below
            // could divide by zero.
            if (getChildCount() == 0) {
                setMeasuredDimension(pw, w);
                return;
            }

            // each chip may take at most an equal share of the width, minus the gaps
            int cpw = (pw - owner.spacing * (getChildCount() - 1)) / getChildCount();
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cpw, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(owner.barHeight, MeasureSpec.EXACTLY));
                // Each chip adds its full share, not its measured width; e.g. pw = 1000, spacing =
                // 20 and 3 chips give cpw = 320, so the width is 3 × 340 − 20 = 1000.
                rowWidth += owner.spacing + cpw;
            }

            setMeasuredDimension(rowWidth - owner.spacing, w);
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {
            int rowWidth = 0;
            for (int i = 0; i < getChildCount(); i++) {
                // Layout sums the chips' actual widths, which may be below their share.
                rowWidth += getChildAt(i).getMeasuredWidth() + owner.spacing;
            }

            rowWidth -= owner.spacing;

            // Example: chips of 200, 300 and 320 with spacing 20 take 860, so in a 1000 px row the
            // first chip starts at 70.
            int x = (getMeasuredWidth() - rowWidth) / 2;

            for (int i = 0; i < getChildCount(); i++) {
                LayoutUtil.layoutAt(getChildAt(i), x, 0);
                x += getChildAt(i).getMeasuredWidth() + owner.spacing;
            }
        }

        protected ChipRow(Context context, ChipBar owner) {
            super(context);
            this.owner = owner;
        }

        ChipBar owner;
    }

}
