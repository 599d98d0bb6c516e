/*
 * Fills a fixed square with up to four images loaded by URL. setUrls makes one ImageView per
 * non-empty URL and stops at four. Measure and layout then split the square by how many images
 * were made: one fills it, two take the left and right halves, and three or four take quarters in
 * reading order.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import unnamed.ImageLoader;

/**
 * A group's avatar: the first four member avatars in a square of the given size, one filling it,
 * two side by side, three or four in a two-by-two grid.
 */
public class AvatarView extends ViewGroup {

    private static final int MAX_COUNT = 4;

    private final int size;

    public AvatarView(Context context, int size) {
        super(context);
        this.size = size;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFEFF1F4);
        // The corner radius is one eighth of the side, and clipping to the outline makes the
        // images follow the curve. For example, a 96px square gets 12px corners.
        background.setCornerRadius(size / 8f);
        setBackground(background);
        setClipToOutline(true);
    }

    public void setUrls(List<String> urls) {
        removeAllViews();
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Checking before each add caps the images at MAX_COUNT. Null or empty URLs are
            // skipped and don't count toward it.
            if (getChildCount() == MAX_COUNT) {
                break;
            }
            if (url == null || url.isEmpty()) {
                continue;
            }
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image);
            ImageLoader.with(getContext()).load(url).into(image);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int half = size / 2;
        for (int i = 0; i < count; i++) {
            int width = count == 1 ? size : half;
            int height = count <= 2 ? size : half;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int half = size / 2;
        for (int i = 0; i < getChildCount(); i++) {
            int x = (i % 2) * half;
            // With one or two images, every child starts at the top. From three on, image i goes
            // to row i/2 and column i%2, so the third (i=2) sits bottom left at (0, half).
            int y = getChildCount() <= 2 ? 0 : (i / 2) * half;
            getChildAt(i).layout(x, y, x + getChildAt(i).getMeasuredWidth(), y + getChildAt(i).getMeasuredHeight());
        }
    }
}
