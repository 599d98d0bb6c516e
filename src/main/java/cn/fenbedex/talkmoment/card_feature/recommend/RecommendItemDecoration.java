/*
 * Pushes the first adapter item down by 48dp plus the status bar height. WaNewLineCard views get
 * no added offset.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.fenbedex.talkmoment.chat.list.WaNewLineCard;

import unnamed.LayoutUtil;

public class RecommendItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Computed once per decoration. Example: at 3 pixels per dp with a 72px status bar, 144 + 72 =
     * 216px.
     */
    private int topPadding = LayoutUtil.dpToPx(48) + LayoutUtil.getStatusBarHeight();
    public RecommendItemDecoration(Context context) {

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This check runs before the position check, so a WaNewLineCard at position 0 gets no top
        // gap.
        if (view instanceof WaNewLineCard) {
            return;
        }
        int index = parent.getChildAdapterPosition(view);
        if (index == 0) {
            outRect.top = topPadding;
        }
    }
}
