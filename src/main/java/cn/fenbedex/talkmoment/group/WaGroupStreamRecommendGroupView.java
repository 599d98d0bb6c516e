/*
 * Shows a "recommended for you" card: a title above a horizontal recycler of fan-group cards.
 * setModel passes the CardData to RecycleGroupsView.setData, which resets the list and fills it
 * from the JSON array stored in the card's title. Tapping the footer pages in related groups
 * through ChatSessionLoader, using the ChatModel held in the card's extra. mCurrentChatModel
 * records which card's request is current, and the response callback drops any answer whose model
 * no longer matches.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.chat.data.ChatModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleSpacingDecoration;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaShareUserCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatSessionLoader;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class WaGroupStreamRecommendGroupView extends WaGroupStreamBasicCard {
    private ContentView mContentView;
    /**
     * Vertical padding above and below the content. It is added twice to the height and is
     * currently 0dp.
     */
    private int mOffSetY = LayoutUtil.dp2px(0);

    public WaGroupStreamRecommendGroupView(final Context context) {
        super(context, 1);
        mContentView = new ContentView(context);
        addView(mContentView);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        LayoutUtil.measure(mContentView, w, 0);
        setMeasuredDimension(w, mContentView.getMeasuredHeight() + mOffSetY * 2);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int y = mOffSetY;
        LayoutUtil.layout(mContentView, x, y);
    }

    @Override
    public void setModel(CardData cardData) {
        super.setModel(cardData);
        mContentView.groupsView.setData(cardData);
    }

    class ContentView extends ViewGroup {
        private TextView title;
        private RecycleGroupsView groupsView;

        public ContentView(Context context) {
            super(context);
            title = new TextView(context);
            addView(title);
            title.setText("为你推荐");
            title.setTextSize(14);
            title.setTextColor(0xff424242);

            groupsView = new RecycleGroupsView(context);
            addView(groupsView);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            title.measure(w, 0);
            LayoutUtil.measure(groupsView, w, LayoutUtil.dp2px(300));

            // The height is the title plus the list plus a 16dp gap; onLayout uses the same gap to
            // place the list.
            setMeasuredDimension(w, title.getMeasuredHeight() + groupsView.getMeasuredHeight() + LayoutUtil.dp2px(16));
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = LayoutUtil.dp2px(16);
            int y = 0;
            LayoutUtil.layout(title, x, y);

            // Centres the list horizontally in case it measures narrower than the row.
            x = (getMeasuredWidth() - groupsView.getMeasuredWidth()) / 2;
            y = 0 + title.getMeasuredHeight() + LayoutUtil.dp2px(16);
            LayoutUtil.layout(groupsView, x, y);
        }
    }

    /**
     * The current card's ChatModel, set by setData and by the footer action. The request callback
     * compares it by identity to reject stale responses.
     */
    private ChatModel mCurrentChatModel;

    class RecycleGroupsView extends WaRecycleView<FansGroupModel> {
        private CardData mCardData;
        private RecycleFooterView mFooterView;
        /**
         * True when no page request is in flight. It is set false when a request starts and true
         * when a response for the current model arrives; setData also resets it.
         */
        private boolean mIsRequestBack;

        public RecycleGroupsView(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            mFooterView = new RecycleFooterView(context, true);
            mFooterView.setHintText("···");
            mFooterView.setActionInterface(new FlowActions.ActionListener() {
                @Override
                public void onAction() {
                    // Paging starts only when the list already has groups and no earlier request
                    // is still pending.
                    if (mAdapter.isEmpty()) {
                        return;
                    }
                    if (!mIsRequestBack) {
                        return;
                    }
                    mIsRequestBack = false;
                    mFooterView.showLoading();

                    Object extra = mCardData.extra;
                    if (extra instanceof ChatModel) {
                        mCurrentChatModel = (ChatModel) extra;
                        loadMore(mCurrentChatModel);
                    }
                }
            });
            setFooterView(mFooterView);
            addItemDecoration(new RecycleSpacingDecoration(LayoutUtil.dp2px(8), 3));
        }

        private void loadMore(final ChatModel chatModel) {
            // Asks for groups related to the ChatModel's summary and sortOrder; results arrive in
            // the callback below.
            ChatSessionLoader.requestRelatedList(chatModel.summary, chatModel.sortOrder, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception error, String data) {
                    // 已切换到其他卡片数据, 忽略过期的返回
                    if (chatModel != mCurrentChatModel) {
                        return;
                    }
                    // Any response for the current model clears the in-flight flag, even a failed
                    // one, so the footer can be tapped again.
                    mIsRequestBack = true;
                    if (error != null || data == null) {
                        mFooterView.showError();
                        return;
                    }

                    JSONArray jsonArray = StringUtils.parseJsonArray(data);
                    if (jsonArray == null) {
                        mFooterView.showError();
                        return;
                    }
                    // Fewer than 4 results mark the last page but are still appended. For example,
                    // 3 groups show "no more" and are then added; 4 or more switch the footer back
                    // to loading at the check below.
                    if (jsonArray.length() < 4) {
                        mFooterView.showNoMore();
                    }
                    List<FansGroupModel> list = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entries that fail to parse are skipped one by one; the rest of the page
                        // still loads.
                        try {
                            JSONObject group = jsonArray.getJSONObject(i);
                            FansGroupModel groupModel = FansGroupManager.parseGroup(group);
                            groupModel.reason = group.optString("reason");
                            list.add(groupModel);
                        } catch (JSONException ignored) {
                        }
                    }
                    // An empty array, or one in which every entry failed to parse, ends paging.
                    if (list.isEmpty()) {
                        mFooterView.showNoMore();
                        return;
                    }
                    if (jsonArray.length() >= 4) {
                        mFooterView.showLoading();
                    }
                    mAdapter.addAll(list);
                }
            });
        }

        @Override
        protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int position) {
            // Every item is a WaShareUserCard; the list has only one item type.
            return new WaShareUserCard(getContext(), false);
        }

        public void setData(CardData cardData) {
            // The view is reused across cards, so it scrolls back to the start before the old
            // groups are cleared.
            if (mAdapter.size() > 0) {
                scrollToPosition(0);
            }
            mCardData = cardData;
            if (mCardData.extra instanceof ChatModel) {
                mCurrentChatModel = (ChatModel) mCardData.extra;
            } else {
                // With no ChatModel, any pending response from the previous card fails the
                // identity check and is ignored.
                mCurrentChatModel = null;
            }
            // Resets the request guard and the footer so paging starts fresh for this card.
            mIsRequestBack = true;
            mAdapter.clear();
            mFooterView.reset();

            // The title holds a JSON array of group objects. Entries with an empty "group" value
            // are skipped. A parse error stops the loop, but entries already parsed are kept.
            String cardDataStr = cardData.getTitle();
            List<FansGroupModel> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(cardDataStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String groupNo = object.optString("group");
                    if (StringUtils.isEmpty(groupNo)) {
                        continue;
                    }

                    // Fields from parseGroup are then overwritten by the "group", "name",
                    // "avatar", "desc" and "reason" keys of the same object.
                    FansGroupModel model = FansGroupManager.parseGroup(object);
                    model.groupId = groupNo;
                    model.name = object.optString("name");
                    model.avatarUrl = object.optString("avatar");
                    model.intro = object.optString("desc");
                    model.reason = object.optString("reason");
                    list.add(model);

                }
            } catch (JSONException ignored) {
            }
            if (list.isEmpty()) {
                // With no groups the adapter stays empty, so the footer action also does nothing
                // for this card.
                return;
            }
            mAdapter.addAll(list);
        }
    }

}
