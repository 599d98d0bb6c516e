/*
 * Builds a fixed about page: a title bar above a scroll view holding a version header and four
 * text rows. Tapping a row opens a set web page through AppController. The constructor fills the
 * vertical item layout first, then wraps it in the scroll view. The custom onMeasure and onLayout
 * put the bar at the top and give the scroll view whatever height is left. VersionView centres the
 * app logo in a block of fixed height and places the version name below it.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.home.ArrowItemView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.UrlUtils;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;

public class AboutView extends FrameLayout {
    private TitleBar2 titleBar;
    private ScrollView scrollView;
    private LinearLayout itemsLayout;

    public AboutView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor(LayoutUtil.getColor(R.color.colorBackground));

        titleBar = new TitleBar2(context);
        titleBar.setTitle("关于聊点");
        this.addView(titleBar);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        // The version header is added first so it sits above the rows, and each createItem call
        // appends a row in the order written here.
        addItem(new VersionView(context));
        createItem("用户协议").setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openUrl("http://www.chatapp.example/clause/userAgreement.html");
            }
        });
        createItem("隐私权声明").setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openUrl("http://www.chatapp.example/clause/privacyRight.html");
            }
        });
        createItem("知识产权声明").setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openUrl("http://www.chatapp.example/clause/intellectualProperty.html");
            }
        });
        createItem("免责声明").setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openUrl("http://www.chatapp.example/clause/disclaimer.html");
            }
        });
        // The scroll view wraps the item layout after it is filled and is added after the title
        // bar, so it is this view's second child.
        scrollView = new ScrollView(context);
        scrollView.addView(itemsLayout);
        addView(scrollView);
    }

    private void openUrl(String url) {
        AppController.getInstance().openUrl(url, null);
    }

    /**
     * Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the full layout
     * width and keeps its own height.
     */
    private void addItem(View child) {
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        itemsLayout.addView(child, layoutParams);
    }

    /**
     * Adds the row to the item layout itself and returns it only so the caller can attach a click
     * listener.
     */
    private ArrowItemView createItem(String text) {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, text);
        addItem(item);
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, so the page always fills the space its parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
        // The bar is measured first because the scroll view gets the height left below it; for a
        // 1920 px page and a 144 px bar, the scroll view gets 1776 px.
        LayoutUtil.measure(this.titleBar, width, 0);
        LayoutUtil.measure(scrollView, width, height - this.titleBar.getMeasuredHeight());

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int y = 0;
        LayoutUtil.layout(this.titleBar, x, y);
        // The scroll view starts at the bar's measured bottom, matching the height it was given in
        // onMeasure.
        y += this.titleBar.getMeasuredHeight();
        LayoutUtil.layout(scrollView, x, y);
    }

    /**
     * Header of fixed height whose children are placed by hand in onLayout rather than by
     * FrameLayout gravity.
     */
    class VersionView extends FrameLayout {
        private int viewHeight = LayoutUtil.dp(200);
        private int logoWidth = LayoutUtil.dp(64);
        private int logoHeight = LayoutUtil.dp(64);
        private ImageView logoView;
        private TextView versionText;

        public VersionView(@NonNull Context context) {
            super(context);
            logoView = new ImageView(context);
            logoView.setImageResource(R.drawable.general_app_logo);
            addView(logoView);
            versionText = new TextView(context);
            versionText.setTextSize(16);
            versionText.setText("版本V" + UrlUtils.getVersionName());
            versionText.setTextColor(LayoutUtil.getColor(R.color.darkThemeFontColor40));
            addView(versionText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutUtil.measure(logoView, logoWidth, logoHeight);
            // Specs of 0 are UNSPECIFIED with no size, so the text measures to its natural size,
            // which onLayout needs in order to centre it.
            versionText.measure(0, 0);
            // The header is always 200 dp tall, whatever height the parent offers.
            setMeasuredDimension(width, viewHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int marginTop = LayoutUtil.dp(7);
            int offsetY = LayoutUtil.dp(50);
            // The logo is centred horizontally 50 dp from the top, and the text goes 7 dp below
            // it, at 50 + 64 + 7 = 121 dp, centred by its measured width.
            LayoutUtil.layout(logoView, (getMeasuredWidth() - logoWidth) / 2, offsetY);
            offsetY += logoHeight + marginTop;
            LayoutUtil.layout(versionText, (getMeasuredWidth() - versionText.getMeasuredWidth()) / 2, offsetY);
        }
    }
}
