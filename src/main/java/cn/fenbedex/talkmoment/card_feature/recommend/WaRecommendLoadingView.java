/*
 * Serves as a pager page shown while recommendations load: a blank header on top and a loading
 * view below it, which shows loading each time the page is attached. Unless auto loading is off,
 * attaching also starts a fetch. That fetch goes through the shared RecommendManager when the
 * provider is a RecommendPresenter, and otherwise asks the provider to load for an empty message.
 * As the card's selection listener, the page clears the chat bar's recommendation when it is
 * selected.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaBaseViewPagerItem;

import unnamed.BlankHeaderView;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.RecommendInputView;

public class WaRecommendLoadingView extends WaBaseViewPagerItem<RecommendCard> implements RecommendCard.SelectionListener {

    private final RecommendProvider mRecommendProvider;
    private BlankHeaderView mBlankHeaderView;
    private LoadingView mLoadingLayout;
    private RecommendInputView mChatBar;
    /**
     * True by default. When false, attaching only shows loading, and the owner must start the
     * fetch.
     */
    private boolean mAutoLoading = true;

    public WaRecommendLoadingView(@NonNull Context context, RecommendProvider provider) {
        super(context);
        mRecommendProvider = provider;

        mBlankHeaderView = new BlankHeaderView(context);
        addView(mBlankHeaderView);
        mLoadingLayout = new LoadingView(context);
        addView(mLoadingLayout);
    }

    public void setChatBar(RecommendInputView chatBar) {
        mChatBar = chatBar;
    }

    @Override
    protected void onModelChanged(RecommendCard model) {
        // Registers this page for the card's selection changes, which arrive in onSelectedChanged.
        model.setSelectionListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLoadingLayout.showLoading();
        if (mAutoLoading) {
            // The type check sends a RecommendPresenter provider to the shared manager's refresh
            // instead of calling the provider directly.
            if (mRecommendProvider instanceof RecommendPresenter) {
                RecommendManager.getInstance().refresh();
            } else {
                mRecommendProvider.loadRecommend(new ChatMessage());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLoadingLayout.stopLoading();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
        mBlankHeaderView.measure(widthMeasureSpec, heightMeasureSpec);
        // The loading view gets the height left under the header. Example: 1920 minus a 200px
        // header leaves 1720px.
        LayoutUtil.measureExactly(mLoadingLayout, widthSize, heightSize - mBlankHeaderView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layoutAt(mBlankHeaderView, 0, 0);
        LayoutUtil.layoutAt(mLoadingLayout, 0, mBlankHeaderView.getMeasuredHeight());
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        mLoadingLayout.setOnRetryListener(listener);
    }

    public void onErr() {
        mLoadingLayout.showError();
    }

    public void startLoading() {
        mLoadingLayout.showLoading();
    }

    @Override
    public void onSelectedChanged(boolean selected) {
        // setChatBar must run before the first selection; deselecting does nothing.
        if (selected) {
            mChatBar.setRecommendModel(null);
        }
    }

    public void setAutoLoading(boolean autoLoading) {
        mAutoLoading = autoLoading;
    }
}
