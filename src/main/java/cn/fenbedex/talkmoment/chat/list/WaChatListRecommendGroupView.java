/*
 * Shows a recommendation card: a title over a horizontal list of group cards that can load more
 * groups from its footer. setModel clears the list and fills it from the card's JSON array. When
 * the footer asks for more, loadMore requests related groups for the current CardData and appends
 * them. The card and its list share mCurrentChatModel, so a response that arrives after the card
 * was bound to other data is dropped. mIsRequestBack gates paging, so one request runs at a time
 * and none runs after the last page.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleSpacingDecoration;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaShareUserCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatSessionLoader;
import unnamed.HttpClient;
import unnamed.ViewUtils;
import unnamed.JsonUtil;

public class WaChatListRecommendGroupView extends WaChatBasicCard {

    /**
     * The CardData whose page responses are still wanted. loadMore compares its own data against
     * it by identity.
     */
    private CardData mCurrentChatModel;

    private ContentView mContentView;

    /**
     * The top inset of the content. onMeasure reserves it twice, which leaves the same space
     * below.
     */
    private int mOffSetY = ViewUtils.dp2px(4);

    public WaChatListRecommendGroupView(Context context) {
        super(context, "commend_group");

        mContentView = new ContentView(context);
        this.addView(mContentView);
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int groupViewTop = mOffSetY;
        ViewUtils.layoutView(mContentView, 0, groupViewTop);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        ViewUtils.measureView(mContentView, measuredWidth, 0);
        setMeasuredDimension(measuredWidth, mContentView.getMeasuredHeight() + mOffSetY * 2);
    }

    @Override
    public void setModel(CardModel model) {
        mContentView.mGroupsView.setData(model);
    }

    class ContentView extends ViewGroup {
        private TextView mTitleView;
        private RecycleGroupsView mGroupsView;

        public ContentView(Context context) {
            super(context);

            mTitleView = new TextView(context);
            mTitleView.setText("为你推荐");
            mTitleView.setTextSize(14);
            mTitleView.setTextColor(0xff424242);
            this.addView(mTitleView);

            mGroupsView = new RecycleGroupsView(context);
            this.addView(mGroupsView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            mTitleView.measure(measuredWidth, 0);
            ViewUtils.measureView(mGroupsView, measuredWidth, ViewUtils.dp2px(300));

            // The height is the title plus the list plus the 16 dp gap that onLayout leaves
            // between them.
            setMeasuredDimension(measuredWidth, mTitleView.getMeasuredHeight() +
                            mGroupsView.getMeasuredHeight() + ViewUtils.dp2px(16)
            );
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The title is indented 16 dp, and the list is centered horizontally below it.
            int offsetX = ViewUtils.dp2px(16);
            int offsetY = 0;
            ViewUtils.layoutView(mTitleView, offsetX, offsetY);

            int groupsX = (getMeasuredWidth() - mGroupsView.getMeasuredWidth()) / 2;
            int groupsY = offsetY + mTitleView.getMeasuredHeight() + ViewUtils.dp2px(16);
            ViewUtils.layoutView(mGroupsView, groupsX, groupsY);
        }

        class RecycleGroupsView extends WaRecycleView<FansGroupModel> {

            /**
             * True when no request is in flight and the last page has not been reached. The footer
             * only starts a request when this is set, so at most one loadMore runs at a time.
             */
            private boolean mIsRequestBack;
            private RecycleFooterView mFooterView;

            private CardModel mCardData;

            public RecycleGroupsView(Context context) {
                super(context);

                this.setOrientation(HORIZONTAL);

                mFooterView = new RecycleFooterView(context, true);
                mFooterView.setHintText("···");
                mFooterView.setActionInterface(new FlowActions.ActionListener() {
                    @Override
                    public void onAction() {
                        // An empty list does not page. This is also the state when setData found
                        // no usable groups.
                        if (mAdapter.isEmpty())
                            return;

                        if (!mIsRequestBack)
                            return;

                        // Cleared before the request, so further footer triggers are ignored until
                        // the response comes back.
                        mIsRequestBack = false;

                        mFooterView.showLoading();

                        Object object = mCardData.getModel();
                        // Paging needs the model's CardData. It also becomes the current one, so
                        // its own response is accepted.
                        if (object instanceof CardData) {
                            CardData model = (CardData) object;
                            mCurrentChatModel = model;

                            loadMore(model);
                        }
                    }
                });

                this.setFooterView(mFooterView);
                this.addItemDecoration(new RecycleSpacingDecoration(ViewUtils.dp2px(8), 3));
            }

            @Override
            protected WaBaseRecycleItem<FansGroupModel> getItemView( ViewGroup parent, int viewType ) {
                return new WaShareUserCard(getContext(), false);
            }

            private void loadMore(final CardData data) {
                ChatSessionLoader.requestRelatedList(data.summary, data.sortOrder, new HttpClient.HttpCallback() {
                    @Override
                    public void onResponse(Exception e, String s) {
                        // A stale response for data the card no longer shows is dropped without
                        // touching the footer or the flag.
                        if (data!= mCurrentChatModel)
                            return;

                        // Set before the error checks, so a failed page can be retried from the
                        // footer.
                        mIsRequestBack = true;
                        if(e != null || s == null) {
                            mFooterView.showError();
                            return;
                        }

                        JSONArray array = JsonUtil.toJsonArray(s);
                        if (array == null) {
                            mFooterView.showError();
                            return;
                        }

                        // A page with fewer than 4 items counts as the last one. The footer shows
                        // no more and the flag stays cleared, so no further request runs. The
                        // items are still appended below. Example: 3 items are appended, and
                        // paging stops.
                        if (array.length() < 4) {
                            mFooterView.showNoMore();
                            mIsRequestBack = false;
                        }

                        ArrayList<FansGroupModel> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // An entry that fails to read is skipped without ending the page.
                            try {
                                JSONObject jsonObject = array.getJSONObject(i);
                                FansGroupModel groupModel = FansGroupManager.parseGroup(jsonObject);
                                // The reason comes from the raw object's "reason" field and is an
                                // empty string when that field is absent.
                                groupModel.reason = jsonObject.optString("reason");

                                list.add(groupModel);
                            } catch (JSONException e1) {
                            }
                        }

                        // If nothing could be parsed, the footer shows no more and nothing is
                        // appended.
                        if(list.isEmpty()) {
                            mFooterView.showNoMore();
                            return;
                        }

                        // A full page calls showLoading again, so the next footer trigger can
                        // fetch the following page.
                        if (array.length() >= 4)
                            mFooterView.showLoading();
                        mAdapter.addAll(list);
                    }
                });
            }

            public void setData(CardModel cardModel) {
                // Returns to the first item before replacing the data, so a reused view does not
                // open mid-list.
                if(mAdapter.size() > 0)
                this.scrollToPosition(0);


                this.mCardData = cardModel;

                Object object = mCardData.getModel();
                // Only a CardData model becomes current. Otherwise the previous current value
                // stays.
                if(object instanceof CardData)
                   WaChatListRecommendGroupView.this.mCurrentChatModel = (CardData)object;

                // Resets paging for the new data: requests are allowed again, and the old items
                // and footer state are cleared.
                mIsRequestBack = true;
                mAdapter.clear();
                mFooterView.reset();

                ArrayList<FansGroupModel> fansList = new ArrayList<>();

                try{
                    // If the JSON breaks partway, the entries read before the error are still
                    // shown, because the list is added after the try.
                    JSONArray jsonArray = new JSONArray(cardModel.getData());

                    for(int i=0; i<jsonArray.length(); i++)
                    {
                        JSONObject tempObject = jsonArray.getJSONObject(i);
                        String tempSummary = tempObject.optString("group");
                        // Entries whose "group" id is empty are skipped.
                        if (JsonUtil.isEmpty(tempSummary))
                            continue;


                        FansGroupModel tempModel = new FansGroupModel();
                        tempModel.groupId = tempSummary;
                        tempModel.name = tempObject.optString("name");
                        tempModel.avatarUrl = tempObject.optString("avatar");
                        tempModel.intro = tempObject.optString("desc");
                        tempModel.reason = tempObject.optString("reason");

                        fansList.add(tempModel);
                    }

                } catch (JSONException e) {}

                // With no entries the list stays empty, and the footer will not page.
                if(fansList.isEmpty())
                    return;

                mAdapter.addAll(fansList);
            }

        }
    }
}
