/*
 * Draws a circular avatar with a two-layer ring on top of the image: a white stroke inside a blue
 * gradient stroke, both sized from a border width chosen by style. loadAvatar fills the image
 * through ImageLoader with a circle crop. onDraw paints the rings over it while drawBorder is
 * true. onAttachedToWindow turns off clipping in the parent so the ring's one-pixel overhang past
 * the view edge is not cut off.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;

/**
 * 带渐变描边的圆形头像
 */
public class BorderImageView extends ImageView {

    // 白色描边paint
    private Paint highlightPaint;

    // 渐变边框Paint
    private Paint borderPaint;

    // 边框宽度
    private float borderWidth;
    private boolean drawBorder = true;

    public BorderImageView(Context context) {
        this(context, 1);
    }

    /**
     * Style picks the ring width: 0 gives 1dp, 2 gives 2dp, and 1 or any other value gives 1.5dp.
     */
    public BorderImageView(Context context, int style) {
        super(context);

        switch (style) {
            case 0:
                borderWidth = LayoutUtil.dp(1);
                break;
            case 1:
                borderWidth = LayoutUtil.dp(1.5f);
                break;
            case 2:
                borderWidth = LayoutUtil.dp(2);
                break;
            default:
                borderWidth = LayoutUtil.dp(1.5f);
        }

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        // Drawn first at twice the border width; the gradient ring later covers its outer half,
        // leaving a white band one border width wide just inside the gradient.
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(0xffffffff);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(borderWidth * 2);
    }

    public void loadAvatar(String avatarUrl, int targetWidth) {
        ImageLoader.with(getContext())
                .load(avatarUrl)
                .apply(new RequestOptions().setError(R.mipmap.default5).diskCacheStrategy(ImageOptions.DEFAULT).transform(new CircleTransform(WaApplication.appContext, targetWidth)))
                .into(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).setClipChildren(false);
        }
    }

    public void setDrawBorder(boolean showBorder) {
        this.drawBorder = showBorder;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawBorder) {
            // Radius comes from the height. With height 100px and a 3px border, white spans radius
            // 45–51 and gradient 48–51, so white shows from 45 to 48 and both reach 1px past the
            // edge.
            canvas.drawCircle(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredHeight() / 2.0f - borderWidth + 1, highlightPaint);

            // Runs from the top-left corner to the centre, and MIRROR reflects it, so the colour
            // goes light to dark at the centre and back to light at the bottom-right; it is
            // rebuilt from the current size on every draw.
            LinearGradient linearGradient = new LinearGradient(0, 0, getMeasuredWidth() / 2, getMeasuredHeight() / 2, 0xff76dcff, 0xff117bfd, Shader.TileMode.MIRROR);
            borderPaint.setShader(linearGradient);
            canvas.drawCircle(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredHeight() / 2.0f - borderWidth / 2 + 1, borderPaint);
        }
    }
}
