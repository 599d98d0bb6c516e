/*
 * Builds one of four account forms as a single ViewGroup whose visible rows depend on the ViewType
 * and, for LOGIN, on the captchaLogin toggle. usesPassword and usesCode decide which rows
 * updateFields shows, onMeasure and onLayout size and place, and submit checks, so these methods
 * stay in step. The code button runs requestCode, which starts a countdown and asks UserManager
 * for an SMS code; the submit button runs submit, which checks the inputs and calls the
 * UserManager request for the form type. Both requests answer through jsonOnUiThread, and
 * onSubmitted then signs the user in or pops the page, depending on the form type.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;

/**
 * The account form that the login, register, forgot-password and bind-phone pages host: a back
 * button and title, a phone field, a password field and/or an SMS code field with its "get code"
 * button, and the submit button. Its height is that of the form, whatever it is offered, so the
 * page can put links under it.
 * <ul>
 * <li>LOGIN: phone and password, or phone and SMS code after "验证码登录".</li>
 * <li>REGISTER: phone, SMS code and password.</li>
 * <li>FORGOT_PWD: phone, SMS code and the new password.</li>
 * <li>BIND: phone and SMS code, sent with the data the page was given.</li>
 * </ul>
 * A login or registration the server accepts signs the user in (the account is then logged in
 * by the user's own action) and closes the account pages.
 */
public class BasicView extends ViewGroup {

    public enum ViewType {
        LOGIN, REGISTER, FORGOT_PWD, BIND
    }

    /**
     * Length of the code-button countdown; while it runs, requestCode returns at once.
     */
    private static final int CODE_WAIT_SECONDS = 60;

    private final ViewType type;
    /**
     * Extra request fields, used only by BIND in bindParams; null when the two-argument
     * constructor is used.
     */
    private final JSONObject data;

    private final IconButton backButton;
    private final TextView titleView;
    private final EditText phoneInput;
    private final EditText passwordInput;
    private final EditText codeInput;
    private final TextView codeButton;
    private final TextView modeSwitch;
    private final TextView submitButton;

    /** LOGIN only: signing in with an SMS code instead of the password. */
    private boolean captchaLogin;
    /**
     * Seconds left before another code may be requested; 0 means a request is allowed. A failed
     * code request sets it back to 0, and the pending countdown tick then sees 0 and stops.
     */
    private int codeWait;
    /**
     * Set just before a submit request is sent and cleared only in its response handler, so taps
     * in between are ignored.
     */
    private boolean submitting;

    /**
     * Left and right inset of every row; each row is the width minus twice this value.
     */
    private final int sideMargin = LayoutUtil.dp(42);
    private final int rowHeight = LayoutUtil.dp(48);

    public BasicView(Context context, ViewType type) {
        this(context, type, null);
    }

    /**
     * Children are created first and updateFields runs last, because it reads every child field to
     * set the first visibility.
     */
    public BasicView(Context context, ViewType type, JSONObject data) {
        super(context);
        this.type = type;
        this.data = data;

        backButton = new IconButton(context);
        backButton.setImageResource(R.drawable.ic_back);
        backButton.setIconSize(24);
        backButton.setColorFilter(0xFF424242);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().goBack();
            }
        });
        addView(backButton);

        titleView = new TextView(context);
        titleView.setTextSize(24);
        titleView.setTextColor(0xFF424242);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText(titleOf(type));
        addView(titleView);

        phoneInput = createInput(context, "请输入手机号", InputType.TYPE_CLASS_PHONE);
        passwordInput = createInput(context, type == ViewType.FORGOT_PWD ? "请输入新密码" : "请输入密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        codeInput = createInput(context, "请输入验证码", InputType.TYPE_CLASS_NUMBER);

        codeButton = new TextView(context);
        codeButton.setText("获取验证码");
        codeButton.setTextSize(14);
        codeButton.setTextColor(0xFFFF7A00);
        codeButton.setGravity(Gravity.CENTER);
        codeButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                requestCode();
            }
        });
        addView(codeButton);

        modeSwitch = new TextView(context);
        modeSwitch.setTextSize(12);
        modeSwitch.setTextColor(0xFF999999);
        modeSwitch.setPadding(0, LayoutUtil.dp(10), 0, LayoutUtil.dp(10));
        modeSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only visibility and the switch text change; whatever was typed in the hidden
                // field stays.
                captchaLogin = !captchaLogin;
                updateFields();
            }
        });
        addView(modeSwitch);

        submitButton = new TextView(context);
        submitButton.setText(submitTextOf(type));
        submitButton.setTextSize(16);
        submitButton.setTextColor(0xFFFFFFFF);
        submitButton.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFF7A00);
        background.setCornerRadius(LayoutUtil.dp(22));
        submitButton.setBackgroundDrawable(background);
        submitButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submit();
            }
        });
        addView(submitButton);

        setBackgroundColor(0xFFFFFFFF);
        updateFields();
    }

    /**
     * Adds the new field to this group as well as returning it, so callers do not call addView for
     * inputs.
     */
    private EditText createInput(Context context, String hint, int inputType) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextSize(16);
        input.setTextColor(0xFF424242);
        input.setHintTextColor(0xFFBDBDBD);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setGravity(Gravity.CENTER_VERTICAL);
        addView(input);
        return input;
    }

    private static String titleOf(ViewType type) {
        switch (type) {
            case REGISTER:
                return "注册";
            case FORGOT_PWD:
                return "重置密码";
            case BIND:
                return "绑定手机号";
            default:
                return "登录";
        }
    }

    /** The button says what the title says; only binding's is shorter. */
    private static String submitTextOf(ViewType type) {
        return type == ViewType.BIND ? "绑定" : titleOf(type);
    }

    /**
     * LOGIN in password mode, REGISTER and FORGOT_PWD use a password; BIND never does. With
     * usesCode, a LOGIN form shows the password row by default and only the code row after the
     * toggle.
     */
    private boolean usesPassword() {
        return type == ViewType.REGISTER || type == ViewType.FORGOT_PWD || (type == ViewType.LOGIN && !captchaLogin);
    }

    private boolean usesCode() {
        return type != ViewType.LOGIN || captchaLogin;
    }

    /**
     * requestLayout is needed because onMeasure's height depends on which rows are visible.
     */
    private void updateFields() {
        passwordInput.setVisibility(usesPassword() ? VISIBLE : GONE);
        codeInput.setVisibility(usesCode() ? VISIBLE : GONE);
        codeButton.setVisibility(usesCode() ? VISIBLE : GONE);
        modeSwitch.setVisibility(type == ViewType.LOGIN ? VISIBLE : GONE);
        modeSwitch.setText(captchaLogin ? "密码登录" : "验证码登录");
        requestLayout();
    }

    /**
     * Trimmed, so spaces around the number do not break the 11-character check.
     */
    public String getPhoneText() {
        return phoneInput.getText().toString().trim();
    }

    public void setPhoneText(String phone) {
        phoneInput.setText(phone);
    }

    // ---- requests

    /** The verification-code purpose the server is asked for, by form. */
    private String codeAction() {
        switch (type) {
            case REGISTER:
                return "register";
            case FORGOT_PWD:
                return "reset";
            case BIND:
                return "bind";
            default:
                return "login";
        }
    }

    /** True for an 11-character phone number; otherwise says so and gives false. */
    static boolean checkPhone(String phone) {
        if (phone.length() != 11) {
            AppController.getInstance().showToast("请输入正确的手机号");
            return false;
        }
        return true;
    }

    private void requestCode() {
        if (codeWait > 0) {
            return;
        }
        String phone = getPhoneText();
        if (!checkPhone(phone)) {
            return;
        }
        // The countdown starts before the request is sent, so taps while it is pending are
        // ignored. On failure, the handler resets codeWait and the button text.
        startCodeWait();
        UserManager.getInstance().requestVerifyCode(phone, codeAction(), jsonOnUiThread(this, new ResultCallback2<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                // Success means err_no is 0; a missing err_no reads as -1 and counts as failure,
                // as does a null body.
                if (json != null && json.optInt("err_no", -1) == 0) {
                    AppController.getInstance().showToast("验证码已发送");
                } else {
                    codeWait = 0;
                    codeButton.setText("获取验证码");
                    AppController.getInstance().showToast(errorOf(json, "验证码发送失败"));
                }
            }
        }));
    }

    /** Counts down until a new code may be asked for. */
    private void startCodeWait() {
        // Each tick lowers codeWait by one and posts itself again a second later, so the button
        // goes from "60s" down, and after 60 ticks shows the retry text and stops.
        codeWait = CODE_WAIT_SECONDS;
        codeButton.setText(codeWait + "s");
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Lets a reset to 0 from a failed request end the chain at its next tick.
                if (codeWait <= 0) {
                    return;
                }
                codeWait--;
                if (codeWait == 0) {
                    codeButton.setText("重新获取");
                } else {
                    codeButton.setText(codeWait + "s");
                    postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Checks run in order (phone, empty password, empty code, then password rule) and stop at the
     * first one that fails. The password is not trimmed, unlike phone and code.
     */
    private void submit() {
        if (submitting) {
            return;
        }
        String phone = getPhoneText();
        String password = passwordInput.getText().toString();
        String code = codeInput.getText().toString().trim();
        if (!checkPhone(phone)) {
            return;
        }
        if (usesPassword() && password.isEmpty()) {
            AppController.getInstance().showToast("请输入密码");
            return;
        }
        if (usesCode() && code.isEmpty()) {
            AppController.getInstance().showToast("请输入验证码");
            return;
        }
        // LOGIN skips the password rule, so only new passwords (register, reset) are held to it.
        if (usesPassword() && type != ViewType.LOGIN && !UserManager.getInstance().validatePassword(password)) {
            return;
        }

        HttpClient.ResponseCallback callback = jsonOnUiThread(this, new ResultCallback2<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                submitting = false;
                onSubmitted(json);
            }
        });
        // Set only after every check has passed, so a failed check never leaves the form locked.
        submitting = true;
        UserManager users = UserManager.getInstance();
        switch (type) {
            case LOGIN:
                if (captchaLogin) {
                    users.loginWithCaptcha(phone, code, callback);
                } else {
                    users.loginWithPassword(phone, password, callback);
                }
                break;
            case REGISTER:
                users.register(phone, password, code, callback);
                break;
            case FORGOT_PWD:
                users.resetPassword(phone, password, code, callback);
                break;
            case BIND:
                // BIND sends one merged JSON object instead of separate arguments.
                users.bindPhoneWithThirdParty(bindParams(phone, code), callback);
                break;
        }
    }

    /**
     * Copies every key of data first and then puts uid, phone and vcode, so these three replace
     * any same-named keys in data. A JSONException is swallowed and the fields put so far are
     * returned.
     */
    private JSONObject bindParams(String phone, String code) {
        JSONObject params = new JSONObject();
        try {
            if (data != null) {
                for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, data.get(key));
                }
            }
            params.put("uid", UserManager.getInstance().getUserId());
            params.put("phone", phone);
            params.put("vcode", code);
        } catch (JSONException ignored) {
        }
        return params;
    }

    /** The server's err_msg, or fallback when it gives none. */
    static String errorOf(JSONObject json, String fallback) {
        // optString with a null fallback lets a missing key be told apart; a null body, a missing
        // key or an empty message all give fallback.
        String message = json == null ? null : json.optString("err_msg", null);
        return message == null || message.isEmpty() ? fallback : message;
    }

    /** A response callback that hands the body as JSON (null on any failure) to handler on view's thread. */
    static HttpClient.ResponseCallback jsonOnUiThread(final View view, final ResultCallback2<JSONObject> handler) {
        return new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                // A transport error gives null without parsing, so handlers only need to test for
                // null.
                final JSONObject json = e == null ? StringUtils.parseJsonObject(body) : null;
                // The handler always runs through view.post, on success and on error alike, so it
                // may touch this view's children.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResult(json);
                    }
                });
            }
        };
    }

    private void onSubmitted(JSONObject json) {
        // Failure text falls back to the submit text plus a failure suffix; for REGISTER that is
        // the register title followed by the failure word.
        boolean ok = json != null && json.optInt("err_no", -1) == 0;
        if (!ok) {
            AppController.getInstance().showToast(errorOf(json, submitTextOf(type) + "失败"));
            return;
        }
        UserManager users = UserManager.getInstance();
        JSONObject result = json.optJSONObject("result");
        switch (type) {
            case LOGIN:
            case REGISTER:
                // Even with err_no 0, a missing result object counts as failure, because
                // applyLoginResult needs it.
                if (result == null) {
                    AppController.getInstance().showToast(submitTextOf(type) + "失败");
                    return;
                }
                // Logged in by the user's own action, and the account pages closed, before the
                // result is applied: the user id observers it notifies see a logged-in user, and
                // the pages they open stay.
                users.setLoginedByAction(true);
                closeAccountPages();
                users.applyLoginResult(result);
                AppController.getInstance().showToast(submitTextOf(type) + "成功");
                break;
            case FORGOT_PWD:
                // Only the reset page is popped, so the user returns to the login form to sign in
                // with the new password.
                AppController.getInstance().showToast("密码已重置，请登录");
                AppController.getInstance().popView(ForgotPasswordView.class);
                break;
            case BIND:
                // User info is applied only when result carries a uid, but the phone is marked
                // bound on any success.
                if (result != null && result.has("uid")) {
                    users.applyUserInfo(result, false);
                }
                users.setPhoneBound(true);
                AppController.getInstance().showToast("绑定成功");
                AppController.getInstance().popView(BindPageView.class);
                break;
        }
    }

    /** After signing in, the login and register pages are closed. */
    private static void closeAccountPages() {
        AppController controller = AppController.getInstance();
        controller.popView(RegisterView.class);
        controller.popView(ForgotPasswordView.class);
        controller.popView(UnlockView.class);
        controller.popView(LoginView.class);
    }

    // ---- measuring and placing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the spec size whatever its mode. Height is the top inset plus a 48dp bar, 16dp,
        // the title, 24dp, one 48dp row per visible field, the mode switch for LOGIN, 24dp and the
        // 44dp submit button. REGISTER, for example, has three rows, 144dp in all.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - sideMargin * 2;
        int barHeight = LayoutUtil.dp(48);

        LayoutUtil.measureExactly(backButton, barHeight, barHeight);
        // Measured unconstrained, so the title takes its natural single size and is not wrapped to
        // the row width.
        titleView.measure(0, 0);
        int height = LayoutUtil.getTopInset() + barHeight + LayoutUtil.dp(16) + titleView.getMeasuredHeight() + LayoutUtil.dp(24);

        LayoutUtil.measureExactly(phoneInput, inner, rowHeight);
        height += rowHeight;
        if (usesCode()) {
            codeButton.measure(0, 0);
            // The code button is at least 88dp wide and the code input gets the rest of the row,
            // so the two together fill it.
            int codeWidth = Math.max(codeButton.getMeasuredWidth(), LayoutUtil.dp(88));
            LayoutUtil.measureExactly(codeButton, codeWidth, rowHeight);
            LayoutUtil.measureExactly(codeInput, inner - codeWidth, rowHeight);
            height += rowHeight;
        }
        if (usesPassword()) {
            LayoutUtil.measureExactly(passwordInput, inner, rowHeight);
            height += rowHeight;
        }
        if (type == ViewType.LOGIN) {
            modeSwitch.measure(0, 0);
            height += modeSwitch.getMeasuredHeight();
        }
        height += LayoutUtil.dp(24);
        LayoutUtil.measureExactly(submitButton, inner, LayoutUtil.dp(44));
        height += submitButton.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Walks the same offsets, in the same order, as onMeasure (code row before password row);
        // a change to one must be made in the other.
        int y = LayoutUtil.getTopInset();
        LayoutUtil.layout(backButton, 0, y);
        y += backButton.getMeasuredHeight() + LayoutUtil.dp(16);
        LayoutUtil.layout(titleView, sideMargin, y);
        y += titleView.getMeasuredHeight() + LayoutUtil.dp(24);

        LayoutUtil.layout(phoneInput, sideMargin, y);
        y += rowHeight;
        if (usesCode()) {
            LayoutUtil.layout(codeInput, sideMargin, y);
            LayoutUtil.layout(codeButton, sideMargin + codeInput.getMeasuredWidth(), y);
            y += rowHeight;
        }
        if (usesPassword()) {
            LayoutUtil.layout(passwordInput, sideMargin, y);
            y += rowHeight;
        }
        if (type == ViewType.LOGIN) {
            // Aligned to the right edge of the rows, under the last field.
            LayoutUtil.layout(modeSwitch, getMeasuredWidth() - sideMargin - modeSwitch.getMeasuredWidth(), y);
            y += modeSwitch.getMeasuredHeight();
        }
        y += LayoutUtil.dp(24);
        LayoutUtil.layout(submitButton, sideMargin, y);
    }
}
