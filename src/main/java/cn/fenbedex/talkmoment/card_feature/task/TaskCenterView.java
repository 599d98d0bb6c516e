/*
 * Builds a task-center screen: a scroll view holds one tall content view, and a title bar drawn
 * over it gains an opaque background as the user scrolls down. The content shows the user's bean
 * total, a seven-day sign-in calendar, newcomer tasks rebuilt from a server status fetch, and a
 * fixed list of daily tasks. Attaching the content to a window runs the daily sign-in, registers
 * for bean-count changes and fetches task status; detaching unregisters the bean listener. A
 * newcomer task either opens the screen where it is done and refreshes status when that screen
 * finishes, or posts a reward claim. The outer bean count is shared with the inner content view,
 * which keeps it current and passes it to the lottery screen.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.BiCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import cn.fenbedex.talkmoment.home.user.ProfileEditView;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionTextView;
import unnamed.ActivityRouter;
import unnamed.DialogBuilder;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.LotteryView;
import unnamed.OnSafeClickListener;
import unnamed.RechargeView;
import unnamed.StringUtils;
import unnamed.UserManager;

public class TaskCenterView extends FrameLayout {
    private TaskContentView contentView;
    private ScrollView scrollView;
    private TitleBar2 titleBar;
    /**
     * Bean total for this screen. The constructor sets it, TaskContentView's beanListener
     * overwrites it with each new total, and the draw-prize task reads it when opening the lottery
     * screen.
     */
    private int beanCount;

    public TaskCenterView(@NonNull Context context, int bean) {
        super(context);
        // Stored before the content view is built, because TaskContentView's constructor reads
        // this field to fill in the bean total text.
        beanCount = bean;
        setBackgroundColor(0xFFEFF1F4);

        contentView = new TaskContentView(getContext());

        // The override reads titleBar, which is only assigned further down; this works because
        // scroll callbacks arrive only after the constructor has finished.
        scrollView = new ScrollView(getContext()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Maps the scroll offset onto the bar's background alpha over the first 400
                // pixels. For example, t = 200 gives 0.5, and t = 600 gives 1.5, which is clamped
                // to 1. The bar is fully opaque from 400 pixels of scroll onward and fully
                // transparent at the top.
                float alpha = t * 1.0f / 400;
                titleBar.setBgAlpha(Math.max(0, Math.min(alpha, 1)));
            }
        };
        scrollView.addView(contentView);
        this.addView(scrollView);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("任务中心");
        // Starts transparent so it matches the scroll offset of 0 that the view opens with.
        titleBar.setBgAlpha(0);
        titleBar.setAllBackViewColor(0xFFFF7A00);
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setWhiteBackArrow(true);
        // Added after the scroll view so it is drawn on top of the scrolling content. onLayout
        // places both children at the same origin.
        this.addView(titleBar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED with size 0, so the title bar takes the height it asks
        // for. The scroll view still gets the full height and scrolls underneath the bar rather
        // than below it.
        titleBar.measure(widthMeasureSpec, 0);
        scrollView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children share the top-left corner. The overlap is what lets content scroll behind
        // the translucent title bar.
        LayoutUtil.layoutView(scrollView, 0, 0);
        LayoutUtil.layoutView(titleBar, 0, 0);
    }

    /**
     * Exposes the content view so callers can reach its task lists or call refresh on it.
     */
    public TaskContentView getContentView() {
        return contentView;
    }

    /**
     * Dialog content shown after a sign-in. It has two lines: a styled line with the signed-in day
     * count and the bean reward, and a fixed subtitle below it. Each line is centered horizontally
     * in the banner.
     */
    static class SignInBannerView extends FrameLayout {
        private TextView titleText = new TextView(getContext());
        private TextView subtitleText;

        public SignInBannerView(@NonNull Context context, int day, int bean) {
            super(context);
            String daysString = String.valueOf(day);
            String beanCountString = " +" + bean;

            // Each piece is appended and then styled over the range it just took, with the range
            // computed from running sums of the lengths. For day 3 and bean 5 the ranges are "已签到"
            // 0–3, "3" 3–4, "天," 4–6, "豆" 6–7 and " +5" 7–10.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("已签到").setSpan(new ForegroundColorSpan(0xFF424242), 0, "已签到".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(daysString).setSpan(new ForegroundColorSpan(0xFFFF7803), "已签到".length(), "已签到".length() + daysString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append("天,").setSpan(new ForegroundColorSpan(0xFF424242), "已签到".length() + daysString.length(), "已签到".length() + daysString.length() + "天,".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // An ImageSpan needs a drawable with bounds, so the bounds are set here to the
            // drawable's intrinsic size.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_bean_small);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The ImageSpan draws the bean icon in place of the single placeholder character and
            // aligns it to the text baseline. The character itself is not shown.
            builder.append("豆").setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), "已签到".length() + daysString.length() + "天,".length(), "已签到".length() + daysString.length() + "天,".length() + "豆".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(beanCountString).setSpan(new ForegroundColorSpan(0xFFFF6F00), "已签到".length() + daysString.length() + "天,".length() + "豆".length(), "已签到".length() + daysString.length() + "天,".length() + "豆".length() + beanCountString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Applied last and over the whole length, so every piece is drawn at 17 dp whatever
            // the TextView's default text size is.
            builder.setSpan(new AbsoluteSizeSpan(LayoutUtil.dip2px(17)), 0, "已签到".length() + daysString.length() + "天,".length() + "豆".length() + beanCountString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            titleText.setText(builder);
            this.addView(titleText);

            subtitleText = new TextView(getContext());
            subtitleText.setTextSize(12);
            subtitleText.setTextColor(0xFF424242);
            subtitleText.setText("攒够100个聊豆，就可以抽奖啦");
            this.addView(subtitleText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both lines are measured unspecified. The banner is as wide as the wider line and as
            // tall as both lines plus the 4 dp gap that onLayout reproduces.
            titleText.measure(0, 0);
            subtitleText.measure(0, 0);
            setMeasuredDimension(Math.max(titleText.getMeasuredWidth(), subtitleText.getMeasuredWidth()), titleText.getMeasuredHeight() + subtitleText.getMeasuredHeight() + LayoutUtil.dip2px(4));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centered by offset (banner width − line width) / 2. The subtitle starts 4 dp below
            // the title's bottom.
            LayoutUtil.layoutView(titleText, (getMeasuredWidth() - titleText.getMeasuredWidth()) / 2, 0);
            LayoutUtil.layoutView(subtitleText, (getMeasuredWidth() - subtitleText.getMeasuredWidth()) / 2, titleText.getBottom() + LayoutUtil.dip2px(4));
        }
    }

    /**
     * White card with a centered header above a row of day items. setDays replaces the items and
     * can pop up a banner dialog for the latest signed day.
     */
    public static class SignInCalendarView extends FrameLayout {
        private TextView headerText;
        /**
         * Day item views currently attached, in day order. setDays empties and refills it, and
         * onMeasure and onLayout iterate over it.
         */
        private List<SignInDayItemView> dayItems = new ArrayList<>();

        /**
         * topMargin is the space above the header. sidePadding and rightPadding are the insets of
         * the first and last day items. headerHeight is counted only in the measured height.
         */
        private final int topMargin = LayoutUtil.dip2px(8);
        private final int sidePadding = LayoutUtil.dip2px(8);
        private final int rightPadding = LayoutUtil.dip2px(8);
        private final int headerHeight = LayoutUtil.dip2px(16);

        public SignInCalendarView(@NonNull Context context) {
            super(context);
            setBackgroundResource(R.drawable.bg_task_center_white_bg);
            headerText = new TextView(getContext());
            headerText.setTextColor(0xFF808080);
            headerText.setTextSize(14);
            headerText.setText("- 签到领聊豆 -");
            this.addView(headerText);
        }

        /**
         * Reads days.get(0) through days.get(6), so the list needs at least seven entries. Each
         * SigninDay gets its 1-based index written back into it. The old item views are removed
         * from the layout before the list is cleared, so none stay attached.
         */
        private void setDays(List<SigninDay> days, boolean animated) {
            for (SignInDayItemView dayItemView : dayItems) {
                removeView(dayItemView);
            }
            dayItems.clear();

            // Becomes the highest index whose day is signed. When no day is signed it stays 0, so
            // day one is the item that gets marked and the one whose day and bean values feed the
            // banner.
            int lastSignedDay = 0;
            for (int i = 0; i < 7; ++i) {
                SigninDay day = days.get(i);
                day.setIndex(i + 1);
                if (day.isSigned()) {
                    lastSignedDay = i;
                }
            }

            for (int i = 0; i < 7; ++i) {
                SigninDay signInDay = days.get(i);
                SignInDayItemView dayItemView = new SignInDayItemView(getContext());
                dayItemView.bind(signInDay);
                dayItems.add(dayItemView);
                this.addView(dayItemView);

                // The checked state sets the grey signed colors. markSigned then replaces only the
                // latest signed day's lower text, so earlier signed days keep their day-count text
                // in grey.
                dayItemView.setChecked(signInDay.isSigned());

                if (i == lastSignedDay) {
                    dayItemView.markSigned();
                }
            }

            // The only caller passes animated = true when the daily sign-in reports a value above
            // 0. The dialog then shows the banner for the latest signed day, and its confirm
            // button dismisses the dialog through AppController.
            if (animated) {
                final DialogBuilder dialog = new DialogBuilder(getContext());
                dialog.setActionText("确认");
                dialog.getActionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppController.getInstance().dismissDialog();
                    }
                });
                dialog.setContentView(new SignInBannerView(getContext(), days.get(lastSignedDay).getDay(), days.get(lastSignedDay).getBean()));
                // Pushes the banner 30 dp down from the top of the dialog's content area.
                dialog.setContenViewPaddingTop(LayoutUtil.dip2px(30));
                AppController.getInstance().showDialog(dialog, null);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The header and every day item are measured unspecified; each item sizes itself in
            // its own onMeasure.
            headerText.measure(0, 0);
            if (dayItems.size() > 0) {
                for (SignInDayItemView item : dayItems) {
                    item.measure(0, 0);
                }
            }

            // Uses the first item's height for the whole row, since every item measures the same
            // way. Example: a 20 dp header and 58 dp items give 8 + 16 + 20 + 58 + 5 = 107 dp.
            // Layout uses 8 + 20 + 12 + 58 = 98 dp of that, which leaves 9 dp below the items.
            // With no items the item term is 0.
            int height = topMargin + headerHeight + headerText.getMeasuredHeight() + (dayItems.size() > 0 ? dayItems.get(0).getMeasuredHeight() : 0) + LayoutUtil.dip2px(5);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The header is centered horizontally and sits topMargin below the card's top edge.
            LayoutUtil.layoutView(headerText, (getMeasuredWidth() - headerText.getMeasuredWidth()) / 2, topMargin);

            int x = sidePadding;
            int y = headerText.getBottom() + LayoutUtil.dip2px(12);
            if (dayItems.size() > 0) {
                // Spreads the free width across the gaps so the first item starts at sidePadding
                // and the last ends rightPadding from the right edge. Example: width 700 px, 16 px
                // insets and seven 80 px items give (700 − 32 − 560) / 6 = 18 px. setDays always
                // creates seven items, so the divisor is 6.
                int space = (int) ((this.getMeasuredWidth() - sidePadding - rightPadding - dayItems.get(0).getMeasuredWidth() * dayItems.size()) * 1.0f / (dayItems.size() - 1));
                for (SignInDayItemView dayItem : dayItems) {
                    LayoutUtil.layoutView(dayItem, x, y);
                    x += dayItem.getMeasuredWidth() + space;
                }
            }
        }

        /**
         * One calendar day: a 40 dp square label showing the bean reward above a line of text. It
         * implements Checkable, and the checked state marks the day as signed by switching the
         * label background and both text colors to the signed look.
         */
        static class SignInDayItemView extends FrameLayout implements Checkable {
            private boolean checked;
            TextView dayLabel, rewardDaysText;

            public SignInDayItemView(Context context) {
                super(context);
                dayLabel = new TextView(getContext());
                dayLabel.setBackgroundResource(R.drawable.unsign_sign_in_bg);
                dayLabel.setTextColor(Color.WHITE);
                dayLabel.setTextSize(14);
                dayLabel.setGravity(Gravity.CENTER);
                this.addView(dayLabel);

                rewardDaysText = new TextView(getContext());
                rewardDaysText.setTextColor(0xFFFF7A00);
                rewardDaysText.setTextSize(12);
                this.addView(rewardDaysText);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The label is measured as a 40 dp square so that every day item has the same
                // size.
                LayoutUtil.measureSquare(dayLabel, LayoutUtil.dip2px(40));
                rewardDaysText.measure(0, 0);

                // Height is label + text + a 1 dp gap, the same gap onLayout uses. Width is the
                // wider of the two, so both can be centered in it.
                int height = dayLabel.getMeasuredHeight() + rewardDaysText.getMeasuredHeight() + LayoutUtil.dip2px(1);
                setMeasuredDimension(Math.max(dayLabel.getMeasuredWidth(), rewardDaysText.getMeasuredWidth()), height);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                LayoutUtil.layoutView(dayLabel, (getMeasuredWidth() - dayLabel.getMeasuredWidth()) / 2, 0);
                LayoutUtil.layoutView(rewardDaysText, (getMeasuredWidth() - rewardDaysText.getMeasuredWidth()) / 2, dayLabel.getBottom() + LayoutUtil.dip2px(1));
            }

            /**
             * Label shows "+bean" and the lower line shows the day count with "天". markSigned can
             * overwrite the lower line afterwards.
             */
            public void bind(SigninDay day) {
                dayLabel.setText("+" + day.getBean());
                rewardDaysText.setText(day.getDay() + "天");
            }

            /**
             * Replaces the day-count text with "已签". Called only for the latest signed day.
             */
            public void markSigned() {
                rewardDaysText.setText("已签");
            }

            /**
             * Sets every visual property in both branches, so calling it repeatedly or with false
             * restores the unsigned look that the constructor set.
             */
            @Override
            public void setChecked(boolean checked) {
                this.checked = checked;
                dayLabel.setBackgroundResource(checked ? R.drawable.signed_in_bg : R.drawable.unsign_sign_in_bg);
                rewardDaysText.setTextColor(checked ? 0xFFCCCCCC : 0xFFFF7A00);
                dayLabel.setTextColor(checked ? 0xFFCCCCCC : Color.WHITE);
            }

            @Override
            public boolean isChecked() {
                return checked;
            }

            @Override
            public void toggle() {
                // Flips the flag and then calls setChecked so that the visuals follow the new
                // state.
                checked = !checked;
                setChecked(checked);
            }
        }
    }

    /**
     * Inner, non-static class, so it can read and write the outer beanCount. Holds the header
     * area, the sign-in calendar, the newcomer rows and the daily rows. It computes its own height
     * from where its children end up, so the ScrollView can scroll through all of it.
     */
    public class TaskContentView extends FrameLayout {
        private View backgroundView;
        private TextView beanCountText, myChatLabel;
        private ImageView icon;
        private SignInCalendarView signInCalendar;
        private TextView freshManHeader, commonHeader;
        /**
         * freshManTasks is rebuilt from taskStatus by rebuildFreshManTasks. commonTasks is filled
         * once in the constructor and never rebuilt.
         */
        private List<TaskItemView> freshManTasks = new ArrayList<>();
        private List<TaskItemView> commonTasks = new ArrayList<>();

        /**
         * Written by the status HTTP callback inside synchronized(taskStatus) and read by
         * rebuildFreshManTasks on the UI thread. Every field starts as finished, so no newcomer
         * task appears until a status response has been stored.
         */
        private TaskStatus taskStatus = new TaskStatus();

        /**
         * Only the total is used; the change amount is ignored. The work is posted to the UI
         * thread so the view updates happen there whatever thread calls back. requestLayout is
         * needed because the number's width can change, and onLayout centers the text by that
         * width.
         */
        private BiCallback<Integer, Integer> beanListener = new BiCallback<Integer, Integer>() {
            @Override
            public void onCallback(Integer updatedBean, final Integer totalBean) {
                AppController.getInstance().runOnUiThread(new DelayedTask() {
                    @Override
                    public void execute() {
                        beanCount = totalBean;
                        beanCountText.setText(String.valueOf(totalBean));
                        beanCountText.requestLayout();
                    }
                });
            }
        };

        /**
         * One task row: a title with an optional bean icon and reward after it, a description
         * below, an action button on the right that is vertically centered, and a 1 dp divider
         * along the bottom unless it is hidden.
         */
        public class TaskItemView extends FrameLayout {
            private TextView titleView, descView, rewardView;
            private ActionTextView actionButton;
            private ImageView iconView;
            private View divider;

            private final int topPadding = LayoutUtil.dip2px(13);
            private final int sidePadding = LayoutUtil.dip2px(16);
            private final int rightPadding = LayoutUtil.dip2px(16);
            private final int bottomPadding = LayoutUtil.dip2px(14);
            /**
             * Records the constructor flag. onMeasure and onLayout check the icon and reward
             * visibility, not this field.
             */
            private boolean hasReward = true;

            public TaskItemView(@NonNull Context context, boolean reward) {
                super(context);
                setBackgroundColor(0xffffffff);
                hasReward = reward;

                titleView = new TextView(getContext());
                titleView.setTextSize(16);
                titleView.setTextColor(0xFF424242);
                titleView.setSingleLine();
                this.addView(titleView);

                descView = new TextView(getContext());
                descView.setTextSize(13);
                descView.setTextColor(0xFF808080);
                this.addView(descView);

                rewardView = new TextView(getContext());
                rewardView.setTextSize(14);
                rewardView.setTextColor(0xFFFF7A00);
                rewardView.setSingleLine();
                this.addView(rewardView);

                actionButton = new ActionTextView(getContext());
                actionButton.setTextSize(12);
                actionButton.setTextColor(0xFFFF7A00);
                actionButton.setSingleLine();
                this.addView(actionButton);

                iconView = new ImageView(getContext());
                iconView.setImageResource(R.drawable.bean_count_icon);
                iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                this.addView(iconView);

                divider = new View(getContext());
                divider.setBackgroundColor(0xFFEFF1F4);
                this.addView(divider);

                // Without a reward, both the icon and the reward text are GONE. onMeasure and
                // onLayout skip GONE views, so they take no space.
                if (!reward) {
                    iconView.setVisibility(GONE);
                    rewardView.setVisibility(GONE);
                }
            }

            /**
             * Used on the last row of each list. The next measure also drops the divider's 1 dp
             * from the row height.
             */
            public void hideDivider() {
                divider.setVisibility(GONE);
            }

            /**
             * Shows the reward as "+N", so 18 shows "+18".
             */
            public void setTextsWithReward(String title, String desc, int reward) {
                setTexts(title, desc);
                rewardView.setText("+" + String.valueOf(reward));
            }

            public void setTexts(String title, String desc) {
                // The two daily-task titles used in buildCommonTasks get a stronger orange. Every
                // other title gets the default grey, so a reused row resets its color. title and
                // desc must be non-null because they are compared and trimmed.
                if (title.equals("加入圈子") || title.equals("点赞")) {
                    titleView.setTextColor(0xFFFF6627);
                } else {
                    titleView.setTextColor(0xFF424242);
                }
                titleView.setText(title.trim());
                descView.setText(desc.trim());
            }

            /**
             * The same listener goes on both the button and the whole row, so a tap anywhere on
             * the row runs the action. Calling this again replaces both listeners.
             */
            public void setActionButton(int background, int color, String text, View.OnClickListener listener) {
                actionButton.setText(text);
                actionButton.setTextColor(color);
                actionButton.setBackgroundResource(background);
                actionButton.setOnClickListener(listener);
                this.setOnClickListener(listener);
            }

            /**
             * Primary look: orange background with blue text. The caller's listener is wrapped in
             * an OnSafeClickListener whose onSafeClick forwards the view to it.
             */
            public void setPrimaryAction(String text, final View.OnClickListener listener) {
                this.setActionButton(R.drawable.btn_orange_bg, 0xFF117BFD, text, new OnSafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        listener.onClick(v);
                    }
                });
            }

            /**
             * Secondary look: white background with orange text. The caller's listener is
             * installed as given, without a wrapper.
             */
            public void setSecondaryAction(String text, final View.OnClickListener listener) {
                this.setActionButton(R.drawable.btn_wite_bg, 0xFFFF7A00, text, listener);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);

                titleView.measure(0, 0);
                // The description is given exactly the row width minus 120 dp, which keeps it
                // clear of the button on the right. Its height is unspecified, so it grows with
                // the number of wrapped lines.
                descView.measure(MeasureSpec.makeMeasureSpec(width - LayoutUtil.dip2px(120), MeasureSpec.EXACTLY), 0);
                if (rewardView.getVisibility() == VISIBLE) {
                    rewardView.measure(0, 0);
                }

                if (iconView.getVisibility() == VISIBLE) {
                    LayoutUtil.measureSquare(iconView, LayoutUtil.dip2px(16));
                }
                // The action button always has a fixed size of 66 × 26 dp.
                LayoutUtil.measureExactly(actionButton, LayoutUtil.dip2px(66), LayoutUtil.dip2px(26));

                int height = titleView.getMeasuredHeight() + descView.getMeasuredHeight() + LayoutUtil.dip2px(3) + LayoutUtil.dip2px(14) * 2;
                if (divider.getVisibility() == VISIBLE) {
                    height += LayoutUtil.dip2px(1);
                    // The divider is as wide as the row minus 16 dp. onLayout places it at x = 16
                    // dp, so it runs to the right edge.
                    LayoutUtil.measureExactly(divider, width - LayoutUtil.dip2px(16), LayoutUtil.dip2px(1));
                }

                setMeasuredDimension(width, height);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // The divider takes the bottom 1 dp. The remaining height is what the
                // description's bottom padding is measured from.
                int height = getMeasuredHeight();
                if (divider.getVisibility() == VISIBLE) {
                    height -= LayoutUtil.dip2px(1);
                    LayoutUtil.layoutView(divider, LayoutUtil.dip2px(16), height);
                }

                LayoutUtil.layoutView(titleView, sidePadding, topPadding);
                LayoutUtil.layoutView(descView, sidePadding, height - bottomPadding - descView.getMeasuredHeight());
                if (iconView.getVisibility() == VISIBLE) {
                    // The icon sits 14 dp right of the title and is vertically centered on the
                    // title line.
                    LayoutUtil.layoutView(iconView, titleView.getRight() + LayoutUtil.dip2px(14), titleView.getTop() + (titleView.getMeasuredHeight() - iconView.getMeasuredHeight()) / 2);
                }
                if (rewardView.getVisibility() == VISIBLE) {
                    // The reward text follows the icon's right edge, so it relies on the icon
                    // being laid out first. The constructor always shows or hides the two
                    // together.
                    LayoutUtil.layoutView(rewardView, iconView.getRight() + LayoutUtil.dip2px(2), titleView.getTop() + (titleView.getMeasuredHeight() - rewardView.getMeasuredHeight()) / 2);
                }
                // The button is centered on the full measured height, divider included.
                LayoutUtil.layoutView(actionButton, getMeasuredWidth() - rightPadding - actionButton.getMeasuredWidth(), (getMeasuredHeight() - actionButton.getMeasuredHeight()) / 2);
            }
        }

        /**
         * The bean text starts from the outer beanCount. The daily rows are built here once; the
         * newcomer rows appear only after a status response triggers a rebuild.
         */
        public TaskContentView(@NonNull Context context) {
            super(context);

            backgroundView = new View(getContext());
            backgroundView.setBackgroundResource(R.drawable.task_center_top_bg);
            this.addView(backgroundView);

            beanCountText = new TextView(getContext());
            beanCountText.setTextSize(28);
            beanCountText.setTextColor(Color.WHITE);
            beanCountText.setSingleLine();
            // Caps the bean total text at 12 ems wide.
            beanCountText.setMaxEms(12);
            beanCountText.setText(String.valueOf(beanCount));
            this.addView(beanCountText);

            myChatLabel = new TextView(getContext());
            myChatLabel.setTextSize(14);
            myChatLabel.setTextColor(Color.WHITE);
            myChatLabel.setText("我的聊豆");
            this.addView(myChatLabel);

            icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(R.drawable.bean_count_icon);
            this.addView(icon);

            signInCalendar = new SignInCalendarView(getContext());
            this.addView(signInCalendar);

            // The two section headers are full-width white bands. onLayout places each one only
            // when its list has rows.
            freshManHeader = new TextView(getContext());
            freshManHeader.setTextSize(14);
            freshManHeader.setTextColor(0xFF808080);
            freshManHeader.setText("- 新手任务 -");
            freshManHeader.setGravity(Gravity.CENTER);
            freshManHeader.setBackgroundColor(0xFFFFFFFF);
            this.addView(freshManHeader);

            commonHeader = new TextView(getContext());
            commonHeader.setTextSize(14);
            commonHeader.setTextColor(0xFF808080);
            commonHeader.setText("- 日常任务 -");
            commonHeader.setGravity(Gravity.CENTER);
            commonHeader.setBackgroundColor(0xFFFFFFFF);
            this.addView(commonHeader);

            this.buildCommonTasks();
        }

        /**
         * Every attach repeats three steps: the daily sign-in, listener registration and a status
         * fetch. A sign-in result above 0 makes the calendar pop up the sign-in banner; otherwise
         * the calendar is only redrawn.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            DailySigninManager.getInstance().doDailySignin(new ResultCallback2<Integer>() {
                @Override
                public void onResult(Integer lastSignedDay) {
                    bindSignIn(lastSignedDay > 0);
                }
            });

            // Paired with the removal in onDetachedFromWindow, so the listener is registered only
            // while the view is attached.
            AppController.getInstance().addBeanListener(beanListener);

            this.refresh();
        }

        @Override
        protected void onDetachedFromWindow() {
            AppController.getInstance().removeBeanListener(beanListener);

            super.onDetachedFromWindow();
        }

        /**
         * Only re-fetches task status; the newcomer list is rebuilt when the response arrives.
         * Called on attach, after a task screen finishes, and after a reward claim.
         */
        public void refresh() {
            fetchTaskStatus();
        }

        private void fetchTaskStatus() {
            // The request carries the current user id as a query parameter. The body is read as an
            // object whose "result" holds a "list" of entries, each with a "name" and a "status".
            HttpClient.get("https://api.tasks.example/group/task/newcommer/status/get?uid=" + UserManager.getInstance().getUserId(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception ex, String response) {
                    // On a network error, an empty body, or a missing "result" or "list", the
                    // method returns and the current statuses and rows stay as they are.
                    if (ex != null || StringUtils.isEmpty(response)) {
                        return;
                    }
                    try {
                        JSONObject result = new JSONObject(response).optJSONObject("result");
                        if (result == null) {
                            return;
                        }
                        JSONArray taskStatusArray = result.optJSONArray("list");
                        if (taskStatusArray == null) {
                            return;
                        }
                        for (int i = 0; i < taskStatusArray.length(); ++i) {
                            JSONObject status = taskStatusArray.optJSONObject(i);
                            String name = status.optString("name");
                            // An entry without a status counts as finished, which hides its row.
                            int stat = status.optInt("status", TaskStatus.STATUS_TASK_FINISHED);
                            // Names that match none of the branches change no field.
                            synchronized (taskStatus) {
                                if ("avatar_task".equals(name)) {
                                    taskStatus.avatarStatus = stat;
                                } else if ("nickname_task".equals(name)) {
                                    taskStatus.nicknameStatus = stat;
                                } else if ("gender_task".equals(name)) {
                                    taskStatus.genderStatus = stat;
                                } else if ("draw_prize_task".equals(name)) {
                                    taskStatus.drawPrizeStatus = stat;
                                } else if ("top_up_task".equals(name)) {
                                    taskStatus.topUpStatus = stat;
                                } else if ("be_experiencer_task".equals(name)) {
                                    taskStatus.beExperiencerStatus = stat;
                                } else if ("user_background_task".equals(name)) {
                                    taskStatus.userBackgroundStatus = stat;
                                } else if ("group_background_task".equals(name)) {
                                    taskStatus.groupBackgroundStatus = stat;
                                } else if ("group_avatar_task".equals(name)) {
                                    taskStatus.groupAvatarStatus = stat;
                                } else if ("taste_task".equals(name)) {
                                    taskStatus.tasteStatus = stat;
                                }

                                // Queued inside the loop, so the rebuild runs once per list entry.
                                // Each run reads the statuses stored by the time it runs, and the
                                // last run comes after every entry has been stored.
                                AppController.getInstance().runOnUiThread(new DelayedTask() {
                                    @Override
                                    public void execute() {
                                        rebuildFreshManTasks();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Fetches the week's days from DailySigninManager. The untyped result is cast to
         * ArrayList<SigninDay> and passed on to the calendar together with the animated flag.
         */
        private void bindSignIn(final boolean animated) {
            DailySigninManager.getInstance().fetchSigninDays(new ResultCallback2() {
                @Override
                public void onResult(Object days) {
                    ArrayList<SigninDay> signinDays = (ArrayList<SigninDay>) days;
                    signInCalendar.setDays(signinDays, animated);
                }
            });
        }

        /**
         * Removes the old rows and then rebuilds from taskStatus in a fixed order: avatar,
         * nickname, gender, taste, user background, group avatar, group background, draw prize,
         * top up, experiencer. New rows are added to the view only at the end.
         */
        private void rebuildFreshManTasks() {
            if (freshManTasks.size() > 0) {
                for (TaskItemView itemView : freshManTasks) {
                    this.removeView(itemView);
                }
                freshManTasks.clear();
            }

            // Each task uses the same three-way choice. The finished value (2) omits the row. The
            // unfinished value (0) shows a primary button that opens the place to do the task. Any
            // other value shows the "领聊豆" button, which claims the reward. For example,
            // avatarStatus 1 gives a claim button.
            if (taskStatus.avatarStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView avatarTask = new TaskItemView(getContext(), true);
                avatarTask.setTextsWithReward("设置头像", "快去设置一个令人难忘的头像吧", 18);
                freshManTasks.add(avatarTask);
                if (taskStatus.avatarStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    // The four profile tasks all open ProfileEditView marked as entered from a
                    // task. When it finishes, refresh re-fetches status, so a completed row can
                    // change to its claim button.
                    avatarTask.setPrimaryAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileEditView editView = new ProfileEditView(getContext());
                            editView.setEnterFromTask(true);
                            AppController.getInstance().pushViewWithCallback(editView, new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    avatarTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The claim sends the same name the status list uses for this task, so
                            // the server can match the two.
                            rewardPoster.onResult("avatar_task");
                        }
                    });
                }
            }

            if (taskStatus.nicknameStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView nicknameTask = new TaskItemView(getContext(), true);
                nicknameTask.setTextsWithReward("设置昵称", "人在江湖飘，名号很重要", 18);
                freshManTasks.add(nicknameTask);
                if (taskStatus.nicknameStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    nicknameTask.setPrimaryAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileEditView editView = new ProfileEditView(getContext());
                            editView.setEnterFromTask(true);
                            AppController.getInstance().pushViewWithCallback(editView, new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    nicknameTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("nickname_task");
                        }
                    });
                }
            }

            if (taskStatus.genderStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView genderTask = new TaskItemView(getContext(), true);
                genderTask.setTextsWithReward("设置性别", "让小哥哥或者小姐姐更好的找到你", 18);
                freshManTasks.add(genderTask);
                if (taskStatus.genderStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    genderTask.setPrimaryAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileEditView editView = new ProfileEditView(getContext());
                            editView.setEnterFromTask(true);
                            AppController.getInstance().pushViewWithCallback(editView, new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    genderTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("gender_task");
                        }
                    });
                }
            }

            if (taskStatus.tasteStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView tasteTask = new TaskItemView(getContext(), true);
                tasteTask.setTextsWithReward("设置兴趣", "让我们更懂你的喜爱，推荐更多你喜欢的帖子", 18);
                freshManTasks.add(tasteTask);
                if (taskStatus.tasteStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    tasteTask.setPrimaryAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileEditView editView = new ProfileEditView(getContext());
                            editView.setEnterFromTask(true);
                            AppController.getInstance().pushViewWithCallback(editView, new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    tasteTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("taste_task");
                        }
                    });
                }
            }

            if (taskStatus.userBackgroundStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView backgroundTask = new TaskItemView(getContext(), true);
                backgroundTask.setTextsWithReward("设置个人主页背景", "设置个人主页的背景图片，让大家知道你是个有趣的人", 10);
                freshManTasks.add(backgroundTask);
                if (taskStatus.userBackgroundStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    backgroundTask.setPrimaryAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The user-background task opens the current user's own profile card,
                            // and refreshes when that card finishes.
                            FriendApi.showProfileCard(getContext(), UserManager.getInstance().getUserId(), new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    backgroundTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("user_background_task");
                        }
                    });
                }
            }

            if (taskStatus.groupAvatarStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView avatarTask = new TaskItemView(getContext(), true);
                avatarTask.setTextsWithReward("设置圈子头像", "也为你的圈子设置一个令人难忘的头像吧", 18);
                freshManTasks.add(avatarTask);
                if (taskStatus.groupAvatarStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    avatarTask.setPrimaryAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The group tasks register an edit callback with FansGroupManager
                            // before opening the current group. The callback refreshes and then
                            // clears itself, so it runs only for the edit that this row started.
                            FansGroupManager.getInstance().setEditCallback(new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                    FansGroupManager.getInstance().setEditCallback(null);
                                }
                            });
                            FansGroupManager.getInstance().openCurrentGroup(getContext(), false);
                        }
                    });
                } else {
                    avatarTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("group_avatar_task");
                        }
                    });
                }
            }

            if (taskStatus.groupBackgroundStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView backgroundTask = new TaskItemView(getContext(), true);
                backgroundTask.setTextsWithReward("设置圈子背景", "设置自己圈子的背景图片，更吸引成员加入", 10);
                freshManTasks.add(backgroundTask);
                if (taskStatus.groupBackgroundStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    backgroundTask.setPrimaryAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FansGroupManager.getInstance().setEditCallback(new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                    FansGroupManager.getInstance().setEditCallback(null);
                                }
                            });
                            FansGroupManager.getInstance().openCurrentGroup(getContext(), false);
                        }
                    });
                } else {
                    backgroundTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("group_background_task");
                        }
                    });
                }
            }

            if (taskStatus.drawPrizeStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView drawPrizeTask = new TaskItemView(getContext(), true);
                // The draw-prize task opens the lottery screen; the code below gives it the
                // current bean total.
                drawPrizeTask.setTextsWithReward("完成一次抽奖", "三种奖盘任君选，集齐碎片赢大奖", 18);
                freshManTasks.add(drawPrizeTask);
                if (taskStatus.drawPrizeStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    drawPrizeTask.setPrimaryAction("去抽奖", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // beanCount starts as the value passed to the outer constructor.
                            // beanListener keeps it in step with the latest total.
                            LotteryView lotteryView = new LotteryView(getContext(), beanCount);
                            lotteryView.setEnterFromTask(true);
                            AppController.getInstance().pushViewWithCallback(lotteryView, new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    drawPrizeTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("draw_prize_task");
                        }
                    });
                }
            }

            if (taskStatus.topUpStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView topUpTask = new TaskItemView(getContext(), true);
                topUpTask.setTextsWithReward("完成一次充值", "成功完成一次任意金额充值", 18);
                freshManTasks.add(topUpTask);
                if (taskStatus.topUpStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    topUpTask.setPrimaryAction("去充值", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the recharge screen and refreshes task status when it
                            // finishes.
                            AppController.getInstance().pushViewWithCallback(new RechargeView(getContext(), true), new ActivityRouter.Callback() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    topUpTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("top_up_task");
                        }
                    });
                }
            }

            if (taskStatus.beExperiencerStatus != TaskStatus.STATUS_TASK_FINISHED) {
                TaskItemView experiencerTask = new TaskItemView(getContext(), true);
                experiencerTask.setTextsWithReward("成为聊点体验官", "名额有限，先到先得", 50);
                freshManTasks.add(experiencerTask);
                if (taskStatus.beExperiencerStatus == TaskStatus.STATUS_TASK_UNFINISHED) {
                    experiencerTask.setPrimaryAction("去成为", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Posts the user id as JSON. A missing "err_no" makes getInt throw,
                            // which the catch below absorbs; a non-zero value returns without any
                            // feedback.
                            HttpClient.postJson("https://api.tasks.example/points_center/user/be/experiencer", "{\"uid\":" + UserManager.getInstance().getUserId() + "}", new HttpClient.ResponseCallback() {
                                @Override
                                public void onResponse(Exception ex, String response) {
                                    if (ex != null || response == null) {
                                        return;
                                    }
                                    try {
                                        JSONObject res = new JSONObject(response);
                                        if (res.getInt("err_no") != 0) {
                                            return;
                                        }
                                        JSONObject result = res.getJSONObject("result");
                                        // When the result has an "error" object, its non-empty
                                        // message is toasted, and no bean update or group join
                                        // happens.
                                        JSONObject errorJson = result.optJSONObject("error");
                                        if (errorJson != null) {
                                            final String errMsg = errorJson.optString("err_msg");
                                            if (StringUtils.isNotEmpty(errMsg)) {
                                                StringUtils.showToast(getContext(), errMsg);
                                            }
                                        } else {
                                            // On success the count moves by a fixed 50, using the
                                            // server's new total when "bean_status" is present.
                                            // The user then joins a fixed group through
                                            // FansGroupManager.
                                            JSONObject beanStatus = result.optJSONObject("bean_status");
                                            if (beanStatus != null) {
                                                int totalCount = beanStatus.optInt("total_bean");
                                                AppController.getInstance().updateBeanCount(50, totalCount);
                                            }
                                            FansGroupManager.getInstance().joinGroup(new ResultCallback2<String>() {
                                                @Override
                                                public void onResult(String errMsg) {
                                                    // A join error is toasted and nothing else happens.
                                                    // On success, after 200 ms, a toast is shown, the
                                                    // group is opened and task status is refreshed.
                                                    if (errMsg != null) {
                                                        StringUtils.showToast(getContext(), errMsg);
                                                    } else {
                                                        AppController.getInstance().runOnUiThreadDelayed(new DelayedTask() {
                                                            @Override
                                                            public void execute() {
                                                                StringUtils.showToast(getContext(), "加入成功~");
                                                                FansGroupManager.getInstance().openGroup(getContext(), "a9adb7f0515c479a979b257b9c23e05d");
                                                                refresh();
                                                            }
                                                        }, 200);
                                                    }
                                                }
                                            }, "a9adb7f0515c479a979b257b9c23e05d", null);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    experiencerTask.setSecondaryAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardPoster.onResult("be_experiencer_task");
                        }
                    });
                }
            }

            // Rows are attached only after the whole list is built. The last row hides its divider
            // so the section ends without a line.
            for (TaskItemView itemView : freshManTasks) {
                this.addView(itemView);
            }
            if (freshManTasks.size() > 0) {
                freshManTasks.get(freshManTasks.size() - 1).hideDivider();
            }
        }

        /**
         * Shared by every claim button. Posts the user id and task name as JSON built by string
         * concatenation; the names are fixed literals from rebuildFreshManTasks. The local
         * beanCount below shadows the outer field, so the outer field is not written here.
         */
        private ResultCallback2<String> rewardPoster = new ResultCallback2<String>() {
            @Override
            public void onResult(final String taskName) {
                HttpClient.post("https://api.tasks.example/group/task/newcommer/task/reward/post", "{\"uid\":" + UserManager.getInstance().getUserId() + ", \"name\":\"" + taskName + "\"}", new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception ex, String response) {
                        if (ex != null || StringUtils.isEmpty(response)) {
                            return;
                        }

                        try {
                            JSONObject res = new JSONObject(response);
                            // A missing "err_no" defaults to 0 and so counts as success. A
                            // non-zero value ends the claim silently.
                            if (res.optInt("err_no", 0) != 0) {
                                return;
                            }
                            final JSONObject result = res.optJSONObject("result");
                            if (result == null) {
                                return;
                            }
                            final int beanCount = result.optInt("total_bean", 0);
                            final int beanDelta = result.optInt("total_bean_delta", 0);
                            // The count is updated only when both values are non-zero. For
                            // example, total 120 with delta 18 calls updateBeanCount(18, 120); a
                            // total of 0 skips the update.
                            if (beanCount != 0 && beanDelta != 0) {
                                AppController.getInstance().updateBeanCount(beanDelta, beanCount);
                            }
                            // Runs for any parsed result, so once the server reports the task
                            // finished, its row is dropped on the next rebuild.
                            refresh();

                            AppController.getInstance().runOnUiThread(new DelayedTask() {
                                @Override
                                public void execute() {
                                    // Shown on the UI thread with the parsed delta, which is 0 if
                                    // the field was absent.
                                    AppController.getInstance().showBeanReward(null, beanDelta);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        /**
         * Returns the live list rather than a copy. Changing it changes what onMeasure and
         * onLayout iterate over.
         */
        public List<TaskItemView> getFreshManTaskItems() {
            return freshManTasks;
        }

        public List<TaskItemView> getCommonTaskItems() {
            return commonTasks;
        }

        /**
         * Builds five fixed rows in order: join group, like, comment, danmaku, post, import. Only
         * the first two show a reward icon and amount. Runs once, from the constructor.
         */
        private void buildCommonTasks() {
            TaskItemView recommendGroup = new TaskItemView(getContext(), true);
            recommendGroup.setTextsWithReward("加入圈子", "有趣的圈子那么多，加入指定圈子可获取5聊豆，圈子列表每天更新", 5);
            // These daily rows push their target screen without a finish callback, because no
            // daily row depends on the fetched status.
            recommendGroup.setPrimaryAction("去加入", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecommendGroupView groupView = new RecommendGroupView(getContext());
                    AppController.getInstance().pushView(groupView);
                }
            });
            commonTasks.add(recommendGroup);

            TaskItemView likeTask = new TaskItemView(getContext(), true);
            likeTask.setTextsWithReward("点赞", "给动态广场上的内容点赞，每个赞可得2个聊豆", 2);
            likeTask.setPrimaryAction("去点赞", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedSessionStreamView streamView = new CheckedSessionStreamView(getContext());
                    AppController.getInstance().pushView(streamView);
                }
            });
            commonTasks.add(likeTask);

            TaskItemView commentTask = new TaskItemView(getContext(), false);
            commentTask.setTexts("优质评论", "如果你的评论一针见血或者神补刀，就会领到5个聊豆的奖励");
            commentTask.setPrimaryAction("去评论", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the main screen and selects its page 0.
                    AppController.getInstance().backToMain();
                    AppController.getInstance().mainPage.getMainView().setCurrentItem(0);
                }
            });
            commonTasks.add(commentTask);

            TaskItemView danmakuTask = new TaskItemView(getContext(), false);
            danmakuTask.setTexts("优质弹幕", "如果你的弹幕新奇有趣，就会领到5个聊豆的奖励");
            danmakuTask.setPrimaryAction("去贴弹幕", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.getInstance().backToMain();
                    AppController.getInstance().mainPage.getMainView().setCurrentItem(0);
                    // Selects page 0 and then page 2, which leaves page 2 selected.
                    AppController.getInstance().mainPage.getMainView().setCurrentItem(2);
                }
            });
            commonTasks.add(danmakuTask);

            TaskItemView postUgc = new TaskItemView(getContext(), false);
            postUgc.setTexts("发布动态", "动态发布后24小时内获得多少热度，就给多少个聊豆，最多不超过100聊豆");
            postUgc.setPrimaryAction("去发布", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WaEditUGCView editView = new WaEditUGCView(getContext(), null);
                    AppController.getInstance().pushView(editView);
                }
            });
            commonTasks.add(postUgc);

            TaskItemView forwardTask = new TaskItemView(getContext(), false);
            forwardTask.setTexts("转入帖子", "如果你转入的帖子确实不错，就会领到5个聊豆的奖励");
            forwardTask.setPrimaryAction("去转入", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WaEditUGCView editView = new WaEditUGCView(getContext(), null);
                    AppController.getInstance().pushView(editView);
                    // The import action is issued after the editor has been pushed.
                    editView.handleToolAction("import");
                }
            });
            commonTasks.add(forwardTask);

            for (TaskItemView itemView : commonTasks) {
                this.addView(itemView);
            }
            if (commonTasks.size() > 0) {
                commonTasks.get(commonTasks.size() - 1).hideDivider();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measured height comes from the children rather than from the spec, because a
            // ScrollView child is measured with an unbounded height.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Fixed 190 dp header background across the full width.
            LayoutUtil.measureExactly(backgroundView, width, LayoutUtil.dip2px(190));
            // The calendar is 8 dp narrower on each side, matching its x = 8 dp placement in
            // onLayout.
            signInCalendar.measure(MeasureSpec.makeMeasureSpec(width - LayoutUtil.dip2px(8) * 2, MeasureSpec.EXACTLY), 0);
            beanCountText.measure(0, 0);
            myChatLabel.measure(0, 0);
            LayoutUtil.measureSquare(icon, LayoutUtil.dip2px(16));
            LayoutUtil.measureExactly(freshManHeader, width, LayoutUtil.dip2px(40));
            LayoutUtil.measureExactly(commonHeader, width, LayoutUtil.dip2px(40));

            for (TaskItemView taskItemView : freshManTasks) {
                // Rows get the parent's width spec and compute their own heights.
                taskItemView.measure(widthMeasureSpec, 0);
            }
            for (TaskItemView commonTask : commonTasks) {
                commonTask.measure(widthMeasureSpec, 0);
            }

            // Lay out once to find the lowest child and size the content to it
            layout(0, 0, width, 0);
            // Only the children's bottoms are read here. x positions in this early pass use the
            // previous measured width, and the real layout after setMeasuredDimension recomputes
            // them.
            int h = 0;
            for (int i = 0; i < getChildCount(); ++i) {
                h = Math.max(h, getChildAt(i).getBottom());
            }

            // Adds a 16 dp bottom margin. For example, a lowest child bottom of 1200 px gives 1200
            // px + 16 dp.
            setMeasuredDimension(width, h + LayoutUtil.dip2px(16));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layoutView(backgroundView, 0, 0);
            // The bean total is centered horizontally, 72 dp from the top of the background.
            LayoutUtil.layoutView(beanCountText, (getMeasuredWidth() - beanCountText.getMeasuredWidth()) / 2, LayoutUtil.dip2px(72));
            // The icon and label are centered as one pair under the total, and the icon is
            // vertically centered on the label line. Example: width 360, icon 16 and label 56 put
            // the icon at x 144 and the label at x 160.
            LayoutUtil.layoutView(icon, (getMeasuredWidth() - icon.getMeasuredWidth() - myChatLabel.getMeasuredWidth()) / 2, beanCountText.getBottom() + (myChatLabel.getMeasuredHeight() - icon.getMeasuredHeight()) / 2);
            LayoutUtil.layoutView(myChatLabel, icon.getRight(), beanCountText.getBottom());
            // At y = 134 dp the calendar overlaps the lower part of the 190 dp background.
            LayoutUtil.layoutView(signInCalendar, LayoutUtil.dip2px(8), LayoutUtil.dip2px(134));

            // Sections start 4 dp below the calendar. Rows follow a 1 dp gap under their header
            // and are stacked with no space between them, since each row draws its own divider.
            int innerY = signInCalendar.getBottom() + LayoutUtil.dip2px(4);
            if (freshManTasks.size() > 0) {
                LayoutUtil.layoutView(freshManHeader, 0, innerY);
                innerY += freshManHeader.getMeasuredHeight() + LayoutUtil.dip2px(1);
                for (TaskItemView taskItemView : freshManTasks) {
                    LayoutUtil.layoutView(taskItemView, 0, innerY);
                    innerY += taskItemView.getMeasuredHeight();
                }
                // An 8 dp gap separates the newcomer block from the daily header. This gap and the
                // newcomer header are skipped when there are no newcomer rows.
                innerY += LayoutUtil.dip2px(8);
            }

            if (commonTasks.size() > 0) {
                LayoutUtil.layoutView(commonHeader, 0, innerY);
                innerY += commonHeader.getMeasuredHeight() + LayoutUtil.dip2px(1);
                for (TaskItemView commonTask : commonTasks) {
                    LayoutUtil.layoutView(commonTask, 0, innerY);
                    innerY += commonTask.getMeasuredHeight();
                }
            }
        }
    }

    /**
     * Status codes for each newcomer task. 0 means unfinished and 2 means finished; any other
     * server value is kept as it is, and rebuildFreshManTasks treats it as claimable. Every field
     * defaults to finished.
     */
    static class TaskStatus {
        public static final int STATUS_TASK_UNFINISHED = 0;
        public static final int STATUS_TASK_FINISHED = 2;

        int avatarStatus = STATUS_TASK_FINISHED;
        int nicknameStatus = STATUS_TASK_FINISHED;
        int genderStatus = STATUS_TASK_FINISHED;
        int userBackgroundStatus = STATUS_TASK_FINISHED;
        int groupBackgroundStatus = STATUS_TASK_FINISHED;
        int groupAvatarStatus = STATUS_TASK_FINISHED;
        int tasteStatus = STATUS_TASK_FINISHED;

        int drawPrizeStatus = STATUS_TASK_FINISHED;
        int topUpStatus = STATUS_TASK_FINISHED;
        int beExperiencerStatus = STATUS_TASK_FINISHED;
    }
}
