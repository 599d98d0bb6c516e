/*
 * Builds a fixed-width share dialog with an optional title bar, a scrollable grid of share items
 * four per row, and an optional footer, all over a background header view. addShareItem records
 * each item in shareItems and adds it to the inner grid container. The dialog's onMeasure sizes
 * each item to a quarter of the content width, and the grid's onLayout places items by index.
 * titleBarHeight is shared state: the constructor, onMeasure and the title view's onDraw all
 * change it, and the title view and scroll view read it for size and position.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ScrollView;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.ui.WaBaseLayout;
import cn.fenbedex.corelib.core.ui.WaBaseView;
import cn.fenbedex.corelib.core.utils.TextMeasureUtils;
import cn.fenbedex.talkmoment.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseDialogView;
import unnamed.LayoutUtil;
import unnamed.ScreenUtil;

public class ShareDialog extends BaseDialogView {

    /**
     * Grid container held inside the scroll view. It never measures its children; it relies on the
     * dialog's onMeasure having already sized every item.
     */
    private class ShareItemsView extends WaBaseLayout {

        public ShareItemsView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height covers all rows at 60dp each, not just the visible ones. For example, 9
            // items give 3 rows and 180dp, so the scroll view can scroll past its capped visible
            // height.
            int count = calcRowCount(shareItems.size());
            setMeasuredDimension(width, ViewLayoutUtils.dp(getContext(), 60) * count);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < shareItems.size(); i++) {
                ShareMenuItem child = (ShareMenuItem) shareItems.get(i);
                // The column is the index mod 4 and the row is the index div 4. For example, item
                // 6 goes to column 2, row 1, offset by two item widths and one item height. Each
                // item's own measured size sets the step, so the grid stays regular only while all
                // items share one size.
                int x = i%4;
                int y = (i - x)/4;
                ViewLayoutUtils.layout(child, x*child.getMeasuredWidth(), y*child.getMeasuredHeight());
            }
        }
    }


    /**
     * Background drawn behind the title and grid. It is measured 20dp narrower than the dialog and
     * placed 10dp from the left.
     */
    private View headerView;
    private TitleView titleView;

    private ScrollView scrollView;
    private ShareItemsView itemsContainer;
    private View footerView;
    /**
     * Height reserved for the title bar, 47dp by default. It drops to 0 when the title is hidden,
     * and onMeasure restores 47dp whenever the title is non-empty.
     */
    private int titleBarHeight = LayoutUtil.dp(47);

    /**
     * Backing list for the grid. addShareItem keeps it in step with itemsContainer's children by
     * adding to both. getShareItems hands out this list itself, so adding through it does not add
     * a view.
     */
    private ArrayList<ShareMenuItem> shareItems = new ArrayList<>();

    /**
     * Ceiling division by 4: 8 items give 2 rows, 9 give 3, and 0 give 0.
     */
    private int calcRowCount(int count) {
        return count%4 == 0 ? count/4 : count/4 + 1;
    }

    public ShareDialog(Context context) {
        this(context, true);
    }

    /**
     * With isShowTitle false, the title becomes an empty string and the bar height becomes 0.
     * onMeasure keeps that 0, because it restores 47dp only for a non-empty title.
     */
    public ShareDialog(Context context, boolean isShowTitle) {
        super(context);
        initViews();
        if (!isShowTitle) {
            setTitle("");
            titleBarHeight = LayoutUtil.dp(0);
        }
        refresh();
    }

    private void initViews() {
        headerView = new View(getContext());
        headerView.setBackgroundResource(R.drawable.background_share_dialog);
        addView(headerView);

        titleView = new TitleView(getContext());
        addView(titleView);

        scrollView = new ScrollView(getContext());
        itemsContainer = new ShareItemsView(getContext());
        scrollView.addView(itemsContainer);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(true);
        addView(scrollView);

        // Sets the default title, no OK button, and a fixed 319dp dialog width through the
        // base-class fields.
        setTitle("分享");
        setHasOkButton(false);

        useFixedWidth = true;
        fixedWidth = ViewLayoutUtils.dp(getContext() , 319);
    }

    public List<ShareMenuItem> getShareItems() {
        return shareItems;
    }

    /**
     * List order is grid order, because the grid lays items out by their index in shareItems.
     */
    public void addShareItem(ShareMenuItem item) {
        shareItems.add(item);
        itemsContainer.addView(item);
    }

    /**
     * Removes any earlier footer first, so at most one footer is attached at a time.
     */
    public void setFooterView(View footerView) {
        if (this.footerView != null) {
            removeView(this.footerView);
        }
        this.footerView = footerView;
        addView(this.footerView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the full screen width whatever spec is passed in. The content is 20dp
        // narrower, which leaves a 10dp margin on each side.
        int width = ViewLayoutUtils.getScreenWidth(getContext());
        int contentWidth = width - LayoutUtil.dp(20);
        int contentHeight;

        String title = getTitle();
        // Brings back the 47dp bar whenever a title is set, undoing a 0 set earlier by the
        // constructor or by the title view's onDraw.
        if (title != null && !title.equals("")) {
            titleBarHeight = LayoutUtil.dp(47);
        }

        int heightOfFlag = titleBarHeight;


        buttonHeight = ViewLayoutUtils.dp(getContext() , 52);

        // With both buttons, each takes half the width. A lone left button takes the full width,
        // and a lone right button is 20dp narrower. With no buttons, buttonHeight becomes 0, so no
        // space is reserved.
        if (hasLeftButton || hasRightButton) {

            if (hasLeftButton) {
                if (hasRightButton) {
                    buttonWidth = width / 2;
                    ViewLayoutUtils.measure(leftButton, buttonWidth, buttonHeight);
                    ViewLayoutUtils.measure(rightButton, buttonWidth, buttonHeight);
                } else {
                    ViewLayoutUtils.measure(leftButton, width, buttonHeight);
                }
            } else {
                ViewLayoutUtils.measure(rightButton, width - ViewLayoutUtils.dp(getContext() , 20), buttonHeight);
            }
        } else {
            buttonHeight = 0;
        }

        // measure items
        int count = calcRowCount(shareItems.size());
        // The visible grid is 60dp per row, capped at 2 rows in landscape and 3 in portrait. For
        // example, 14 items in portrait make 4 rows, but only 180dp show and the rest scroll.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            contentHeight = ViewLayoutUtils.dp(getContext() , 60) * (count>2 ? 2 : count );
        }else {
            contentHeight = ViewLayoutUtils.dp(getContext() , 60) * (count>3 ? 3 : count);
        }
        ViewLayoutUtils.measure(scrollView, contentWidth, contentHeight);
        // The total height adds the title bar, the buttons, the visible grid and an 18dp gap.
        heightOfFlag = heightOfFlag + buttonHeight + contentHeight + ViewLayoutUtils.dp(getContext() , 18);

        ViewLayoutUtils.measure(titleView, width, titleBarHeight);

        if (footerView != null) {
            // The footer is measured with the dialog's own specs unchanged, and its measured
            // height is added to the total.
            footerView.measure(widthMeasureSpec, heightMeasureSpec);
            heightOfFlag += footerView.getMeasuredHeight();
        }

        // The header height is the total minus the right button's measured height and another
        // 10dp.
        ViewLayoutUtils.measure(headerView,width - LayoutUtil.dp(20),  heightOfFlag - rightButton.getMeasuredHeight() - LayoutUtil.dp(10));
        // The dialog is 10dp taller than the summed content height.
        setMeasuredDimension(width, heightOfFlag + ViewLayoutUtils.dp(getContext(), 10));

        // measure items

        for (ShareMenuItem shareItem : shareItems) {
            // Items are measured last, each exactly a quarter of the content width with an
            // unspecified height. ShareItemsView reads these sizes in onLayout, which runs after
            // measuring is done.
            shareItem.measure(MeasureSpec.makeMeasureSpec(contentWidth/4, MeasureSpec.EXACTLY), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The base class lays out its parts first. Then the header and scroll view sit 10dp in
        // from the left, the title starts at the origin, and the grid starts just under the title
        // bar.
        super.onLayout(changed, left, top, right, bottom);

        int leftSpace = LayoutUtil.dp(10);
        ViewLayoutUtils.layout(headerView, leftSpace, 0);

        ViewLayoutUtils.layout(titleView, 0, 0);
        ViewLayoutUtils.layout(scrollView, leftSpace, titleBarHeight);


        if (footerView != null) {
            // The footer is placed flush below the scroll view's bottom edge.
            LayoutUtil.layout(footerView, 0, scrollView.getBottom());
        }
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int leftTransparent = ViewLayoutUtils.dp(getContext(), 52);
        int headerMaxHeight = getMeasuredHeight() - leftTransparent;

        if (!hasRightButton) {
            boolean animateLeft = hasLeftButton;
        }
        if (hasLeftButton && hasRightButton) {
            int tmp = (leftTransparent - ViewLayoutUtils.dp(getContext(), 52)) / 2;
            int xOfDiv = getMeasuredWidth() / 2;
        }
    }

    /**
     * Title strip whose height always follows titleBarHeight. It draws the dialog's current title
     * in bold and also collapses itself when that title is empty.
     */
    private class TitleView extends WaBaseView {
        protected Paint titlePaint;


        public TitleView(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            titlePaint = new Paint();
            titlePaint.setAntiAlias(true);
            titlePaint.setTextSize(getResources().getDimension(R.dimen.wa_title_bar_text_size));
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(getResources().getColor(R.color.wa_black));

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, titleBarHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getMeasuredWidth();
            String title = ShareDialog.this.getTitle();
            // The text is centered horizontally. Its baseline is centered in the bar area below
            // titleTopOffset and moved 1dp further down.
            if (title != null && !title.equals("")) {
                canvas.drawText(title,
                        TextMeasureUtils.getCenterX(getMeasuredWidth(), titlePaint, title),
                        titleTopOffset + ScreenUtil.dpToPx(1) + TextMeasureUtils.getBaselineY(titleBarHeight - titleTopOffset, titlePaint), titlePaint);
            } else if ("".equals(title)) {
                titleBarHeight    = LayoutUtil.dp(0);
                requestLayout();
            }
        }
    }

}
