/*
 * Builds the page of one activity model. A scrolling column holds a 16:9 cover, the text and an
 * info block; a full-width join button is fixed at the bottom and a title bar sits on top. All
 * text, the entry count and the button state are set once at construction, so later changes to the
 * model do not show. Joining checks the login, asks for an entry in an input dialog and sends it
 * through FansGroupManager, with a toast only on success.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.fenbedex.corelib.core.DataCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import unnamed.InputDialog;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;
import unnamed.UserManager;

/**
 * Page of a group activity: its cover, text, time span, prize pool and number of entries, and
 * "参与活动", which sends the user's entry (group/activity/attend). Ended activities take no more
 * entries.
 */
public class ActivityDetailView extends ViewGroup {

    private final WaActivityModel model;
    private final ScrollView scrollView;
    private final TextView attendButton;
    private final DetailTitleBar titleBar;

    public ActivityDetailView(Context context, final WaActivityModel model) {
        super(context);
        this.model = model;
        setBackgroundColor(0xffffffff);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = LayoutUtil.dp(16);

        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int width = LayoutUtil.getScreenWidth();
        // The cover height is 9/16 of the screen width; for example, 1080 px wide gives 607 px
        // after integer division, and the image loads at that size.
        content.addView(cover, new LinearLayout.LayoutParams(width, width * 9 / 16));
        LayoutUtil.loadImage(cover, model.mCover, width, width * 9 / 16, 0);

        TextView text = new TextView(context);
        text.setTextSize(17);
        text.setTextColor(0xff424242);
        text.setPadding(padding, padding, padding, 0);
        text.setText(model.mContent);
        content.addView(text);

        TextView info = new TextView(context);
        info.setTextSize(13);
        info.setTextColor(0xffa6a6a6);
        info.setPadding(padding, padding, padding, padding);
        // The first line names the kind: 比赛 for a game activity, and 晒图 for any other value, null
        // included.
        StringBuilder lines = new StringBuilder(model.isGame() ? "比赛" : "晒图");
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        // The span shows only when both ends are set; if either end is missing, the whole span is
        // left out.
        if (model.mStartTime > 0 && model.mEndTime > 0) {
            lines.append("  ").append(format.format(new Date(model.mStartTime)))
                    .append(" ~ ").append(format.format(new Date(model.mEndTime)));
        }
        if (model.mPrizePool > 0) {
            lines.append("\n奖金池 ").append(model.mPrizePool);
        }
        // The count is the size of the user list as it stood when the page was built.
        lines.append("\n已有 ").append(model.mUsers.size()).append(" 人参与");
        info.setText(lines);
        content.addView(info);

        scrollView = new ScrollView(context);
        scrollView.addView(content);
        addView(scrollView);

        attendButton = new TextView(context);
        attendButton.setTextSize(16);
        attendButton.setGravity(Gravity.CENTER);
        attendButton.setTextColor(0xffffffff);
        // The ended state is read once here, so the button's text, colour and enabled state stay
        // as built until the page is made again.
        boolean ended = model.isEnded();
        attendButton.setText(ended ? "活动已结束" : "参与活动");
        attendButton.setBackgroundColor(ended ? 0xffbababa : 0xff117bfd);
        attendButton.setEnabled(!ended);
        attendButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                attend();
            }
        });
        addView(attendButton);

        titleBar = new DetailTitleBar(context);
        addView(titleBar);
    }

    private void attend() {
        // Without a login, only the login prompt shows and no dialog opens.
        if (!UserManager.getInstance().isLogined()) {
            UserManager.getInstance().showLogin();
            return;
        }
        final InputDialog dialog = AppController.getInstance().showInputDialog(getContext(), "", "参与活动", null);
        // A view holds a single click listener, so this one takes the place of any handler already
        // on the dialog's action button; the entry is then checked before the dialog closes.
        dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                String entry = dialog.getText();
                // Empty input keeps the dialog open and shows a toast, so the user can type again.
                if (TextUtils.isEmpty(entry)) {
                    StringUtils.showToast(getContext(), "内容不能为空");
                    return;
                }
                // The dialog closes before the request is sent. The callback shows a toast only
                // when the result is true; null, false or an error shows nothing.
                dialog.dismiss();
                FansGroupManager.getInstance().attendActivity(model.mId, entry, new DataCallback<Boolean>() {
                    @Override
                    public void onResult(Exception e, Boolean ok) {
                        if (ok != null && ok) {
                            StringUtils.showToast(getContext(), "参与成功");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int buttonHeight = LayoutUtil.dp(48);
        // The button takes a fixed 48 dp and the scroll view gets the rest of the height, so the
        // content ends above the button.
        LayoutUtil.measureExactly(attendButton, width, buttonHeight);
        LayoutUtil.measureExactly(scrollView, width, height - buttonHeight);
        // A height spec of 0 is UNSPECIFIED, so the title bar takes its own height; the full width
        // spec passes through to it.
        titleBar.measure(widthMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(scrollView, 0, 0);
        LayoutUtil.layout(attendButton, 0, getMeasuredHeight() - attendButton.getMeasuredHeight());
        // The scroll view also starts at 0; added last, the title bar draws over the top of the
        // content.
        LayoutUtil.layout(titleBar, 0, 0);
    }
}
