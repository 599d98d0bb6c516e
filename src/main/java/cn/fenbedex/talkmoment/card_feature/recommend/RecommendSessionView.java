/*
 * Loads one recommendation session by lego_id from a chat server and shows it as a recommendation
 * item above a chat input bar. The constructor builds the header, loading area and chat bar, then
 * starts the GET at once. The response's result object is parsed into a card, which goes to
 * showRecommend. The volatile detached flag, set when the view leaves the window, makes late
 * responses do nothing. Measuring and layout leave the chat bar's height free at the bottom.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.R;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatSessionLoader;
import unnamed.HeaderView;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.RecommendInputView;
import unnamed.UserManager;

public class RecommendSessionView extends FrameLayout {

    private RecommendPagerView modelView;
    private HeaderView headerView;
    private LoadingView loadingLayout;
    private WaRecommendItem recommendItem;

    private RecommendInputView chatBar;

    /**
     * When non-zero, the item is given this topic and its preloaded entries are cleared.
     */
    private long topicId;

    /**
     * Volatile, so the write made on detach is seen by the response callback whichever thread runs
     * it.
     */
    private volatile boolean detached;


    public RecommendSessionView(@NonNull Context context, long lego_id, long topicId) {
        super(context);
        setBackgroundColor(LayoutUtil.getColor(R.color.stream_background));

        this.topicId = topicId;

        headerView = new HeaderView(getContext());
        addView(headerView);

        loadingLayout = new LoadingView(getContext());
        addView(loadingLayout, 0);


        chatBar = new RecommendInputView (getContext());
        addView(chatBar);

        loadSession(lego_id);
    }




    private void loadSession(long lego_id){
        // The URL carries the current user id and the lego_id as query parameters.
        StringBuilder sb = new StringBuilder();
        sb.append("https://chatbot.example/converse/user/session/by/lego_id?uid=");
        sb.append(UserManager.getInstance().getUserId());
        sb.append("&lego_id=");
        sb.append(lego_id);

        HttpClient.get(sb.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, String response) {
                // Skips all view work once detached, so no new item is built after release.
                if (detached) {
                    return;
                }
                // A transport error or an error-shaped body shows the loading view's error state.
                if (error != null || ChatSessionLoader.isErrorResponse(response)) {
                    loadingLayout.showError();
                    return;
                }

                try {
                    JSONObject resultJson = (new JSONObject(response)).optJSONObject("result");
                    RecommendCard card = ChatSessionLoader.parseTopic(resultJson);
                    // A result that parses to no card leaves the loading view as it is with no
                    // error shown.
                    if (card == null) {
                        return;
                    }
                    showRecommend(card);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingLayout.showError();
                }

            }
        });
    }

    private void showRecommend(RecommendCard card) {

        recommendItem = new WaRecommendItem(getContext(), false);
        recommendItem.setModel(card, topicId);

        //设置加载的条目为空
        if (topicId != 0){
            recommendItem.mRecycleAdapter.clear();
        }
        // The refresh layout is enabled for every loaded card, whatever the topic id.
        recommendItem.mRefreshLayout.setEnabled(true);

        recommendItem.setChatBar(chatBar);
        // Marks the item as selected. On detach only release is called, with no deselect.
        recommendItem.onSelectedChanged(true);
        loadingLayout.setContent(recommendItem);
        loadingLayout.showContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        if (recommendItem != null) {
            recommendItem.release();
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
            // Example: 1920px tall with a 150px chat bar leaves 1770px for the loading area.
            LayoutUtil.measureExactly(loadingLayout, widthSize, heightSize - chatBar.getMeasuredHeight());
        } else {
            LayoutUtil.measureExactly(loadingLayout, widthSize, heightSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layoutAt(headerView, 0, 0);

        LayoutUtil.layoutAt(loadingLayout, 0, 0);
        LayoutUtil.layoutAt(chatBar, 0, getMeasuredHeight() - chatBar.getMeasuredHeight());

    }
}
