/*
 * Shows eight round avatars of recommended users in two rows of four, a centred hint line under
 * them and, while logged out, a gradient sign-in button below the hint. setData loads the avatar
 * images and starts a loop on the main-thread handler that shakes one random avatar every 2
 * seconds while the view is attached. Tapping an avatar opens a private chat with that user when
 * logged in, or the unlock login dialog otherwise. Login state comes from a user-id observer that
 * is registered only between attach and detach, and each change re-runs updateButton.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import java.util.ArrayList;
import java.util.Random;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.LoginDialog;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.UserManager;

public class FriendGridView extends FrameLayout {
    /**
     * Fixed at eight: setData and the avatar click both reject any user list of another size, and
     * onLayout assumes exactly two rows of four.
     */
    private ShakeImageView[] avatars = new ShakeImageView[8];
    private TextView loginButton;
    private ArrayList<WaUserInfoModel> users;

    /**
     * Index of the avatar shaken last. It starts at -1, so the first pick is always accepted.
     */
    private int highlightIndex = -1;
    private TextView hintText;
    /**
     * Set and cleared by the attach callbacks. scheduleShake checks it, so the repeating loop
     * stops once the view leaves the window.
     */
    private boolean attached;
    private ResultCallback2<Integer> userIdObserver;
    private final Handler shakeHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by setData and then by scheduleShake itself, forming a loop that ends only when
     * scheduleShake returns early.
     */
    private final Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleShake();
        }
    };

    public FriendGridView(@NonNull Context context) {
        super(context);

        for (int i = 0; i < avatars.length; i++) {
            avatars[i] = new ShakeImageView(getContext());
            avatars[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.addView(avatars[i]);

            // Copied to a final local so each listener keeps its own position into users.
            final int index = i;
            avatars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each guard returns silently: a rapid repeat tap, an invalid context, or a
                    // logged-out user, who gets the unlock dialog instead of a chat.
                    if (StringUtils.isFastClick()) {
                        return;
                    }
                    if (StringUtils.isContextInvalid(getContext())) {
                        return;
                    }
                    if (!UserManager.getInstance().isLogined()) {
                        LoginDialog.showUnlock(getContext());
                        return;
                    }
                    // users stays null until setData accepts a list, so taps before data arrives
                    // do nothing. The size check keeps index within bounds.
                    if (users == null || users.size() != avatars.length) {
                        return;
                    }

                    WaUserInfoModel user = users.get(index);
                    TalkManager.getInstance().openPrivateChat(getContext(), user.getUserId(), user.getNickName(), user.getAvatar());
                }
            });
        }

        hintText = new TextView(context);
        hintText.setTextColor(0xFF808080);
        hintText.setTextSize(14);
        hintText.setText("\u767b\u5f55\u5b8c\u6210\u540e\u5c31\u53ef\u4ee5\u6dfb\u52a0\u804a\u53cb\u804a\u5929\u5566~");
        hintText.setGravity(Gravity.CENTER);
        this.addView(hintText);

        // Runs once at construction, so the button exists (or not) before the first measure. The
        // observer below keeps it current afterwards.
        updateButton();

        // Re-evaluates the hint and button whenever the user id changes, e.g. on login or logout,
        // while the view is attached.
        userIdObserver = new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer result) {
                updateButton();
            }
        };
    }

    /**
     * Creates the login button lazily the first time a logged-out state is seen and afterwards
     * only toggles its visibility, so at most one button is ever added. The logged-in branch sets
     * the second hint text and hides the button; the logged-out branch leaves the hint text as it
     * is.
     */
    private void updateButton() {
        if (UserManager.getInstance().isLogined()) {
            hintText.setText("\u5feb\u548c\u63a8\u8350\u597d\u53cb\u804a\u804a\u5929\u5427~");

            if (loginButton != null) {
                loginButton.setVisibility(GONE);
            }
        } else {
            if (loginButton != null) {
                loginButton.setVisibility(VISIBLE);
                return;
            }
            loginButton = new TextView(getContext());
            loginButton.setText("\u6ce8\u518c/\u767b\u5f55");
            loginButton.setGravity(Gravity.CENTER);
            loginButton.setTextSize(14);
            loginButton.setTextColor(Color.WHITE);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(LayoutUtil.dp(18));
            drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            // Left-to-right gradient from the base blue to the base green colour. The dp(18)
            // corners are half the dp(36) height, which gives a pill shape.
            drawable.setColors(new int[]{
                    getResources().getColor(R.color.base_blue),
                    getResources().getColor(R.color.base_green)
            });

            loginButton.setBackground(drawable);
            // These layout params hold the intended size; onMeasure reads them back rather than
            // using the parent's specs.
            loginButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutUtil.dp(120), LayoutUtil.dp(36)));
            this.addView(loginButton);

            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick()) {
                        return;
                    }
                    if (StringUtils.isContextInvalid(getContext())) {
                        return;
                    }

                    LoginDialog.showUnlock(getContext());
                }
            };

            loginButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Rejects any list that is not exactly eight long, leaving the previous users and images in
     * place. Each avatar loads through ImageLoader with a placeholder and a circle transform sized
     * dp(40), the same size onMeasure gives the avatar views.
     */
    public void setData(ArrayList<WaUserInfoModel> users) {
        if (StringUtils.isContextDestroyed(getContext())) {
            return;
        }

        if (users.size() != avatars.length) {
            return;
        }

        this.users = users;
        for (int i = 0; i < avatars.length; i++) {
            CircleTransform transform = new CircleTransform(WaApplication.appContext, LayoutUtil.dp(40));
            ImageLoader.with(getContext()).load(users.get(i).getAvatar())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.default_avatar_2)
                            .options(ImageOptions.DEFAULT)
                            .transform(transform))
                    .into(avatars[i]);
        }

        this.postInvalidate();
        // Removing first means repeated setData calls keep a single pending shake, and the first
        // shake fires 500 ms later.
        shakeHandler.removeCallbacks(shakeRunnable);
        shakeHandler.postDelayed(shakeRunnable, 500);
    }

    // Shakes a random avatar other than the last one, repeating every 2 seconds while attached
    private void scheduleShake() {

        if (!attached) {
            return;
        }

        // Draws again until the pick differs from the previous one. With eight avatars each draw
        // succeeds with probability 7/8.
        Random rand = new Random();
        int index = this.highlightIndex;
        while (index == this.highlightIndex) {
            index = rand.nextInt(avatars.length);
        }

        this.highlightIndex = index;
        avatars[highlightIndex].shake();
        // One shake lasts 9 passes of 200 ms, 1800 ms in all, which is shorter than this 2000 ms
        // interval, so at most one avatar is in motion at a time.
        shakeHandler.postDelayed(shakeRunnable, 2000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing 0 for both specs measures the hint unconstrained, so its measured width is its
        // natural text width, which onLayout uses to centre it.
        hintText.measure(0, 0);

        for (ShakeImageView view : avatars) {
            LayoutUtil.setSize(view, LayoutUtil.dp(40), LayoutUtil.dp(40));
        }

        if (loginButton != null) {
            LayoutUtil.setSize(
                    loginButton,
                    loginButton.getLayoutParams().width,
                    loginButton.getLayoutParams().height);
        }
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int horizontalMargin = LayoutUtil.dp(82);
        // Splits the width left after the two dp(82) margins and four avatar widths into three
        // equal gaps. Example: if the measured width were 400 and dp returned its argument, (400 -
        // 164 - 160) / 3 = 25, so the avatars start at x = 82, 147, 212 and 277. Integer division
        // drops any remainder.
        int horizontalSpacing = (this.getMeasuredWidth() - 2 * horizontalMargin - 4 * avatars[0].getMeasuredWidth()) / 3;

        int verticalMargin = LayoutUtil.dp(97);
        int verticalSpacing = LayoutUtil.dp(16);

        int maxBottom = 0;

        // Two rows of four avatars
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                ShakeImageView icon = avatars[x + y * 4];
                int nx = x * (avatars[0].getMeasuredWidth() + horizontalSpacing) + horizontalMargin;
                // Row 0 sits dp(97) from the top; row 1 sits lower by the avatar height plus
                // dp(16).
                int ny = y * (avatars[0].getMeasuredHeight() + verticalSpacing) + verticalMargin;
                LayoutUtil.setPosition(icon, nx, ny);

                // Bottoms are read after positioning, so the hint lands dp(16) below the lower row
                // whatever the avatar height.
                if (icon.getBottom() > maxBottom) {
                    maxBottom = icon.getBottom();
                }
            }
        }

        LayoutUtil.setPosition(hintText, (this.getMeasuredWidth() - hintText.getMeasuredWidth()) / 2, maxBottom + LayoutUtil.dp(16));
        if (loginButton != null) {
            // The button sits dp(32) below the hint's bottom, which is why the hint is positioned
            // first.
            LayoutUtil.setPosition(loginButton, (this.getMeasuredWidth() - loginButton.getMeasuredWidth()) / 2, hintText.getBottom() + LayoutUtil.dp(32));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // updateButton runs here because the observer is not registered while detached, so login
        // changes made in the meantime would otherwise be missed. The shake loop is not restarted
        // here; it resumes on the next setData.
        attached = true;
        UserManager.getInstance().addUserIdObserver(userIdObserver);
        updateButton();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing attached makes any already-posted shake runnable return without reposting,
        // which ends the loop.
        attached = false;
        UserManager.getInstance().removeUserIdObserver(userIdObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Image view that rocks around its pivot. A flag makes shake ignore calls while the rotation
     * is still running.
     */
    @SuppressLint("AppCompatCustomView")
    public static class ShakeImageView extends ImageView {
        private boolean shaking;
        ObjectAnimator rotateAnimator = new ObjectAnimator();

        public ShakeImageView(Context context) {
            super(context);
            rotateAnimator.setPropertyName("rotation");
            rotateAnimator.setDuration(200);
            // One pass goes 0, 10, 0, -10, 0 degrees linearly over 200 ms; a repeat count of 8
            // gives 9 passes.
            rotateAnimator.setFloatValues(0, 10, 0, -10, 0);
            rotateAnimator.setRepeatCount(8);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setTarget(this);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Also reached on cancel, since ObjectAnimator.cancel fires onAnimationEnd for
                    // a started animation, so detaching resets the flag too.
                    shaking = false;
                }
            });
        }

        public void shake() {
            if (shaking) {
                return;
            }

            shaking = true;
            rotateAnimator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the rotation when the avatar leaves the window; the end listener then clears
            // shaking.
            rotateAnimator.cancel();
            super.onDetachedFromWindow();
        }
    }
}
