/*
 * Reserves one pixel below every row and paints a 1px #EEEEEE line in that gap, running from 16dp
 * past the list's left padding to its right padding edge.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import unnamed.LayoutUtil;

/**
 * A one-pixel grey line under each row of a list, inset 16dp from the left.
 */
public class TalkItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    /**
     * Converted once when the decoration is built and reused on every draw.
     */
    private final int inset = LayoutUtil.dp(16);

    public TalkItemDecoration(Context context) {
        paint.setColor(0xFFEEEEEE);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves the one pixel under each row that onDraw fills, since the line starts at the
        // child's bottom.
        outRect.bottom = 1;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int right = parent.getWidth() - parent.getPaddingRight();
        // Only the children currently attached to the list are walked, so a line is drawn just for
        // rows that are laid out.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            canvas.drawRect(parent.getPaddingLeft() + inset, top, right, top + 1, paint);
        }
    }
}
