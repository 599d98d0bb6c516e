/*
 * Lays out topic tabs in a grid of four columns, with each row one fixed row height tall and
 * spacing above the first row and below the last. onMeasure sizes every tab in tabs and onLayout
 * places each one by its index, so list order is grid order. setName marks the tab whose title
 * matches as selected. Each TopicTabItem arranges its icon and title either stacked or side by
 * side, depending on the height its parent gives it.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.utils.MathUtils;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.ImageLoader;

public class TopicTabView extends ViewGroup{

    public TopicTabView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // Row height for the grid, passed to every tab as its height. At 75dp it is above the 72dp
        // threshold in TopicTabItem, so tabs take the stacked arrangement.
        itemSize= LayoutUtil.dp(75);
        itemSpacing= LayoutUtil.dp(8);
        tabs = new ArrayList<>();
        tabNames = new HashMap<>();
    }

    private ArrayList<WaTopicTipModel> topicTips = new ArrayList<>();

    private int itemSize;
    private int itemSpacing;

    private ArrayList<TopicTabItem> tabs;
    private HashMap<String,String> tabNames;

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // four tabs per row
        int itemWidth = width / 4;
        // The loop counter reuses the name itemSize and hides the field, so this.itemSize is the
        // row height. Sizes are passed as raw pixel values, not as built specs; TopicTabItem reads
        // them back with getSize, which returns small values unchanged. A 1080px width gives tabs
        // 270px wide.
        for (int itemSize = 0; itemSize < tabs.size(); itemSize++){
            tabs.get(itemSize).measure(itemWidth,this.itemSize);
        }

        // Height is the row count from quotient(tabs + 3, 4), rounded up, times the row height,
        // plus spacing above and below. For 8 tabs that is 2*75 + 2*8 = 166dp.
        setMeasuredDimension(width, this.itemSize * MathUtils.quotient(tabs.size() + 3, 4) + this.itemSpacing * 2);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        int itemSize = tabs.size();
        // Tab i goes to column i mod 4 and row i / 4, shifted down by itemSpacing. For example,
        // tab 5 lands at x = 1 * tab width and y = spacing + one row height, using sizes that
        // onMeasure made equal for all tabs.
        for (int i = 0; i < itemSize; i++){
            TopicTabItem item = tabs.get(i);
            int column = MathUtils.remainder(i,4);
            int row = MathUtils.quotient(i,4);
            LayoutUtil.setPosition(item,column * item.getMeasuredWidth(),this.itemSpacing + row * item.getMeasuredHeight());
        }
    }

    /**
     * A null name keeps the current selection. Otherwise every tab whose title equals the name is
     * selected and all others are cleared. No match clears every tab, and duplicate titles are all
     * selected.
     */
    public void setName(String tabName){
        if (tabName == null){
            return;
        }
        for (TopicTabItem tab : tabs){
            if (tabName.equals(tab.getTitle())){
                tab.setSelect(true);
            }else {
                tab.setSelect(false);
            }
        }
    }

    /**
     * One grid cell: a selection indicator centered behind an icon and a title, arranged according
     * to the height the cell is measured at.
     */
    public class TopicTabItem extends ViewGroup {

        private int selectSize;
        private View selectIndicator;
        private ImageView icon;
        private int largeIconSize;
        private int smallIconSize;
        private TextView titleView;


        public void setTitle(String title){
            titleView.setText(title);
        }

        public String getTitle(){
            return titleView.getText().toString();
        }

        /**
         * An empty url or an invalid context returns before loading, so the icon keeps whatever
         * image it already had.
         */
        public void setIcon(String url){
            if (StringUtils.isEmpty(url)){
                return;
            }
            if (StringUtils.isContextInvalid(getContext())){
                return;
            }
            ImageLoader.with(getContext()).load(url).into(icon);
        }

        public void setSelect(boolean isSelect){
            if (isSelect){
                selectIndicator.setVisibility(VISIBLE);
            } else {
                selectIndicator.setVisibility(GONE);
            }

        }

        protected TopicTabItem() {
            super(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            // Above 72dp the cell uses the large icon, otherwise the small one. In both cases the
            // indicator is selectSize wide and 8dp shorter than the cell, and the title is
            // measured unconstrained so it wraps its text.
            if (h > ViewLayoutUtils.dp(getContext(),72)){
                int selectH = h - ViewLayoutUtils.dp(getContext(),8);
                LayoutUtil.setSize(selectIndicator,selectSize,selectH);
                LayoutUtil.setSize(icon,largeIconSize,largeIconSize);
                titleView.measure(0,0);
            }else {
                int selectH = h - ViewLayoutUtils.dp(getContext(),8);
                LayoutUtil.setSize(selectIndicator,selectSize,selectH);
                LayoutUtil.setSize(icon,smallIconSize,smallIconSize);
                titleView.measure(0,0);
            }

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
            // The indicator is centered. In a 75dp cell it is 67dp tall, which leaves 4dp above
            // and below it.
            int itemLeft = (getMeasuredWidth() - selectIndicator.getMeasuredWidth())/2;
            int itemTop = (getMeasuredHeight() - selectIndicator.getMeasuredHeight()) / 2;

            LayoutUtil.setPosition(selectIndicator,itemLeft,itemTop);


            if (getMeasuredHeight() > ViewLayoutUtils.dp(getContext(),72)){
                // tall tab: icon above the title
                int iconLeft = (getMeasuredWidth() - icon.getMeasuredWidth()) / 2;
                int iconTop = LayoutUtil.dp(16);
                LayoutUtil.setPosition(icon,iconLeft,iconTop);

                int titleLeft = (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2;
                int titleTop = iconTop + icon.getMeasuredHeight() + LayoutUtil.dp(8);

                LayoutUtil.setPosition(titleView,titleLeft,titleTop);
            }else {
                // short tab: icon left of the title
                int iconLeft =  ViewLayoutUtils.dp(getContext(),16);
                int iconTop = (getMeasuredHeight() - icon.getMeasuredHeight()) / 2;
                LayoutUtil.setPosition(icon,iconLeft,iconTop);

                int titleLeft = iconLeft + icon.getMeasuredWidth() + ViewLayoutUtils.dp(getContext(),8);
                int titleTop = (getMeasuredHeight() - titleView.getMeasuredHeight()) / 2;
                LayoutUtil.setPosition(titleView,titleLeft,titleTop);
            }

        }

    }

    public interface OnItemClickListener{

    }
}
