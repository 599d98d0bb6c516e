/*
 * Shows recommendations for one chat message in a full-screen card made of a header, a loading
 * area and a chat input bar. load builds a RecommendLoader whose callbacks post their view work to
 * the app's task queue. The first card returned gets a topic and is shown either as a one-item
 * pager or as a single recommendation item wired to the chat bar. The retry button on the loading
 * view asks the same loader to request again. Measuring gives the loading area the full height in
 * pager mode and otherwise leaves room for the chat bar.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;

import java.util.ArrayList;

import unnamed.EventTracker;
import unnamed.HeaderView;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.RecommendInputView;
import unnamed.StringUtils;

public class RecommendCardView extends FrameLayout {

    /**
     * Set by load. Retry taps reuse it, so load must run before any retry tap.
     */
    private RecommendLoader presenter;
    /**
     * Non-null only once pager mode is shown. onMeasure checks it to decide whether to reserve the
     * chat bar's height.
     */
    private RecommendPagerView modelView;

    private HeaderView headerView;
    private LoadingView loadingLayout;

    private WaRecommendItem recommendItem;

    private RecommendInputView chatBar;

    public RecommendCardView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setBackgroundColor(LayoutUtil.getColor(R.color.stream_background));

        headerView = new HeaderView(getContext());
        addView(headerView);

        loadingLayout = new LoadingView(getContext());
        // Index 0 puts the loading area first in drawing order, beneath the header and the chat
        // bar.
        addView(loadingLayout, 0);

        chatBar = new RecommendInputView(getContext());
        addView(chatBar);
    }

    private void showModel(RecommendCard card, boolean asModel) {
        if (asModel) {
            modelView = new RecommendPagerView(getContext(), card.topicTip.getTopic());
            ArrayList<RecommendCard> list = new ArrayList<>();
            list.add(card);
            modelView.onLoaded(list,false);
            loadingLayout.setContent(modelView);
            loadingLayout.showContent();
            // The pager has no chat bar. requestLayout makes onMeasure run again, and with
            // modelView now set it gives the loading area the full height.
            chatBar.setVisibility(GONE);
            requestLayout();
        } else {
            recommendItem = new WaRecommendItem(getContext(), false);
            recommendItem.setModel(card);
            recommendItem.setChatBar(chatBar);
            // Selecting the item at once starts it; onDetachedFromWindow later releases and
            // deselects it.
            recommendItem.onSelectedChanged(true);
            loadingLayout.setContent(recommendItem);
            loadingLayout.showContent();
        }
    }

    public void load(final ChatMessage message, final boolean asModel) {


        presenter = new RecommendLoader(new RecommendCallback() {
            @Override
            public void onLoaded(ArrayList<RecommendCard> list, boolean isHotList) {
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void run() {
                        // An empty list shows a toast and leaves the loading area as it was.
                        if (list.isEmpty()) {
                            StringUtils.showToast(getContext(), "数据解析失败");
                            return;
                        }
                        RecommendCard card = list.get(0);
                        // Topic fallback: keep the card's topic if it is non-empty, otherwise take
                        // the message's tip, and if that still has an empty topic, use a tip built
                        // from empty strings. The card's topicTip must be non-null when it
                        // arrives.
                        if (StringUtils.isEmpty(card.topicTip.getTopic())
                                && message.topicTip != null) {
                            card.topicTip = message.topicTip;
                        }
                        if (StringUtils.isEmpty(card.topicTip.getTopic())) {
                            card.topicTip = new WaTopicTipModel("", "");
                        }
                        showModel(card, asModel);
                    }
                });
            }

            @Override
            public void onError() {
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void run() {

                        loadingLayout.showError();
                    }
                });
            }
        });
        presenter.requestRecommend(message);

        loadingLayout.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry logs an event and then re-requests the same message. The loader ignores
                // the request while an earlier one is still pending.
                EventTracker.getInstance().onEvent(getContext(), "reload_btn");
                presenter.refresh();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases first, then deselects, undoing the select in showModel. In pager mode this
        // field stays null.
        if (recommendItem != null) {
            recommendItem.release();
            recommendItem.onSelectedChanged(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        headerView.measure(widthMeasureSpec, heightMeasureSpec);

        chatBar.measure(widthMeasureSpec, heightMeasureSpec);
        if (modelView == null) {
            // Example: a 1920px height with a 150px chat bar gives the loading area 1770px. The
            // header is measured but not subtracted, so it overlaps the loading area's top.
            LayoutUtil.measureExactly(loadingLayout, widthSize, heightSize - chatBar.getMeasuredHeight());
        } else {
            LayoutUtil.measureExactly(loadingLayout, widthSize, heightSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layoutAt(headerView, 0, 0);

        LayoutUtil.layoutAt(loadingLayout, 0, 0);
        // Places the chat bar flush with the bottom edge.
        LayoutUtil.layoutAt(chatBar, 0, getMeasuredHeight() - chatBar.getMeasuredHeight());

    }

    public void setDidJoin(boolean didJoin) {
        chatBar.setDidJoin(didJoin);
    }


}
