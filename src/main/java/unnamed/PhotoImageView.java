/*
 * Keeps the scale type the caller asked for apart from the one applied to the base view.
 * applyScaleType swaps in FIT_XY when the shape check passes, and a double tap switches to MATRIX
 * with the current image matrix scaled twice over. The zoomed flag holds that matrix until a
 * second double tap, a new drawable, a size change or a new scale type resets it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view for photos. A double tap zooms in to twice the size around the tapped point and
 * back out; callers may put their own double-tap listener in its place, or none. With a fit
 * scale set, an image whose shape is within that factor of the view's shape is stretched to fill
 * the view rather than shown with borders.
 */
public class PhotoImageView extends ImageView {

    private static final float ZOOM = 2f;

    private final GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    /**
     * Zero, the start value, turns the shape check off; only a value above zero enables it.
     */
    private float fitXYScale;
    /**
     * What the caller asked for; the type on the base view can be FIT_XY or MATRIX instead.
     */
    private ScaleType requestedScaleType = ScaleType.FIT_CENTER;
    /**
     * True while the doubled matrix is shown; applyScaleType leaves the view alone then.
     */
    private boolean zoomed;

    public PhotoImageView(Context context) {
        super(context);
        super.setScaleType(requestedScaleType);
        // The detector's own listener does nothing; double taps reach only the listener set below,
        // which setOnDoubleTapListener can replace.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        doubleTapListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                toggleZoom(e.getX(), e.getY());
                return true;
            }
        };
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        // A null listener also makes onTouchEvent stop feeding the detector, so no double tap is
        // seen at all.
        doubleTapListener = listener;
        gestureDetector.setOnDoubleTapListener(listener);
    }

    /** Images whose aspect ratio differs from the view's by at most this factor fill the view. */
    public void setFitXYScale(float scale) {
        fitXYScale = scale;
        applyScaleType();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        requestedScaleType = scaleType;
        zoomed = false;
        applyScaleType();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A new image starts unzoomed, so the matrix built for the old one is dropped before the
        // type is chosen again.
        zoomed = false;
        super.setImageDrawable(drawable);
        applyScaleType();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoomed = false;
        applyScaleType();
    }

    private void applyScaleType() {
        if (zoomed) {
            return;
        }
        ScaleType type = requestedScaleType;
        Drawable drawable = getDrawable();
        if (fitXYScale > 0 && drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Height over width for both. Example: a 400×300 image gives 0.75 and a 1000×800 view
            // gives 0.8, so stretch is 0.8 / 0.75 ≈ 1.067; with a fit scale of 1.1 the image is
            // stretched to FIT_XY.
            float imageRatio = drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
            float viewRatio = getHeight() / (float) getWidth();
            // Larger over smaller keeps stretch at 1 or more, whichever shape is taller.
            float stretch = Math.max(imageRatio, viewRatio) / Math.min(imageRatio, viewRatio);
            if (stretch <= fitXYScale) {
                type = ScaleType.FIT_XY;
            }
        }
        // Compares with the type applied to the base view, which can differ from
        // requestedScaleType.
        if (getScaleType() != type) {
            super.setScaleType(type);
        }
    }

    private void toggleZoom(float x, float y) {
        if (getDrawable() == null) {
            return;
        }
        if (zoomed) {
            zoomed = false;
            applyScaleType();
            return;
        }
        Matrix matrix = new Matrix(getImageMatrix());
        Drawable drawable = getDrawable();
        // FIT_XY stretches the image by its bounds rather than its matrix, so the fitted scale is
        // rebuilt here from the padded view size over the image size; the MATRIX mode set below
        // then starts from the same look before doubling.
        if (getScaleType() == ScaleType.FIT_XY
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            matrix.setScale(
                    (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) drawable.getIntrinsicWidth(),
                    (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) drawable.getIntrinsicHeight());
        }
        // Scaling around the tap point keeps that point under the finger while everything else
        // moves twice as far from it.
        matrix.postScale(ZOOM, ZOOM, x, y);
        super.setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        zoomed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Answering true on ACTION_DOWN keeps the rest of the gesture coming to this view, which
        // the detector needs to see the second tap.
        boolean handled = doubleTapListener != null && (gestureDetector.onTouchEvent(event)
                || event.getActionMasked() == MotionEvent.ACTION_DOWN);
        return super.onTouchEvent(event) || handled;
    }
}
