/*
 * An image view that draws its image and then strokes a white, anti-aliased circle over it,
 * centered in the view.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;

import unnamed.LayoutUtil;

public class CircleBorderImageView extends AppCompatImageView {

    private int strokeWidth = LayoutUtil.dpToPx(2);
    private int inset = 2;

    public CircleBorderImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBorder(canvas, LayoutUtil.dpToPx(2));
    }

    /**
     * The radius is half the width less the horizontal padding, pulled in by inset pixels: a 100
     * px wide view without padding gets radius 48, and the stroke is centered on that circle.
     */
    private void drawBorder(Canvas canvas, int border) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(border);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        int w = getPaddingLeft() + getPaddingRight();
        float radius = (getWidth() - w) / 2.0f;

        canvas.drawCircle(getWidth()/2, getHeight()/2, radius - inset, paint);
    }
}
