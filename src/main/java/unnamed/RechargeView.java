/*
 * Builds the top-up page by hand as a custom ViewGroup with a title bar, a phone field, a
 * two-by-two grid of amount cells and a pay button. The phone field is prefilled from the user
 * profile when a number is bound. Tapping a cell stores its index and repaints every cell. Tapping
 * pay checks login and the phone number, then posts a JSON order; when the callback runs, it shows
 * a toast and pops the page only if err_no is 0. onMeasure sizes every child and onLayout stacks
 * them from top to bottom.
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
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * The phone-credit top-up page ("话费充值"), opened from the lottery and from the task centre's
 * top-up task: a phone number (the bound one to start with), a choice of amounts and the pay
 * button. Whether a top-up goes through is the server's decision alone: the page sends the
 * order and reports what the server answers; it never counts a top-up as paid by itself.
 */
public class RechargeView extends ViewGroup {

    private static final String RECHARGE_URL = "https://api.tasks.example/points_center/user/phone/recharge";
    /**
     * Amounts shown with 元 as selectable cells; the layout puts them in two columns and reserves
     * exactly two rows, so it fits four entries.
     */
    private static final int[] AMOUNTS = {10, 20, 50, 100};

    private final boolean enterFromTask;
    private final TitleBar2 titleBar;
    private final EditText phoneInput;
    private final TextView[] amountViews = new TextView[AMOUNTS.length];
    private final TextView payButton;

    /**
     * Index into AMOUNTS, not an amount; 0 preselects the first cell (10).
     */
    private int selectedAmount = 0;
    /**
     * True while an order is in flight; it blocks a second send and is cleared only when the
     * request's callback runs.
     */
    private boolean paying;

    public RechargeView(Context context, boolean enterFromTask) {
        super(context);
        this.enterFromTask = enterFromTask;
        setBackgroundColor(LayoutUtil.getPageBackgroundColor());

        titleBar = new TitleBar2(context);
        titleBar.setTitle("话费充值");
        addView(titleBar);

        phoneInput = new EditText(context);
        phoneInput.setHint("请输入手机号");
        phoneInput.setTextSize(18);
        phoneInput.setTextColor(0xFF424242);
        phoneInput.setSingleLine(true);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setBackgroundColor(0xFFFFFFFF);
        int padding = LayoutUtil.getDefaultPadding();
        phoneInput.setPadding(padding, 0, padding, 0);
        UserProfile profile = UserManager.getInstance().getUserInfo();
        // Both checks are needed: without a bound number, or with no profile loaded, the field
        // stays empty and shows its hint.
        if (UserManager.getInstance().hasPhoneNumber() && profile != null) {
            phoneInput.setText(profile.getPhone());
        }
        addView(phoneInput);

        for (int i = 0; i < AMOUNTS.length; i++) {
            // Each listener needs its own final copy of the loop index.
            final int index = i;
            TextView amountView = new TextView(context);
            amountView.setText(AMOUNTS[i] + "元");
            amountView.setTextSize(16);
            amountView.setGravity(Gravity.CENTER);
            amountView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedAmount = index;
                    updateAmounts();
                }
            });
            amountViews[i] = amountView;
            addView(amountView);
        }
        updateAmounts();

        payButton = new CustomButton(context);
        payButton.setText("立即充值");
        payButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pay();
            }
        });
        addView(payButton);
    }

    private void updateAmounts() {
        for (int i = 0; i < amountViews.length; i++) {
            boolean selected = i == selectedAmount;
            // A fresh drawable per cell, so each cell keeps its own colours.
            GradientDrawable background = new GradientDrawable();
            background.setColor(selected ? 0xFFFFF3E8 : 0xFFFFFFFF);
            background.setStroke(LayoutUtil.dp(1), selected ? 0xFFFF7A00 : 0xFFE5E5E5);
            background.setCornerRadius(LayoutUtil.dp(6));
            amountViews[i].setBackgroundDrawable(background);
            amountViews[i].setTextColor(selected ? 0xFFFF7A00 : 0xFF424242);
        }
    }

    /** Sends the order; the server answers whether it was paid. */
    private void pay() {
        if (paying) {
            return;
        }
        if (!UserManager.getInstance().isLogined()) {
            UserManager.getInstance().showLogin();
            return;
        }
        // Trimmed so stray spaces typed around the number don't fail checkPhone or reach the
        // server.
        String phone = phoneInput.getText().toString().trim();
        if (!BasicView.checkPhone(phone)) {
            return;
        }
        JSONObject order = new JSONObject();
        try {
            order.put("uid", UserManager.getInstance().getUserId());
            order.put("phone", phone);
            order.put("amount", AMOUNTS[selectedAmount]);
            // Tells the server which entry point placed the order.
            order.put("source", enterFromTask ? "task" : "lottery");
        } catch (JSONException e) {
            return;
        }
        // Set only after every check has passed, so a rejected tap never leaves the page locked.
        paying = true;
        HttpClient.postJson(RECHARGE_URL, order.toString(), BasicView.jsonOnUiThread(this, new ResultCallback2<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                // Cleared before onPaid so a failed order can be retried.
                paying = false;
                onPaid(json);
            }
        }));
    }

    private void onPaid(JSONObject json) {
        // A null body, a missing err_no (read as -1) or any non-zero code counts as failure; only
        // 0 counts as paid.
        if (json == null || json.optInt("err_no", -1) != 0) {
            AppController.getInstance().showToast(BasicView.errorOf(json, "充值失败"));
            return;
        }
        AppController.getInstance().showToast("充值成功");
        AppController.getInstance().popView(RechargeView.class);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int padding = LayoutUtil.getDefaultPadding();
        LayoutUtil.measure(titleBar, width, 0);
        LayoutUtil.measureExactly(phoneInput, width, LayoutUtil.dp(56));
        // Two cells share the padded width with a 12dp gap between them: a width of 1080, padding
        // of 48 and dp(12) of 36 give (1080 - 96 - 36) / 2 = 474 per cell.
        int cell = (width - padding * 2 - LayoutUtil.dp(12)) / 2;
        for (TextView amountView : amountViews) {
            LayoutUtil.measureExactly(amountView, cell, LayoutUtil.dp(56));
        }
        LayoutUtil.measureExactly(payButton, width - padding * 2, LayoutUtil.dp(44));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = LayoutUtil.getDefaultPadding();
        LayoutUtil.layout(titleBar, 0, 0);
        int y = titleBar.getMeasuredHeight() + LayoutUtil.dp(12);
        LayoutUtil.layout(phoneInput, 0, y);
        y += phoneInput.getMeasuredHeight() + LayoutUtil.dp(16);
        for (int i = 0; i < amountViews.length; i++) {
            TextView amountView = amountViews[i];
            // The column is i % 2 and the row is i / 2: index 3 lands in column 1, row 1, one cell
            // width plus 12dp to the right of the padding.
            int x = padding + (i % 2) * (amountView.getMeasuredWidth() + LayoutUtil.dp(12));
            int rowY = y + (i / 2) * (amountView.getMeasuredHeight() + LayoutUtil.dp(12));
            LayoutUtil.layout(amountView, x, rowY);
        }
        // Skips both rows and their 12dp gaps plus 12dp more, leaving 24dp between the last row
        // and the pay button.
        y += 2 * (amountViews[0].getMeasuredHeight() + LayoutUtil.dp(12)) + LayoutUtil.dp(12);
        LayoutUtil.layout(payButton, padding, y);
    }
}
