/*
 * The "my profile" screen: a MoreHeaderView with a settings icon on top, and a ScrollView holding
 * the profile content below it. The settings tap requires login, then logs an event and opens the
 * user page. onMeasure and onLayout stack the two children by hand, giving the scroll view
 * whatever height the header leaves.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.R;

public class MyProfileView extends FrameLayout {

    private final MinePageView profileContent;
    private MoreHeaderView headerView;
    private ScrollView scrollView;

    public MyProfileView(@NonNull Context context) {
        super(context);

        this.headerView = new MoreHeaderView(context, "我的");
        this.headerView.setMoreIcon(R.drawable.icon_settings);
        // Logged-out users get the login prompt and nothing else. Only logged-in taps are tracked
        // and open the user page.
        this.headerView.setMoreRunnable(new DelayedTask() {
            @Override
            public void run() {
                if (UserManager.getInstance().isLogined() == false) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                EventTracker.getInstance().trackEvent(MyProfileView.this.getContext(), "user_settings_goto");
                UserManager.getInstance().openUserPage();
            }
        });
        this.addView(this.headerView);

        this.scrollView = new ScrollView(context);
        // The scroll view holds only the profile content as its single child.
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.profileContent = new MinePageView(context);
        this.scrollView.addView(this.profileContent);
        this.addView(this.scrollView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(w, h);
        // The header must be measured first, because the next line reads its measured height.
        ViewUtils.measure(this.headerView, w, 0);
        // The scroll area fills the rest: with h = 2000 px and a 200 px header, it gets 1800 px.
        ViewUtils.measure(this.scrollView, w, h - this.headerView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewUtils.layout(this.headerView, 0, 0);
        ViewUtils.layout(this.scrollView, 0, this.headerView.getMeasuredHeight());
    }
}
