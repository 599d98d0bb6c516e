/*
 * Shows a white panel with a "标签" label on the left, a join/explain button at the right of the
 * same row, and a row of up to three topic tags beneath. setGroupModel builds the topic list from
 * the model and gives it to the tag layout with the add affordance enabled. Returning from the
 * add-topic page redraws the tags from that same list. The panel's height is the label height plus
 * the tag layout height plus one base padding.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberExplainView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.topic.rank.TopicRankItem;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;

public class GroupTagsView extends FrameLayout{
    private final TextView labelView;
    private int padding;
    private WaMemberExplainView joinButton;
    private TopicTagLayout tagsView;

    public GroupTagsView(@NonNull Context context, boolean isAdminer) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
        padding = LayoutUtil.getBasePadding();
        // The boolean picks the tag layout's mode: input-field editing when true, an add button
        // that opens a page when false.
        tagsView = new TopicTagLayout(context, isAdminer);
        tagsView.setBackgroundColor(Color.WHITE);
        // Caps the visible tags at three. TopicTagLayout ignores values below 1.
        tagsView.setMaxChildCount(3);
        addView(tagsView);

        labelView = new TextView(context);
        labelView.setText("标签");
        labelView.setSingleLine();
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setTextSize(15);
        labelView.setTextColor(0xff424242);
        labelView.setPadding(LayoutUtil.px(16), 0, LayoutUtil.px(16),0);
        addView(labelView);

        joinButton = new WaMemberExplainView(context);
        joinButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Opens an activity by a fixed id through AppController.
                AppController.getInstance().openActivity(78450586L);
            }
        });
        addView(joinButton);
    }

    public void setGroupModel(FansGroupModel model){
        // ranks is captured by the back callback, and TopicTagLayout also passes this same list
        // instance to the add-topic page. On return, the tags are rebuilt from that instance.
        final ArrayList<TopicRankItem> ranks = FansGroupManager.buildTopicRanks(model);
        tagsView.setGroupModel(model);
        tagsView.updateTopics(ranks, true);
        tagsView.setOnBackFromAddTopicViewCallBack(new TopicTagLayout.BackFromAddTopicListener() {
            @Override
            public void onBackFromAddTopic() {
                tagsView.updateTopics(ranks, true);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The label and button are measured with 0 specs, which is UNSPECIFIED, so they take their
        // natural size. The button's height is not added because it shares the label's row. For
        // example, a 40 label, 120 tags and 32 padding give 192.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        LayoutUtil.measure(tagsView, width, 0);
        labelView.measure(0, 0);
        joinButton.measure(0, 0);
        setMeasuredDimension(width, labelView.getMeasuredHeight() + tagsView.getMeasuredHeight() + padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the label and button at one padding from the top, the button right-aligned and
        // inset by padding. The tags begin at the label's bottom, which is padding plus the label
        // height.
        LayoutUtil.layout(labelView, 0, padding);
        LayoutUtil.layout(joinButton, this.getMeasuredWidth() - joinButton.getMeasuredWidth() - padding,padding);
        LayoutUtil.layout(tagsView, 0, labelView.getBottom());
    }

}
