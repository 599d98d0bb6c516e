/*
 * Login page. A BasicView in LOGIN mode is sized to the whole view, and two small text links sit 8
 * dp below its bottom edge. The forgot-password link sits at the left side margin, and the
 * register link is right-aligned to the right side margin. Tapping forgot-password records a
 * tracking event and opens a ForgotPasswordView. Tapping register opens a RegisterView seeded with
 * the phone text in the BasicView. Both pages open through PageManager with a SimpleCallback.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.PageManager;

public class LoginView extends ViewGroup {

    private int padding;
    private int sideMargin; // 底部文字的左右边距
    private BasicView  basicView;
    private TextView forgotPwdText, registerText;

    public LoginView(Context context) {
        super(context);
        this.setBackgroundColor(0xFFFFFFFF);

        padding = ViewUtils.dp(10);
        sideMargin = ViewUtils.dp(42);
        basicView = new BasicView(context, BasicView.ViewType.LOGIN);
        addView(basicView);

        forgotPwdText = new TextView(context);
        forgotPwdText.setText("忘记密码");
        forgotPwdText.setTextSize(12);
        forgotPwdText.setTextColor(0xFF424242);
        forgotPwdText.setPadding(padding, padding, padding, padding);
        forgotPwdText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().track(getContext(), "login_password_forget_btn");

                ForgotPasswordView forgotPwdView =  new ForgotPasswordView(getContext());
                PageManager.getInstance().showView(forgotPwdView,  new  ActivityRouter.SimpleCallback());

            }
        });
        addView(forgotPwdText);

        registerText = new TextView(context);
        registerText.setText("注册用户");
        registerText.setTextSize(12);
        registerText.setTextColor(0xFF424242);
        registerText.setPadding(padding, padding, padding, padding);
        registerText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The phone text is read when the tap happens, so whatever the user has typed by
                // then is carried over to registration.
                RegisterView registerView = new RegisterView(getContext(), basicView.getPhoneText());
                PageManager.getInstance().showView(registerView,  new  ActivityRouter.SimpleCallback());
            }
        });
        addView(registerText);
    }

    public BasicView getBasicView() {
        return basicView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measure(basicView, widthSize, heightSize);

        // Zero specs are UNSPECIFIED, so each link sizes to its text plus the 10 dp padding on
        // every side.
        forgotPwdText.measure(0, 0);
        registerText.measure(0, 0);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layout(basicView,0, 0);

        // getBottom() is valid only after basicView has been laid out, so the layout call above
        // must run first.
        int top = basicView.getBottom() + ViewUtils.dp(8);
        ViewUtils.layout(forgotPwdText, sideMargin, top);

        // Right-aligns the register link. On a 1080 px wide view at 3x, the side margin is 126 px;
        // with a 150 px link, left = 1080 - 126 - 150 = 804.
        int left = getMeasuredWidth() - sideMargin - registerText.getMeasuredWidth();
        ViewUtils.layout(registerText, left , top );
    }
}
