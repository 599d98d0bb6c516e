package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The prize wheel of the lottery page: one coloured sector per prize with its name and icon, a
 * pointer at the top and a start button in the middle. A tap on the start button is passed to
 * the listener (onImageLoaded), which asks the server for a draw; {@link #rotateTo(int)} then
 * spins the wheel and stops with the drawn slot (1-based, clockwise from the pointer) under the
 * pointer, and the listener hears the slot and its prize name (onResult).
 */
public class LotteryWheelView extends ViewGroup {

    private static final int TURNS = 5;
    private static final long SPIN_MS = 4000;

    /** What the wheel shows: colours, names and icons per slot, and the text style. */
    public static class Config {
        Integer[] colors = new Integer[0];
        String[] names = new String[0];
        List<Bitmap> icons = new ArrayList<>();
        /** 1 draws the icons under the names, 0 only the names. */
        int mode;
        int itemCount;
        int textColor = Color.WHITE;
        float textSize = 36f;

        public Config setColors(Integer[] colors) {
            this.colors = colors;
            return this;
        }

        public Config setNames(String[] names) {
            this.names = names;
            return this;
        }

        public Config setIcons(List<Bitmap> icons) {
            this.icons = icons;
            return this;
        }

        public Config setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Config setItemCount(int itemCount) {
            this.itemCount = itemCount;
            return this;
        }

        public Config setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Config setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Config build() {
            return this;
        }
    }

    private final ImageView startButton;
    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private Config config = new Config();
    private AnimationCallback listener;
    private ValueAnimator animator;
    /** Clockwise rotation of the wheel, in degrees. */
    private float rotation;

    public LotteryWheelView(Context context) {
        super(context);
        setWillNotDraw(false);
        pointerPaint.setColor(0xFFFF7A00);
        textPaint.setTextAlign(Paint.Align.CENTER);

        startButton = new ImageView(context);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0xFFFF7A00);
        disc.setStroke(LayoutUtil.dp(3), Color.WHITE);
        startButton.setImageDrawable(disc);
        startButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (listener != null && !isSpinning()) {
                    listener.onImageLoaded(startButton);
                }
            }
        });
        addView(startButton);
    }

    public void setRotateListener(AnimationCallback listener) {
        this.listener = listener;
    }

    public void setConfig(Config config) {
        this.config = config;
        invalidate();
    }

    /** Scales the prize icons to one size; a missing icon stays null and is not drawn. */
    public static List<Bitmap> prepareIcons(List<Bitmap> icons) {
        int size = LayoutUtil.dp(28);
        List<Bitmap> prepared = new ArrayList<>();
        for (Bitmap icon : icons) {
            prepared.add(icon == null ? null : Bitmap.createScaledBitmap(icon, size, size, true));
        }
        return prepared;
    }

    private int itemCount() {
        return Math.max(0, Math.min(config.itemCount, config.colors.length));
    }

    private float sweep() {
        return 360f / itemCount();
    }

    private boolean isSpinning() {
        return animator != null && animator.isRunning();
    }

    /** Spins a few turns and stops with the given slot (1-based) under the pointer. */
    public void rotateTo(final int position) {
        final int count = itemCount();
        if (count == 0 || position < 1 || position > count || isSpinning()) {
            return;
        }
        // Slot i spans [i * sweep, (i + 1) * sweep) clockwise from the pointer at rotation 0; its
        // middle is under the pointer when the wheel has turned back by that angle.
        float stop = 360f - (position - 0.5f) * sweep();
        float start = rotation % 360f;
        float end = TURNS * 360f + stop;
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(SPIN_MS);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidate();
                if (listener != null) {
                    listener.onAnimate(animation);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    String name = position - 1 < config.names.length ? config.names[position - 1] : null;
                    listener.onResult(position, name);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (size == 0) {
            size = Math.max(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        LayoutUtil.measureExactly(startButton, size / 4, size / 4);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutCenter(startButton, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        textPaint.setColor(config.textColor);
        textPaint.setTextSize(config.textSize);

        float sweep = sweep();
        for (int i = 0; i < count; i++) {
            // Angles on the canvas start at 3 o'clock; the pointer is at 12 o'clock (-90).
            float startAngle = -90f + rotation + i * sweep;
            sectorPaint.setColor(config.colors[i] != null ? config.colors[i] : Color.GRAY);
            canvas.drawArc(bounds, startAngle, sweep, true, sectorPaint);

            canvas.save();
            canvas.rotate(startAngle + sweep / 2f + 90f, cx, cy);
            float y = cy - radius * 0.78f;
            if (i < config.names.length && config.names[i] != null) {
                canvas.drawText(config.names[i], cx, y + config.textSize, textPaint);
            }
            if (config.mode == 1 && i < config.icons.size() && config.icons.get(i) != null) {
                Bitmap icon = config.icons.get(i);
                canvas.drawBitmap(icon, cx - icon.getWidth() / 2f, y + config.textSize * 1.5f, null);
            }
            canvas.restore();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float cx = getWidth() / 2f;
        // The pointer: a triangle at the top edge, pointing into the wheel.
        float half = LayoutUtil.dp(10);
        Path pointer = new Path();
        pointer.moveTo(cx - half, 0);
        pointer.lineTo(cx + half, 0);
        pointer.lineTo(cx, half * 2);
        pointer.close();
        canvas.drawPath(pointer, pointerPaint);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(LayoutUtil.dp(16));
        float textY = startButton.getTop() + startButton.getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("抽奖", cx, textY, textPaint);
    }
}
