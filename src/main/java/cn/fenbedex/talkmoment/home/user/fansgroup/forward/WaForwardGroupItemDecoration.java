/*
 * Draws a hairline separator above each attached RecyclerView child except child index 0 and the
 * child whose index equals headerPosition, with a white block over the left inset, a grey line to
 * the right padding edge and an icon on the line. getItemOffsets reserves lineHeight of top space
 * for the same children, so the line sits in that gap. The icon bitmap is static and shared by
 * every instance, and WaForwardGroupListLayout recycles it on detach.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import unnamed.LayoutUtil;

/**
 * 分割线，右侧带一个icon
 */

public class WaForwardGroupItemDecoration extends RecyclerView.ItemDecoration {

    //分割线右侧的图标
    public static Bitmap iconBitmap;
    //该位置的item上方不画分割线
    private int headerPosition = 0;
    private final Paint backgroundPaint;
    private final Paint linePaint;
    //指示符图片的宽高
    private int iconSize;
    //分割线高度
    private final int lineHeight;
    //左边的宽度距离
    private final int leftWidth;

    public WaForwardGroupItemDecoration(Context context) {
        if (iconBitmap == null || iconBitmap.isRecycled()) {
            // Decodes only when absent or already recycled, so a decoration built after a detach
            // gets a fresh bitmap.
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), cn.fenbedex.talkmoment.R.drawable.wa_list_clock);
        }
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFFFFFFFF);

        linePaint = new Paint();
        linePaint.setColor(0xFFE5E5E5);

        iconSize = LayoutUtil.dp(26);
        lineHeight = LayoutUtil.dpToPx(0.5f);
        leftWidth = LayoutUtil.dp(16);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int childCount = parent.getChildCount();
        int rightX = parent.getWidth()- parent.getPaddingRight();
        for (int i = 0; i < childCount; i++) {
            // The skip compares against the index among currently attached children, not the
            // adapter position.
            if (i == 0 || i == headerPosition) continue;

            View view = parent.getChildAt(i);
            float bottomY = view.getBottom();
            float topY = view.getTop();
            //画左侧的块
            int leftX = parent.getPaddingLeft();
            // Both blocks span topY - lineHeight to topY, which is exactly the space
            // getItemOffsets added above the child.
            c.drawRect(leftX, topY - lineHeight, leftX + leftWidth, topY, backgroundPaint);
            //画右侧的块
            c.drawRect(leftX + leftWidth, topY - lineHeight, rightX, topY, linePaint);
            // Returns from the whole method, so no more lines are drawn in this pass once the
            // shared bitmap is gone.
            if (iconBitmap == null || iconBitmap.isRecycled()) return;

            // With a width of 1080px, iconSize 78px and leftWidth 48px, x = 954, which puts the
            // icon's right edge 16dp from the view edge; y = topY - 39 centers it on the line.
            c.drawBitmap(iconBitmap, parent.getWidth() - iconSize - leftWidth, topY - iconSize / 2, new Paint());
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int childCount = parent.getChildCount();
        // Finds the view's index by scanning attached children; a view that is not attached yet
        // matches nothing and keeps the offset from super.
        for(int i = 0; i < childCount; i++){
            if (parent.getChildAt(i) != view) continue;
            if (i == 0 || i == headerPosition) {
                outRect.top = 0;
            } else {
                outRect.top = lineHeight;
            }
        }

    }
}
