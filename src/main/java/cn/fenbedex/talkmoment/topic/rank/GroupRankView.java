/*
 * Shows a topic's group ranking page: a header with title bar, attention score and a podium of the
 * top three groups, then a pull-to-refresh list of the other groups inside a loading/empty/error
 * state view, and a gift panel that slides up from the bottom. getGroupTopic fetches the ranking,
 * rebuilds the topic and splits its groups between the podium and the list. Row views and the
 * podium both receive this page as their RankClickListener, so a rank-button tap reaches
 * selectItem, which remembers the item and animates the panel in. Sending a gift posts to the
 * server, updates the selected model and refetches the ranking, and that reload closes the panel
 * again. panelOffset, written by the animators and read in onLayout, is the shared state that
 * positions the panel, and all children are measured and placed by hand.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.EmptyConfig;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;
import unnamed.UserManager;

public class GroupRankView extends FrameLayout implements RankClickListener {

    /**
     * Replaced by a fresh object on each successful fetch; its id builds the next request URL and
     * its groups list holds ranks 4 and up.
     */
    private TopicRankItem topic ;
    /**
     * Ranks 1 to 3 from the latest successful fetch, handed to the podium view.
     */
    private ArrayList<TopicGroupModel> top3Groups;

    private View topBackground;
    /**
     * Row whose rank button opened the gift panel, or null while the panel is closed; sendGift
     * reads its model, and hidePanel unchecks its button and clears it.
     */
    private WaGroupRankItemView selectedItem;
    private TextView attentionText ;
    private TitleBar2 titleBar ;
    private WaTop3GroupView top3View;
    private WaRecycleView recycleView ;
    private WaRecycleAdapter adapter;
    private WaPullRecycleView pullRecycleView;
    private LoadingView stateView;
    private WaGiveGiftView giftView;
    private View maskView;

    private int margin;
    /**
     * Height of the podium band; it is also part of the header background and is subtracted from
     * the list's height.
     */
    private int headerHeight;
    /**
     * Distance the gift panel travels; the mask covers everything above it.
     */
    private int giftPanelHeight;

    /**
     * Pixels of the gift panel above the bottom edge, from 0 (just below the view, hidden) to
     * giftPanelHeight (fully shown).
     */
    private int panelOffset = 0;
    private ChatBeanManager.ChatBeanListener beanListener;

    /**
     * Children draw in the order they are added, so the mask, added last, sits over the header and
     * list and catches touches outside the panel.
     */
    public GroupRankView(@NonNull Context context, TopicRankItem topic) {
        super(context);

        this.topic = topic;

        margin = LayoutUtil.dpToPx(16);
        headerHeight = LayoutUtil.dpToPx(192);
        giftPanelHeight = LayoutUtil.dpToPx(164);

        topBackground = new View(context);
        topBackground.setBackgroundResource(R.drawable.group_rank_header_background);
        addView(topBackground);

        titleBar = new TitleBar2(context);
        titleBar.setTitle(topic.text + "榜单");
        titleBar.setBgAlpha(0);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        addView(titleBar);

        attentionText = new TextView(context);
        attentionText.setText("关注度 " + topic.score);
        attentionText.setTextSize(12);
        attentionText.setTextColor(Color.WHITE);
        attentionText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(attentionText);

        top3View = new WaTop3GroupView(context);
        top3View.setRankListener(this);
        addView(top3View);

        // Every list row is a WaGroupRankItemView given this page as its click listener.
        recycleView = new WaRecycleView<TopicGroupModel>(context) {
            @Override
            protected WaBaseRecycleItem<TopicGroupModel> getItemView(ViewGroup parent, int viewType) {
                return new WaGroupRankItemView(context, GroupRankView.this);
            }
        };

        adapter = recycleView.getAdapter();
        recycleView.setHeaderView(new View(context));
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycleView.setLayoutManager(layoutManager);

        pullRecycleView = new WaPullRecycleView(context, recycleView);
        pullRecycleView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroupTopic();
            }
        });

        // Only rank rows open a group; a click from any other view type is ignored.
        recycleView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View v) {
                if (!(v instanceof WaGroupRankItemView)) {
                    return ;
                }

                TopicGroupModel model = (TopicGroupModel) ((WaGroupRankItemView) v).mModel;
                FansGroupManager.getInstance().enterGroupById(context, model.groupId);
            }
        });

        EmptyConfig config = new EmptyConfig();
        config.iconResId = R.drawable.empty_icon_default;
        config.tip = "还没有上榜的圈子";

        // The state view wraps the pull list, so loading, empty and error screens replace only the
        // list area, not the header.
        stateView = new LoadingView(context);
        stateView.setContent(pullRecycleView);
        stateView.enableEmptyView();
        stateView.setConfig(config);
        // Retry shows the spinner first, because getGroupTopic switches to content or error only
        // when the reply arrives.
        stateView.setOnRetryListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                stateView.showLoading();
                getGroupTopic();
            }
        });
        addView(stateView);

        giftView = new WaGiveGiftView(context);
        // A send with no gift chosen delivers null and is dropped here.
        giftView.setOnClickSendButtonListener(new WaGiveGiftView.OnGiftSendListener() {
            @Override
            public void onGiftSend(RankStat selectedRankStat) {
                if(selectedRankStat != null){
                    sendGift(selectedRankStat);
                }
            }
        });
        addView(giftView);

        // Transparent and gone at first; while visible it consumes every touch and closes the
        // panel, so the list beneath can't be scrolled or tapped during gifting.
        maskView = new View(getContext());
        maskView.setBackground(null);
        maskView.setVisibility(GONE);
        maskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hidePanel();

                return true;
            }
        });
        addView(maskView);

        setBackgroundColor(Color.WHITE);

        // Heard while the page is attached.
        beanListener = new ChatBeanManager.ChatBeanListener() {
            @Override
            public void onBeanCountChanged(int chatBeanCount) {
                giftView.setChatBean(chatBeanCount);
            }

            @Override
            public void onBeanListChanged(ArrayList<ChatBeanModel> arrayList) {
            }

            @Override
            public void onBeanUpdate(int i) {
            }
        };

        // The first load starts at construction, before the view is attached, with the spinner
        // showing.
        stateView.showLoading();
        getGroupTopic();
    }

    /**
     * Registration is tied to attach and detach so the manager holds the listener only while the
     * page is on screen, and a re-attached page listens again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ChatBeanManager.getInstance().addListener(beanListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ChatBeanManager.getInstance().removeListener(beanListener);
    }

    @Override
    public void selectItem(WaGroupRankItemView itemView) {
        selectedItem = itemView;
        showPanel();
    }


    /**
     * Animates panelOffset from 0 to giftPanelHeight over 500 ms, requesting a layout each frame
     * so onLayout lifts the panel; when the offset reaches 164 the panel's top sits 164 px above
     * the bottom edge.
     */
    public void showPanel() {
        maskView.setVisibility(VISIBLE);
        giftView.setVisibility(VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, giftPanelHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                panelOffset = (int) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Clears the chosen gift and the row's checked button, hides the mask at once, then slides the
     * panel down to offset 0; giftView stays VISIBLE but ends below the bottom edge.
     */
    public void hidePanel() {
        giftView.clearSelection();
        if (selectedItem != null) {
            selectedItem.getRankTopBtn().setChecked(false);
            selectedItem = null;
        }
        maskView.setVisibility(GONE);
        ValueAnimator animator = ValueAnimator.ofInt(giftPanelHeight, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                panelOffset = (int) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * On err_no 0 the topic and both group lists are rebuilt; after either branch the podium, list
     * and score are refreshed from the current fields. Any parse failure falls to the catch, which
     * shows the error state and stops the pull spinner.
     */
    public void getGroupTopic() {
        String url = "https://chatbot.api.example/group/topics/get/topic?topic_id=" + topic.id;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getInt("err_no") == 0) {
                        stateView.showContent();

                        // A new object replaces the one passed to the constructor, so fields not
                        // read from the reply are not carried over.
                        topic = new TopicRankItem();
                        JSONObject result = object.getJSONObject("result");
                        topic.id = result.getInt("topic_id");
                        topic.text = result.getString("text");
                        topic.display = result.getString("display");
                        topic.subroot = result.getString("subroot");
                        topic.score = result.getInt("score");
                        topic.size = result.getInt("size");
                        topic.groups = new ArrayList<>();

                        top3Groups = new ArrayList<>();
                        JSONArray groups = result.getJSONArray("groups");
                        for (int i = 0; i < groups.length(); i++) {
                            TopicGroupModel model = new TopicGroupModel();

                            JSONObject obj = groups.getJSONObject(i);
                            // Rank follows the server's array order: index 0 is rank 1.
                            model.rank = i + 1;

                            model.groupId = obj.getString("group");
                            model.avatarUrl = obj.getString("avatar");
                            model.name = obj.getString("name");
                            model.description = obj.getString("desc");
                            model.fansCount = obj.getInt("fans_count");
                            model.score = obj.getInt("score");
                            model.size = obj.getInt("size");

                            // the first three groups go to the podium view, the rest to the list
                            if(i < 3) {
                                top3Groups.add(model);
                            } else {
                                topic.groups.add(model);
                            }
                        }
                    } else {
                        stateView.showError();
                    }

                    top3View.setTop3GroupRankModel(top3Groups);
                    adapter.replaceWith(topic.groups);

                    attentionText.setText("关注度: " + topic.score);

                    // A selection still present here means the reload follows a gift. Rows ranked
                    // 3 or better are on the podium and need no scroll; rank 7 scrolls the list to
                    // position 4.
                    if(selectedItem != null) {
                        if (((TopicGroupModel)selectedItem.mModel).rank > 3) {
                            recycleView.scrollToPosition(((TopicGroupModel)selectedItem.mModel).rank - 3);
                        }

                        // This must come after the scroll, because hidePanel sets selectedItem to
                        // null.
                        hidePanel();
                    }

                    if (pullRecycleView.isRefreshing()) {
                        pullRecycleView.setRefreshing(false);
                    }
                } catch (Exception ex) {
                    stateView.showError();
                    pullRecycleView.setRefreshing(false);
                }
            }
        }) ;
    }

    /**
     * Posts the chosen gift name for the selected row's group together with the current user id;
     * with no selection it only closes the panel. model is captured before the request so the
     * reply updates the row that was selected when the gift was sent.
     */
    public void sendGift(RankStat selectedRankStat) {
        if(selectedItem == null){
            hidePanel();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", UserManager.getInstance().getUserId());
            jsonObject.put("gift_name", selectedRankStat.name);
            jsonObject.put("group", ((TopicGroupModel)selectedItem.mModel).groupId);
            String url = "https://chatbot.api.example/group/score/give/gift";
            final TopicGroupModel model = (TopicGroupModel) selectedItem.mModel;
            HttpClient.post(url, jsonObject.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String s) {
                    try {
                        JSONObject  object = new JSONObject(s);
                        // There are two error levels: err_no for the request and
                        // result.error.err_code for the gift. The group's new figures and the
                        // user's remaining bean total are applied only when both are 0; a nonzero
                        // err_code shows its err_msg as a toast.
                        if(object.getInt("err_no") == 0){
                            JSONObject result = object.getJSONObject("result");
                            JSONObject error = result.getJSONObject("error");
                            if(error.getInt("err_code") == 0){
                                JSONObject group = result.getJSONObject("group");
                                model.groupId = group.getString("group");
                                model.avatarUrl = group.getString("avatar");
                                model.name = group.getString("name");
                                model.description = group.getString("desc");
                                model.fansCount = group.getInt("fans_count");
                                model.score = group.getInt("score");
                                model.size = group.getInt("size");

                                giftView.setChatBean(result.getInt("total_bean"));
                            } else{
                                String errMsg = error.getString("err_msg");
                                StringUtils.showToast(getContext(), errMsg);
                            }
                        }

                        // Runs for every reply that parses, success or not, so the list redraws
                        // and the ranking reloads; that reload also closes the panel.
                        adapter.notifyDataSetChanged();
                        getGroupTopic();
                    } catch (Exception e1) {
                        StringUtils.showToast(getContext(), "赠送失败");
                        if (selectedItem != null) {
                            hidePanel();
                        }
                        getGroupTopic();
                    }
                }
            });
        } catch (Exception exception) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.measure(titleBar, width, 0);
        LayoutUtil.measure(topBackground, width, margin + headerHeight + titleBar.getMeasuredHeight());
        LayoutUtil.measure(attentionText, width - margin * 2, margin);
        LayoutUtil.measure(top3View, width, headerHeight);
        LayoutUtil.measure(stateView, width, height - margin - headerHeight - titleBar.getMeasuredHeight());
        LayoutUtil.measure(maskView, width, height - giftPanelHeight);
        LayoutUtil.measure(giftView, width, giftPanelHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int y = 0;
        LayoutUtil.layout(topBackground, x, y);

        // The mask is laid out only while it is visible.
        if (maskView.getVisibility() == VISIBLE) {
            LayoutUtil.layout(maskView, x, y);
        }

        LayoutUtil.layout(titleBar, x, y);
        x = margin;
        y += titleBar.getMeasuredHeight();
        LayoutUtil.layout(attentionText, x, y);

        x = 0;
        y += margin;
        LayoutUtil.layout(top3View, x, y);

        y += headerHeight;
        LayoutUtil.layout(stateView, x, y);

        y = getMeasuredHeight() - panelOffset;
        LayoutUtil.layout(giftView, x, y);
    }
}
