package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The coloured background of a settings row; when highlighting, it takes the highlight colour
 * while its row is pressed.
 */
public class HighlightView extends View {

    private final boolean highlighting;
    private int color;
    private int highlightColor;

    public HighlightView(Context context, boolean highlighting) {
        super(context);
        this.highlighting = highlighting;
        // The row is what gets pressed; this view follows its state.
        setDuplicateParentStateEnabled(true);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setHighLightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(highlighting && isPressed() ? highlightColor : color);
    }
}
