/*
 * Reserves one pixel of space for each line in getItemOffsets and paints the lines into that space
 * in onDraw; both use hasLineBelow, so the offset and the drawn line agree for every row.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A 1px line under each row of a list, inset by the default padding on the left. Optionally a
 * line above the first row (head) and none under the last.
 */
public class ItemDivider extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int inset;
    private boolean headVisible = true;
    private boolean showLast = true;

    public ItemDivider(Context context) {
        paint.setColor(0xFFE5E5E5);
        inset = LayoutUtil.getDefaultPadding();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setHeadVisible(boolean visible) {
        headVisible = visible;
    }

    public void setShowLast(boolean show) {
        showLast = show;
    }

    private boolean hasLineBelow(View child, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        // NO_POSITION, as for a row being removed, gets no line; with showLast off and 5 items,
        // position 4 fails 4 < 4 and gets none.
        return position != RecyclerView.NO_POSITION && (showLast || position < state.getItemCount() - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The top offset is 1 only for adapter position 0 with the head on, which makes room above
        // that row for the head line.
        outRect.set(0, headVisible && position == 0 ? 1 : 0, 0, hasLineBelow(view, parent, state) ? 1 : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int right = parent.getWidth();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (headVisible && parent.getChildAdapterPosition(child) == 0) {
                // The head line spans the full width and fills the pixel reserved above the first
                // row, while the lines below rows start at inset.
                c.drawRect(0, child.getTop() - 1, right, child.getTop(), paint);
            }
            if (hasLineBelow(child, parent, state)) {
                c.drawRect(inset, child.getBottom(), right, child.getBottom() + 1, paint);
            }
        }
    }
}
