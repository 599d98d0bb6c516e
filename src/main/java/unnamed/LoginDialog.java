/*
 * Promotional dialog that invites the user to register or log in. Its content is a centred icon
 * above a reward title and a subtitle. Its single action button first passes a fast-click check,
 * then dismisses the dialog and calls showUnlock. showUnlock records a tracking event, builds an
 * UnlockView and shows it through PageManager 200 ms later. When that view is dismissed, the
 * shared static callback, if one is set, receives onError with a null argument.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.PageManager;
import cn.fenbedex.talkmoment.R;

public class LoginDialog extends DialogBuilder {
    public LoginDialog(@NonNull final Context context) {
        super(context);

        setButtonText("注册/登录");

        RewardPromoView  promoView = new RewardPromoView(context);

        getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When JsonUtil.isFastClick returns true, the handler returns before dismissing,
                // so the tap it flags opens nothing.
                if(JsonUtil.isFastClick()) { return;}

                dismiss();
                LoginDialog.showUnlock(context);
            }
        });

       setContentView(promoView);
    }

    /**
     * Content view that stacks the icon, the title and the subtitle. It takes the width it is
     * given and a height equal to the three child heights plus a 10 dp gap.
     */
    class RewardPromoView extends ViewGroup {
        private ImageView iconView;
        private TextView titleText;
        private TextView subtitleText;

        private  int padding = ViewUtils.dp(12);

        public RewardPromoView(Context context) {
            super(context);

            this.iconView = new ImageView(context);
            this.iconView.setImageResource(R.drawable.login_dialog_icon);
            this.addView(iconView);

            titleText = new TextView(context);
            // The title is HTML so that the reward amount can be coloured orange inside text that
            // is otherwise grey.
            titleText.setText(Html.fromHtml("送你 <font color = '#ff7a00'>68</font> 聊豆"));
            titleText.setTextSize(18);
            titleText.setTextColor(0xFF424242);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
            this.addView(titleText);

            subtitleText = new TextView(context);
            subtitleText.setText("新用户注册领取");
            subtitleText.setTextSize(14);
            subtitleText.setTextColor(0xFFA9A9A9);
            subtitleText.setGravity(Gravity.CENTER);
            subtitleText.setPadding(0, ViewUtils.dp(2), 0, 0);
            this.addView(subtitleText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // A spec of 0 is UNSPECIFIED mode with size 0, so the icon takes its drawable's
            // natural size. The two texts get the exact full width and unbounded height, which
            // lets CENTER gravity centre them across the view.
            iconView.measure(0, 0);
            titleText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            subtitleText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            // Example: a 60 px icon, a 50 px title and a 40 px subtitle, plus dp(10) = 30 px at
            // 3x, give 180 px. The 10 dp is the same gap that onLayout leaves under the icon.
            setMeasuredDimension(width, iconView.getMeasuredHeight() + titleText.getMeasuredHeight() + subtitleText.getMeasuredHeight() + ViewUtils.dp(10));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centres the icon horizontally. A 1080 px wide view with a 200 px icon puts the icon
            // at x = 440.
            int x = (getMeasuredWidth() - iconView.getMeasuredWidth())/2;
            ViewUtils.layout(iconView, x, 0);

            int y = iconView.getMeasuredHeight() + ViewUtils.dp(10) + 0;
            ViewUtils.layout(titleText, 0, y);

            y += titleText.getMeasuredHeight();
            ViewUtils.layout(subtitleText, 0, y);
        }
    }

    /**
     * One static field shared by every showUnlock call. It stays set until something reassigns it,
     * so a dismissal notifies whichever callback was assigned last.
     */
    public static ErrorCallback callback;
    //-------------------------------------------------------------------------------
    public static  void showUnlock(final Context context) {
        // Tracking and creating the UnlockView happen at once. Only the showView call is deferred,
        // by 200 ms, through PageManager.postDelayed.
        EventTracker.getInstance().track( context, "login_unlock_btn");

        final UnlockView unlockView = new UnlockView(context);

        PageManager.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void run() {
                PageManager.getInstance().showView(unlockView, new ActivityRouter.Listener() {
                    @Override
                    public void onAttached() {

                    }

                    @Override
                    public void onDismiss() {
                        // Dismissal is reported as onError(null). The callback learns that the
                        // unlock page closed but receives no exception object.
                        DebugLog.log( "dbg: onremoveView");
                        if(null != callback) {
                            callback.onError(null);
                        }
                    }

                    @Override
                    public void onShow() {

                    }

                    @Override
                    public boolean onBackPressed() {
                        // The back and touch hooks all return false and take no action of their
                        // own.
                        return false;
                    }

                    @Override
                    public boolean onInterceptBack() {
                        return false;
                    }

                    @Override
                    public boolean onTouch(boolean b, MotionEvent motionEvent, View view) {
                        return false;
                    }
                });
            }
        }, 200);
    }
}
