/*
 * Builds the account page from a title bar and a container of two arrow rows, and keeps the phone
 * row's text in step with the user's profile. A tap on the phone row opens the profile only while
 * no phone is bound. The password row opens a new ForgotPasswordView page through PageManager. The
 * phone text is set when the page is built and again each time it is attached to a window.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.PageManager;
import cn.fenbedex.talkmoment.home.ArrowItemView;
import cn.fenbedex.talkmoment.home.TitledDividerView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * The "账号信息" page of the settings: the bound phone number (masked), or "未绑定" with a tap
 * that opens the bind-phone form, and a row to set a new password by SMS code.
 */
public class AccountBindingView extends ViewGroup {

    private final TitleBar2 titleBar;
    private final TitledDividerView itemContainer;
    private final TextView phoneText;

    public AccountBindingView(Context context) {
        super(context);
        setBackgroundColor(LayoutUtil.getPageBackgroundColor());

        titleBar = new TitleBar2(context);
        titleBar.setTitle("账号信息");
        addView(titleBar);

        itemContainer = new TitledDividerView(context);
        addView(itemContainer);

        ArrowItemView phoneItem = new ArrowItemView(context, "手机号");
        phoneText = new TextView(context);
        phoneText.setTextSize(14);
        phoneText.setTextColor(0xFF999999);
        phoneItem.setAddOn(phoneText);
        phoneItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Once a number is bound, this row only displays it and taps do nothing.
                if (!UserManager.getInstance().isPhoneBound()) {
                    UserManager.getInstance().openProfile();
                }
            }
        });
        itemContainer.addView(phoneItem);

        ArrowItemView passwordItem = new ArrowItemView(context, "修改密码");
        passwordItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Each tap builds a new page rather than reusing one.
                ForgotPasswordView page = new ForgotPasswordView(getContext());
                PageManager.getInstance().showView(page, new ActivityRouter.SimpleCallback());
            }
        });
        itemContainer.addView(passwordItem);

        updatePhone();
    }

    /** Shows the bound number as 138****1234, or "未绑定". */
    private void updatePhone() {
        UserProfile profile = UserManager.getInstance().getUserInfo();
        String phone = profile == null ? null : profile.getPhone();
        // Masking needs exactly 11 characters: the first three and last four stay, and the middle
        // four become stars. A missing profile, an unbound account or any other length shows 未绑定,
        // even when some number is stored.
        if (UserManager.getInstance().isPhoneBound() && phone != null && phone.length() == 11) {
            phoneText.setText(phone.substring(0, 3) + "****" + phone.substring(7));
        } else {
            phoneText.setText("未绑定");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Coming back from the bind-phone form shows the new number.
        updatePhone();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both children are measured at the full width, while the page takes the whole size its
        // parent offers.
        LayoutUtil.measure(titleBar, width, 0);
        LayoutUtil.measure(itemContainer, width, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        // The rows start 8dp below the title bar, which leaves a strip of page background between
        // them.
        LayoutUtil.layout(itemContainer, 0, titleBar.getMeasuredHeight() + LayoutUtil.dp(8));
    }
}
