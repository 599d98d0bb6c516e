/*
 * A vertical LinearLayout that shows a title and then the rows added after it. After the children
 * are drawn, it draws 1px separator lines between the rows. Line positions come from summing the
 * children's measured heights, and the boolean setters choose the left inset and whether the top
 * and bottom lines appear. The setters do not invalidate, so their changes show on the next draw.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;

import unnamed.LayoutUtil;

/**
 * 带标题的分割view
 */
public class TitledDividerView extends LinearLayout
{

    private boolean showTitle = true;
    private boolean hasTopBottomLine = false;
    private boolean hasIcon = false;
    private boolean hasBottomLine = true;
    private boolean hasLine = true;
    /**
     * Left inset for the lines while the title is shown, overriding the icon-based inset.
     */
    int titleStart = ViewLayoutUtils.dipToPx(getContext(), 42);
    int endPadding = LayoutUtil.dpToPx(16);

    TextView titleView;

    Paint linePaint;

    public TitledDividerView(Context context)
    {
        super(context);

        setWillNotDraw(false);

        setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(getContext());
        titleView.setTextSize(14);
        titleView.setPadding(ViewLayoutUtils.dipToPx(getContext(), 16), 0, 0, ViewLayoutUtils.dipToPx(getContext(), 14));
        addView(titleView);

        linePaint = new Paint();
        linePaint.setStrokeWidth(1);
        linePaint.setColor(getResources().getColor(cn.fenbedex.corelib.core.R.color.line_color));
    }


    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void setEnableTitle(boolean show)
    {
        this.showTitle = show;

        if (!showTitle) {
            titleView.setVisibility(View.GONE);
        }
    }


    public void setHasBottomLine(boolean hasLine)
    {
        this.hasBottomLine = hasLine;
    }

    public void setHasIcon(boolean hasIcon)
    {
        this.hasIcon = hasIcon;
    }

    public void setHasTopBottomLine(boolean hasLine)
    {
        this.hasTopBottomLine = hasLine;
    }

    public void setHasLine(boolean hasLine)
    {
        this.hasLine = hasLine;
    }


    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (hasTopBottomLine) {
            canvas.drawLine(0, 0, getMeasuredWidth(), 0, linePaint);
        }


        // Child 0 is titleView, and a second child must exist or getChildAt(1) returns null; one
        // line is drawn for each child from index 1 up to the second-to-last.
        int childCount = getChildCount() - 2;

        // Trace: with a 40px title and 60px rows, lines fall at 100, 160 and so on; with the title
        // off, its height is not added.
        int canvasY = getChildAt(1).getMeasuredHeight();


        // The inset is 44dp with an icon and 16dp without.
        int sX = hasIcon ? LayoutUtil.dpToPx(44) : LayoutUtil.dpToPx(16);

        if(showTitle){
            canvasY += titleView.getMeasuredHeight();
            sX = titleStart;
        }


        if (hasLine) {
            for (int index = 0; index < childCount; index++) {


                canvas.drawLine(sX, canvasY, getMeasuredWidth() - endPadding, canvasY, linePaint);

                canvasY += getChildAt(index + 2).getMeasuredHeight();
            }


            if (hasTopBottomLine || hasBottomLine) {
                // Moved up 1px so the closing line is drawn inside the view's bounds.
                canvasY--;
                canvas.drawLine(0, canvasY, getMeasuredWidth() - endPadding, canvasY, linePaint);
            }
        }


    }
}
