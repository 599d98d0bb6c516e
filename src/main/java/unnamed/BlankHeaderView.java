package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The blank band at the top of a page that sits under the status bar and the title bar drawn
 * over it, so that the content below starts clear of both. It is as tall as the top inset plus
 * the title bar, whatever height it is offered.
 */
public class BlankHeaderView extends FrameLayout {

    public BlankHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = LayoutUtil.getTopInset() + LayoutUtil.getTitleBarHeight();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
