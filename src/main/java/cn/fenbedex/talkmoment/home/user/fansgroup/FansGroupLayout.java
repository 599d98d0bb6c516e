/*
 * Shows a list of fan groups inside a swipe-refresh container, with a create-group hint card laid
 * over it when the list is empty. Rows come either all at once through setData or page by page
 * from a DataProvider, whose listener adds each page to the shared adapter and switches the
 * footer, empty state and hint. The mode chosen at construction decides whether each row offers a
 * button that sends a child or parent relation application for the host group, and whether the
 * host group's own entry is filtered out of incoming data. initLoadMore must run before setData,
 * clearAll or any provider page arrives, because all of them use the footer it creates.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.card_feature.talk.TalkItemDecoration;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityRouter;
import unnamed.DataListener;
import unnamed.DataProvider;
import unnamed.EmptyConfig;
import unnamed.JsonUtil;
import unnamed.LoadingView;
import unnamed.OnSafeClickListener;
import unnamed.ViewUtils;

public class FansGroupLayout extends SwipeRefreshLayout {
    /**
     * Horizontal inset of the empty hint card, 40dp on each side; also its left position in
     * onLayout.
     */
    private int padding;

    //适配器
    private WaRecycleAdapter adapter;
    private RecycleFooterView loadMoreView;
    private WaRecycleView<FansGroupModel> recycleView;
    private CreateGroupHintView emptyView;
    private LoadingView contentView;
    private DataProvider<FansGroupModel> provider;
    /**
     * Makes the first non-empty page scroll the list to the top; cleared after that page.
     */
    private boolean firstLoad = true;

    //0 无操作、1 成为子圈、2 收为子圈
    private int mode = 0;
    /**
     * Host group whose groupId is sent with relation applications and removed from loaded lists;
     * null forces mode 0.
     */
    private FansGroupModel group;

    public FansGroupLayout(Context context, WaRecycleView.OnItemClickListener listener, int mode, FansGroupModel group) {
        super(context);

        this.group = group;
        this.mode = mode;
        // Both action modes use group.groupId, so without a group the layout falls back to mode 0 and
        // rows get no action button.
        if (this.group == null) {
            this.mode = 0;
        }

        padding = ViewUtils.dp2px(40);
        setBackgroundColor(0xffffffff);

        // Rows are built here rather than by a separate class so each one can read the current
        // mode and host group when it is created.
        recycleView = new WaRecycleView<FansGroupModel>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
                final WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());
                if (FansGroupLayout.this.mode != 0) {
                    if (FansGroupLayout.this.mode == 1) {
                        // Mode 1 passes the host group first and the tapped row's group second;
                        // the availability checker accepts every row.
                        item.setActionParams("成为子圈", "", new WaSelfFansGroupViewItem.ActionAvailableChecker() {
                            @Override
                            public boolean isActionAvailable(FansGroupModel model) {
                                return true;
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row's model is read at click time, so a recycled row sends
                                // the group it currently shows.
                                FansGroupManager.sendChildRelationApplication(group.groupId, item.getModel().groupId, new ErrorCallback() {
                                    @Override
                                    public void onResult(Exception e) {
                                        // Only a successful request gives feedback; a failed one
                                        // shows nothing.
                                        if (e == null) {
                                            JsonUtil.showToast(getContext(), "申请已发送");
                                        }
                                    }
                                });
                            }
                        });
                    } else if (FansGroupLayout.this.mode == 2) {
                        item.setActionParams("收为子圈", "", new WaSelfFansGroupViewItem.ActionAvailableChecker() {
                            @Override
                            public boolean isActionAvailable(FansGroupModel model) {
                                return true;
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Mode 2 uses the opposite argument order to mode 1: the tapped
                                // row's group first, the host group second.
                                FansGroupManager.sendParentRelationApplication(item.getModel().groupId, group.groupId, new ErrorCallback() {
                                    @Override
                                    public void onResult(Exception e) {
                                        if (e == null) {
                                            JsonUtil.showToast(getContext(), "申请已发送");
                                        }
                                    }
                                });
                            }
                        });
                    }
                }

                return item;
            }
        };

        recycleView.addItemDecoration(new TalkItemDecoration(context));
        recycleView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object object, View view) {
                // The outside listener is optional and runs first; the group is opened whether or
                // not it exists.
                if (listener != null) {
                    listener.onItemClick(object, view);
                }

                FansGroupManager.getInstance().enterGroupById(context, ((FansGroupModel) object).groupId);
            }
        });
        adapter = recycleView.getAdapter();

        EmptyConfig config = new EmptyConfig();
        config.text = "还没有这个领域的圈子哦～";
        config.iconResId = R.drawable.no_data;
        config.offset = ViewUtils.dp2px(40);

        // The LoadingView wraps the list and shows the empty config's text and icon when
        // showEmpty(true) is called.
        contentView = new LoadingView(context);
        contentView.setContent(recycleView);
        contentView.showLoading();
        contentView.setConfig(config);
        contentView.showLoading();

        // Turns off the pull-to-refresh gesture; this container is used only to hold the content
        // and hint.
        setEnabled(false);
        addView(contentView);

        emptyView = new CreateGroupHintView(context);
        // Stays hidden until a load reports that no group exists.
        emptyView.setVisibility(View.GONE);
        addView(emptyView);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measureView(contentView, width, height);
        // A height of 0 is an unspecified spec, so the card picks its own 40dp row height; on a
        // 360dp-wide screen it gets 360 - 2 × 40 = 280dp of width.
        ViewUtils.measureView(emptyView, width - padding * 2, 0);

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layoutView(contentView, 0, 0);

        int x = padding;
        // The card is placed at a fixed 200dp from the top, over the empty-state area of the
        // content view.
        int y = ViewUtils.dp2px(200);
        ViewUtils.layoutView(emptyView, x, y);
    }

    /**
     * Replaces every row with the given list, which must be an ArrayList of FansGroupModel or
     * null, and shows the empty state for null or an empty list.
     */
    public void setData(Object object) {
        if (mode != 0) {
            // With an action mode the footer is shown first, then hidden again below when there is
            // nothing to list.
            loadMoreView.show();
        }

        adapter.clear();
        if (object == null) {
            // A null list shows the empty state but leaves the hint card's visibility as it was;
            // only an empty list makes it visible.
            loadMoreView.hide();
            contentView.showEmpty(true);
        } else {
            ArrayList<FansGroupModel> array = (ArrayList<FansGroupModel>) object;
            if (array.size() == 0) {
                loadMoreView.hide();
                contentView.showEmpty(true);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // Filters the caller's list in place before adding it, so the caller's list loses
                // the host group too.
                removeCurrentUser(array);

                adapter.addAll(array);

                contentView.showEmpty(false);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    public void initLoadMore() {
        loadMoreView = new RecycleFooterView(getContext());

        loadMoreView.setActionInterface(new FlowActions.ActionListener() {
            @Override
            public void onLoadMore() {
                // Paging only starts after rows exist, so the first page has to come through
                // setData or a direct provider call.
                if (provider != null && adapter.size() > 0) {
                    provider.loadNextPage();
                }
            }
        });

        recycleView.setFooterView(loadMoreView);

        // In action modes the footer starts hidden; setData shows it again when it has rows.
        if (mode != 0) {
            loadMoreView.hide();
        }
    }

    public void stopLoading() {
        contentView.stopLoading();
    }

    /**
     * Releases the previous provider before swapping, then listens for pages; this method does not
     * request a page itself.
     */
    public void setProvider(DataProvider<FansGroupModel> provider) {
        if (this.provider != null) {
            this.provider.release();
        }
        this.provider = provider;
        this.provider.addListener(new DataListener.Listener<FansGroupModel>() {
            @Override
            public void onStateChanged(boolean b, boolean b1) {

            }

            @Override
            public void onItemLoaded(FansGroupModel object) {

            }

            @Override
            public void onListLoaded(ArrayList<FansGroupModel> objectList) {
                // Captured before this page is added, so the scroll-to-top check below still knows
                // the list was empty.
                boolean empty = adapter.isEmpty();

                // A null page means the load failed: the footer shows an error and the rows
                // already shown stay.
                if (objectList == null) {
                    loadMoreView.showError();
                    return;
                } else if (objectList.isEmpty()) {
                    // An empty page with no rows means no groups exist, so the hint card appears;
                    // with rows it only marks the end of the list.
                    if (adapter.isEmpty()) {
                        loadMoreView.hide();
                        contentView.showEmpty(true);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreView.showNoMore();
                        contentView.showEmpty(false);
                        emptyView.setVisibility(View.GONE);
                    }
                    return;
                }

                // A page of fewer than 20 items is treated as the last one. The size is checked
                // before the host group is removed, so a full page of 20 that loses that group
                // still allows more loading.
                if (objectList.size() < 20) {
                    loadMoreView.showNoMore();

                    removeCurrentUser(objectList);

                    adapter.addAll(objectList);

                    contentView.showEmpty(false);
                    emptyView.setVisibility(View.GONE);
                } else {
                    removeCurrentUser(objectList);

                    adapter.addAll(objectList);

                    contentView.showEmpty(false);
                    emptyView.setVisibility(View.GONE);
                }

                if (firstLoad) {
                    recycleView.scrollToPosition(0);
                    firstLoad = false;
                }

                // A page that fills an empty list scrolls to the top even after the first load,
                // for example after clearAll.
                if (empty) {
                    recycleView.scrollToPosition(0);
                }
            }
        });
    }

    private void removeCurrentUser(List<FansGroupModel> array) {
        // In mode 0 nothing is filtered, which also keeps the host group from being read when it
        // is null.
        if (mode == 0) {
            return;
        }

        FansGroupModel user = null;
        // Only the first entry with the host group's id is removed; later duplicates stay.
        for (FansGroupModel model : array) {
            if (group.groupId.equals(model.groupId)) {
                user = model;
                break;
            }
        }

        if (user != null) {
            array.remove(user);
        }
    }

    /**
     * Empties the rows and resets the footer; the provider and the firstLoad flag are left as they
     * are.
     */
    public void clearAll() {
        adapter.clear();
        loadMoreView.reset();
    }

    public void setGroupName(String groupName) {
        emptyView.setFansGroupName(groupName);
    }

    /**
     * Card prompting the user to request a new group; it shows "申请建立" followed by the group name,
     * then the fixed suffix "的圈子", and opens FansGroupEditView with that name when tapped.
     */
    class CreateGroupHintView extends ViewGroup {
        private int rowHeight = ViewUtils.dp2px(40);
        private int sidePadding = ViewUtils.dp2px(20);

        private String groupName;

        private TextView nameView;
        private TextView hintView;

        public CreateGroupHintView(Context context) {
            super(context);

            setBackgroundResource(R.drawable.fans_group_create_group_hint);

            hintView = new TextView(context);
            hintView.setTextColor(0xff454a4d);
            hintView.setTextSize(14);
            hintView.setSingleLine();
            hintView.setEllipsize(TextUtils.TruncateAt.END);
            addView(hintView);

            nameView = new TextView(context);
            nameView.setTextColor(0xff454a4d);
            nameView.setTextSize(14);
            nameView.setText("的圈子");
            addView(nameView);

            setOnClickListener(new OnSafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    FansGroupEditView view = new FansGroupEditView(context);
                    // Uses the name from the last setFansGroupName call, which may still be null
                    // if it was never called.
                    view.setFansGroupName(groupName);
                    AppController.getInstance().showView(view, new ActivityRouter.Options());
                }
            });
        }

        public void setFansGroupName(String groupName) {
            this.groupName = groupName;

            String name = "申请建立" + groupName;

            hintView.setText(name);

            requestLayout();
        }

        /**
         * The card's height is always 40dp, and its width is whatever the parent gives it.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = rowHeight;

            nameView.measure(0, 0);

            // The suffix is measured first at its natural width, and the hint gets the rest. For a
            // 280dp card and a 50dp suffix the hint may use at most 280 - 40 - 50 = 190dp before
            // its end is cut off.
            int maxWidth = width - sidePadding * 2 - nameView.getMeasuredWidth();
            hintView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centres the hint and suffix as one block; the suffix starts right where the hint
            // ends and shares the hint's vertical offset.
            int x = (getMeasuredWidth() - hintView.getMeasuredWidth() - nameView.getMeasuredWidth()) / 2;
            int y = (getMeasuredHeight() - hintView.getMeasuredHeight()) / 2;
            ViewUtils.layoutView(hintView, x, y);

            x += hintView.getMeasuredWidth();
            ViewUtils.layoutView(nameView, x, y);
        }
    }
}
