/*
 * Draws a light grey line under every visible row of a RecyclerView, starting 16dp inside the left
 * padding and ending at the right padding, and reserves matching space below each row through
 * getItemOffsets so the line falls in that gap rather than over the next row.
 */
package cn.fenbedex.talkmoment.topic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;

public class TopicItemDecoration extends RecyclerView.ItemDecoration {

  private Paint dividerPaint;
  private int dividerHeight;
  private int extraSpacing;

  private int leftInset;

  public TopicItemDecoration(Context context) {
    dividerPaint = new Paint();
    dividerPaint.setColor(0xffE5E5E5);

    dividerHeight = 1;

    leftInset = ViewLayoutUtils.dpToPx(context, 16);
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int childCount = parent.getChildCount();

    int right = parent.getWidth() - parent.getPaddingRight();

    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);
      // extraSpacing keeps Java's default of 0 here, so each 1px line sits right at the row's
      // bottom, inside its 1px offset.
      float top = child.getBottom() + extraSpacing;
      float bottom = top + dividerHeight;
      c.drawRect(parent.getPaddingLeft() + leftInset, top, right, bottom, dividerPaint);
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    outRect.bottom = dividerHeight + extraSpacing;
  }
}
