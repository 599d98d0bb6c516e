/*
 * Shows one group's related groups under a title bar: a header and rows for its child groups, then
 * a header and rows for its parent groups. Construction builds the list and starts
 * loadRelationships at once. That method rewrites group.relations in place on the model passed in,
 * then fills the adapter through buildItems. Each group row's action deletes the relation through
 * FansGroupManager, and on success drops the row and updates the same relations lists and counts.
 * Each header's "添加" opens a RelatedGroupSelectorView for the same group.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.search.RelatedGroupSelectorView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;

public class WaFansGroupRelationshipView extends FrameLayout {

    /**
     * The recycler's own adapter, captured at the end of the constructor. The item decoration
     * reads it only during layout, by which time it is set.
     */
    private WaRecycleAdapter<FansGroupModel, ?> adapter;
    private WaRecycleView<FansGroupModel> recycleView;

    private TitleBar2 titleBar;
    /**
     * The caller's model. Its relations object is replaced or edited here, so the caller sees the
     * changes.
     */
    private FansGroupModel group;

    public WaFansGroupRelationshipView(@NonNull Context context, FansGroupModel group) {
        super(context);

        this.group = group;

        setBackgroundColor(0xFFF1F3F5);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("圈子关系");

        addView(titleBar);

        recycleView = new WaRecycleView<FansGroupModel>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
                // Type 0 is a group row; any other type, in practice 100100 from getViewType, gets
                // a header.
                if(viewType == 0) {

                    final WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());

                    // The checker returns true for every model, so every group row offers the
                    // action.
                    item.setActionParams("解除关系", "已邀请", new WaSelfFansGroupViewItem.ActionAvailableChecker() {
                        @Override
                        public boolean isActionAvailable(FansGroupModel m) {
                            return true;
                        }
                    }, new OnSafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {

                            String parentId, childId;
                            // The direction depends on the row's side. Example: for group A and
                            // child row B the call is deleteRelation(B, A); for parent row P it is
                            // deleteRelation(A, P).
                            if(item.getModel().isChild) {
                                parentId = group.groupId;
                                childId = item.getModel().groupId;
                            }else {
                                childId = group.groupId;
                                parentId = item.getModel().groupId;
                            }

                            FansGroupManager.deleteRelation(childId, parentId, new ErrorCallback() {
                                @Override
                                public void onComplete(Exception e) {

                                    // The toasts and list changes are posted to this view's
                                    // thread, whether the call failed or succeeded.
                                    if(e != null) {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                StringUtils.showToast(getContext(), "解除关系失败");
                                            }
                                        });
                                        return;
                                    }

                                    post(new Runnable() {
                                        @Override
                                        public void run() {

                                            StringUtils.showToast(getContext(), "解除关系成功");
                                            recycleView.getAdapter().remove(item.getModel());

                                            // remove matches by equals. The child list is tried
                                            // first; only if the model is not there is the parent
                                            // list tried, and the matching count drops by one.
                                            if(group.relations.children.remove(item.getModel())) {
                                                group.relations.childCount--;
                                            }else if(group.relations.parents.remove(item.getModel())) {
                                                group.relations.parentCount--;
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });

                    return item;
                }

                return new RelationshipItemHeader(getContext());
            }

            @Override
            protected int getViewType(int position) {
                if (mAdapter.get(position).isHeader) {
                    return 100100;
                } else {
                    return 0;
                }
            }
        };

        // Gives an 8 dp bottom gap to the item just before the second header, so the child section
        // ends with space before the parent header. Example: [child header, c1, c2, parent header,
        // p1] gives c2 the gap. With no children, [child header, parent header] gives the first
        // header the gap.
        recycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                int position = adapter.indexOf(((WaBaseRecycleItem<FansGroupModel>)view).mModel);
                int childHeaderPosition = -1;

                int headerNumber = 0;
                // Scans the whole adapter for every item offset. headerNumber 1 means the header
                // now found is the second one.
                for(FansGroupModel model: adapter) {
                    if(model.isHeader) {
                        if(headerNumber == 1) {
                            childHeaderPosition = adapter.indexOf(model) - 1;
                        }
                        headerNumber++;
                    }
                }

                // While the adapter holds no second header, childHeaderPosition stays -1 and every
                // item gets the default offsets.
                if(childHeaderPosition >= 0 && childHeaderPosition == position) {
                    outRect.bottom = LayoutUtil.dp(8);
                }else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });

        adapter = recycleView.getAdapter();
        addView(recycleView);
        // Loading starts in the constructor, not on attach.
        loadRelationships();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar gets an unspecified height, and the list gets exactly the rest of the
        // height below it.
        titleBar.measure(widthMeasureSpec, 0);

        LayoutUtil.measureExactly(recycleView, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(titleBar, 0, 0);
        LayoutUtil.layoutAt(recycleView, 0, titleBar.getBottom());
    }

    private void loadRelationships() {
        FansGroupManager.loadRelatedGroups(group.groupId, new PairCallback<List<FansGroupModel>, List<FansGroupModel>>() {
            @Override
            public void onResult(final List<FansGroupModel> children, final List<FansGroupModel> parents) {

                // Only when both lists are null is nothing changed. A single null side ends up as
                // an empty list below.
                if(children == null && parents == null) return;

                post(new Runnable() {
                    @Override
                    public void run() {
                        // Missing objects are created, then both lists are cleared and refilled,
                        // so the counts below always equal the list sizes.
                        if(group.relations == null) {
                            group.relations = new FansGroupModel.Relations();
                        }
                        if(group.relations.children == null) {
                            group.relations.children = new ArrayList<>();
                        }
                        group.relations.children.clear();
                        if(children != null) {
                            group.relations.children.addAll(children);
                        }
                        if(group.relations.parents == null) {
                            group.relations.parents = new ArrayList<>();
                        }

                        group.relations.parents.clear();
                        if(parents != null) {
                            group.relations.parents.addAll(parents);
                        }
                        group.relations.parentCount = group.relations.parents.size();
                        group.relations.childCount = group.relations.children.size();

                        // The built items are appended; the adapter is not cleared first.
                        adapter.addAll(buildItems(group.relations.parents, group.relations.children));
                    }
                });
            }
        });
    }

    /**
     * Tags every child with isChild true and every parent with false; these are the same objects
     * held in group.relations. It returns the child header, the children, the parent header and
     * the parents, in that order.
     */
    private List<FansGroupModel> buildItems(List<FansGroupModel> parent, List<FansGroupModel> child) {

        for(FansGroupModel model: child) {
            model.isChild = true;
        }

        for(FansGroupModel model: parent) {
            model.isChild = false;
        }

        List<FansGroupModel> mm = new ArrayList<>();
        FansGroupModel model = new FansGroupModel();
        model.isHeader = true;
        // The titles end in the three characters "的子圈" or "的父圈", which RelationshipItemHeader
        // splits off as its tag.
        model.headerTitle = group.name + "的子圈";
        mm.add(model);

        if(child != null) {
            mm.addAll(child);
        }

        model = new FansGroupModel();
        model.isHeader = true;
        model.headerTitle = group.name + "的父圈";
        mm.add(model);

        if(parent != null) {
            mm.addAll(parent);
        }
        return mm;
    }

    class RelationshipItemHeader extends WaBaseRecycleItem<FansGroupModel> {

        private final int mHeight = LayoutUtil.dp(46);

        private TextView mTitle;
        private TextView mTag;
        private TextView mAdd;

        public RelationshipItemHeader(Context context) {
            super(context);

            setBackgroundColor(Color.WHITE);

            mTitle = new TextView(context);
            mTitle.setTextColor(0xFF424242);
            mTitle.setTextSize(16);
            mTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTitle.setSingleLine();
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            addView(mTitle);

            mTag = new TextView(context);
            mTag.setTextColor(0xFF424242);
            mTag.setTextSize(16);
            mTag.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            addView(mTag);

            mAdd = new TextView(context);
            mAdd.setTextColor(0xFF117BFD);
            mAdd.setTextSize(16);
            mAdd.setText("添加");

            addView(mAdd);
        }

        @Override
        protected void onModelChanged(final FansGroupModel model) {

            if(model == null) return;

            // The last three characters form the tag. Example: "摄影的子圈" shows "摄影" as the title and
            // "的子圈" as the tag. The title must have at least three characters.
            mTitle.setText(model.headerTitle.substring(0, model.headerTitle.length() - 3));
            mTag.setText(model.headerTitle.substring(model.headerTitle.length() - 3));

            mAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // isChild ends true only for a title ending in "父圈", so "添加" on the parent
                    // header passes 1 and on the child header passes 2.
                    boolean isChild = false;

                    if(!model.headerTitle.endsWith("子圈") && model.headerTitle.endsWith("父圈")) {
                        isChild = true;
                    }

                    int fill = isChild ? 1 : 2;

                    RelatedGroupSelectorView selectorView = new RelatedGroupSelectorView(getContext(), fill, group);

                    AppController.getInstance().showView(selectorView);
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int w = MeasureSpec.getSize(widthMeasureSpec);

            mAdd.measure(0, 0);
            mTag.measure(0, 0);
            // The title may use the width left after "添加", the tag and three 16 dp gaps. Example:
            // with w 1080, add 100, tag 150 and 16 dp as 48 px, that is 1080 - 100 - 144 - 150 =
            // 686 px at most.
            mTitle.measure(MeasureSpec.makeMeasureSpec(w - mAdd.getMeasuredWidth() - LayoutUtil.dp(16) * 3 - mTag.getMeasuredWidth(), MeasureSpec.AT_MOST), 0);

           setMeasuredDimension(w, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The title's bottom sits 8 dp above the bottom of the 46 dp row. The tag follows the
            // title directly, and "添加" is right-aligned 16 dp in on the same top line.
            LayoutUtil.layoutAt(mTitle, LayoutUtil.dp(16), getMeasuredHeight() - mTitle.getMeasuredHeight() - LayoutUtil.dp(8));
            LayoutUtil.layoutAt(mTag, mTitle.getRight(), mTitle.getTop());
            LayoutUtil.layoutAt(mAdd, getMeasuredWidth() - LayoutUtil.dp(16) - mAdd.getMeasuredWidth(), getMeasuredHeight() - mTitle.getMeasuredHeight() - LayoutUtil.dp(8));
        }
    }
}
