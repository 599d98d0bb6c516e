/*
 * Shows the talk list screen: a top bar, a recycle list with a talk-list header, and an
 * empty-state grid drawn over the space under that header when the list is empty. The view
 * registers itself as the TalkManager callback and as the listener on the talk store. The store
 * then pushes whole lists, inserts and removals through the TalkCardListener methods. Each of
 * those runs its adapter change inside a task posted through AppController, then updates the
 * header title and the empty view from the adapter size. Measuring and layout are done by hand:
 * the bar sits on top, and the list and empty view sit below it.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.ActionSheet;
import cn.fenbedex.talkmoment.widget.ActionSheetContentView;

import java.util.ArrayList;

import unnamed.MessageHeaderView;
import unnamed.LayoutUtil;
import unnamed.UserManager;

public class TalkCardView extends FrameLayout implements TalkCardListener {

    private MessageHeaderView mTopBar;
    private WaRecycleView mRecycleView;
    private WaRecycleAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private FriendGridView mEmptyView;
    protected TalkListView mHeaderView;
    private int mFlag = 0;

    public TalkCardView(@NonNull Context context) {
        super(context);

        this.setBackgroundColor(LayoutUtil.getColor(R.color.colorBgGray));

        /**
         * init bar
         */

        mTopBar = new MessageHeaderView(context);

        // The more icon, whose menu can mark all talks read, is wired up only for a logged-in
        // user; otherwise the bar gets no more action.
        if (UserManager.getInstance().isLogined()) {
            mTopBar.setMoreIcon(R.drawable.ic_more_vert);
            mTopBar.setMoreRunnable(new DelayedTask() {
                @Override
                public void run() {
                    showMarkReadMenu();
                }
            });
        }
        this.addView(mTopBar);

        /**
         * init recycle
         */

        mRecycleView = new WaRecycleView(context) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new WaTalkItem(getContext());
            }
        };
        mHeaderView = new TalkListView(context);
        mRecycleView.setHeaderView(mHeaderView);

        mAdapter = mRecycleView.getAdapter();
        mLayoutManager = (LinearLayoutManager) mRecycleView.getLayoutManager();

        mRecycleView.addItemDecoration(new TalkItemDecoration(context));

        this.addView(mRecycleView);

        /**
         * init defaultView
         */
        mEmptyView = new FriendGridView(context);
        // Added last, so the FrameLayout draws it above the recycle view where the two overlap.
        this.addView(mEmptyView);


        /**
         * ready to update
         */
        TalkManager.getInstance().setCallback(this);
        // The store can be null, in which case only the TalkManager callback registration takes
        // effect.
        TalkDispatcher store = TalkManager.getInstance().getTalkModelStore();

        if (store != null) {
            store.setListener(this);
        }
    }

    public void showMarkReadMenu() {
        final ArrayList<String> buttons = new ArrayList<>();
        buttons.add("全部标为已读");

        final ActionSheet sheet = new ActionSheet.ListDialogBuilder()
                .setItems(buttons)
                .setCancelable(true)
                .setListener(new ActionSheet.ListDialogListener() {
                    @Override
                    public void onItemClick(String s, int index, int id) {

                        // Only the first item marks everything read, but the talk list is
                        // refreshed whichever item is tapped.
                        if (index == 0) {
                            markAllRead();
                        }

                        AppController.getInstance().refreshTalkList();
                    }
                })
                .create(this.getContext());

        sheet.show();

        // Set after show(), on the content view the sheet created, so that closing the content
        // view also dismisses the whole sheet.
        sheet.getContentView().setOnCloseListener(new ActionSheetContentView.OnCloseListener() {
            @Override
            public void onClose() {
                if (sheet != null) {
                    sheet.dismiss();
                }
            }
        });
    }

    private void markAllRead() {
        // Read times are updated both on the models held by the list header and on every model in
        // the adapter, and refreshUnread is called once after all of them.
        for (WaTalkModel talkModel : mHeaderView.getTalkModels()) {
            talkModel.updateReadTime();
        }

        // The raw adapter is cast so it can be iterated as WaTalkModel items.
        for (WaTalkModel talkModel : (WaRecycleAdapter<WaTalkModel, ?>) mAdapter) {
            talkModel.updateReadTime();
        }

        TalkManager.getInstance().refreshUnread();
    }


    @Override
    public void setTalkModels(final ArrayList<WaTalkModel> talkModels) {
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void run() {
                // Replaces the contents wholesale, and the list is added in the order given;
                // unlike insertTalkModel, nothing is sorted here.
                mAdapter.clear();
                mAdapter.addAll(talkModels);

                refreshTitleVisibility();
                refreshEmptyView();
            }
        });
    }

    @Override
    public void insertTalkModel(final WaTalkModel talkModel) {
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void run() {
                 // New and existing models both go through insertSorted, which adds the first and
                 // moves the second.
                 insertSorted(talkModel);
            }
        });
    }

    @Override
    public void removeTalkModel(final WaTalkModel talkModel) {
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void run() {
                // Afterwards the title and empty state follow the new adapter size.
                mAdapter.remove(talkModel);

                refreshTitleVisibility();
                refreshEmptyView();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void insertSorted(WaTalkModel talkModel) {
        // Read before the adapter changes, so it reflects what was on screen before the insert or
        // move.
        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        // A value of -1 means the model is not in the list yet and will be added; any other value
        // means it will be moved.
        int currentPosition = mAdapter.indexOf(talkModel);

        // pinned models come first, then newer ones before older ones
        int destPosition = 0;
        // destPosition counts the models the new one must follow: pinned ones when it is unpinned,
        // and same-pin ones updated at the same time or later. Example: list [A pinned t=5, B t=9,
        // C t=3] and new D unpinned t=7. A and B each add 1, C is older, so destPosition =
        // indexOf(C) = 2, giving [A, B, D, C]. A pinned model stops at the first unpinned one.
        for (WaTalkModel model : (WaRecycleAdapter<WaTalkModel, ?>) mAdapter) {
            if (talkModel.mIsTop != model.mIsTop) {
                if (!talkModel.mIsTop) {
                    ++destPosition;
                    continue;
                }
                break;
            } else if (talkModel.mLastUpdateTime <= model.mLastUpdateTime) {
                ++destPosition;
                continue;
            }
            destPosition = mAdapter.indexOf(model);
            break;
        }
        // A loop that passes every model gives size, so the model goes to the end. An empty
        // adapter gives 0.
        if (destPosition < 0) {
            destPosition = 0;
        }
        destPosition = Math.max(0, destPosition);

        if (currentPosition == -1) {
            mAdapter.add(destPosition, talkModel);
        } else {
            // A model already in the list meets itself in the loop and counts itself, because its
            // time equals its own. So destPosition - 1 is its current index when nothing ahead of
            // it has changed, and only then is the move skipped.
            if (currentPosition != destPosition - 1) {
                mAdapter.updatePosition(talkModel, destPosition);
            }
        }

        // Jumps back to the top only when the first item was visible and the model landed first,
        // so a list scrolled further down keeps its place.
        if (firstVisiblePosition == 0 && destPosition == 0) {
            mRecycleView.scrollToPosition(0);
        }

        refreshTitleVisibility();
        refreshEmptyView();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the bar takes its own height at the
        // given width.
        mTopBar.measure(widthMeasureSpec, 0);

        LayoutUtil.measureView(mRecycleView, width, height - mTopBar.getMeasuredHeight());

        // The empty view is measured only while shown. It gets the height left below both the bar
        // and the list header, using the header's last measured height.
        if (mEmptyView.getVisibility() == VISIBLE) {
            LayoutUtil.measureView(mEmptyView, width, height - mTopBar.getMeasuredHeight() -
                    mHeaderView.getMeasuredHeight());
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutView(mTopBar, 0, 0);
        LayoutUtil.layoutView(mRecycleView, 0, mTopBar.getMeasuredHeight());

        if (mEmptyView.getVisibility() == VISIBLE) {
            // Placed below the bar and the list header, on top of the recycle view, so the header
            // stays visible above the empty state.
            LayoutUtil.layoutView(mEmptyView, 0, mTopBar.getMeasuredHeight() + mHeaderView.getMeasuredHeight());
        }
    }

    /**
     * helpers
     */

    private void refreshTitleVisibility() {
        // The list title shows only while the adapter holds at least one model; refreshEmptyView
        // below uses the same size test the other way round.
        mHeaderView.setTalkListTitleVisible(mAdapter.size() > 0);
    }

    private void refreshEmptyView() {
        mEmptyView.setVisibility(mAdapter.size() > 0 ? GONE : VISIBLE);
    }
}
