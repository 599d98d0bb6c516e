/*
 * Shows the fans-group page: a header over a scrolling column that holds the joined-groups row and
 * then the category row and section views as they arrive. On the first attach a background thread
 * calls getGroups and then getTabs. getGroups fills the joined row from FansGroupManager and
 * retries while the list is empty. getTabs loads the categories and, through loadSections, the
 * group sections. All of them append to the same contentLayout, and MyJoinedGroupItem cards call
 * getGroups again when their menu popup reports a refresh.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.TripleCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.talk.UnreadBadgeView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import unnamed.ContentContainerView;
import unnamed.LayoutUtil;
import unnamed.PageHeaderView;
import unnamed.PageTouchListener;
import unnamed.StringUtils;
import unnamed.UrlUtils;

public class WaFansGroupPage extends ViewGroup {

    private PageHeaderView headerView;

    private WaHorizonalRecycleView categoryView;

    private ContentContainerView contentView;
    private LinearLayout contentLayout;
    private WaMyGroupsHorizantalRecyclerView myGroupsView;

    /**
     * Builds no child views and sets no fields, so measuring, laying out or touching a page made
     * this way would reach null fields.
     */
    protected WaFansGroupPage() {
        super(null);
    }

    /**
     * The header band over the scrolling content: the row of the groups the user joined (its
     * "查看全部" opens them all), then the categories and their sections once loaded. The load
     * thread starts when the page is attached.
     */
    public WaFansGroupPage(Context context) {
        super(context);
        setBackgroundColor(0xFFF1F3F5);

        headerView = new PageHeaderView(context);
        addView(headerView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentView = new ContentContainerView(context);
        contentView.addView(contentLayout);
        addView(contentView);

        // The row stays hidden until getGroups receives a non-empty list. Its items come from
        // WaFansGroupPage$5, which builds MyJoinedGroupItem cards bound to this page.
        myGroupsView = new WaFansGroupPage$5(this, context);
        myGroupsView.setVisibility(GONE);
        ((WaHorizonalRecycleView.HeaderView) myGroupsView.getTitleView()).setOnSeeMore(new ResultCallback2<View>() {
            @Override
            public void onResult(View view) {
                AppController.getInstance().showView(new AllMyJoinedGroupsView(getContext()));
            }
        });
        // Added first, so the joined row always sits at the top of contentLayout; the category row
        // and the sections are appended after it later.
        contentLayout.addView(myGroupsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Nothing outside the page watches its touches; the page keeps only its touching flag.
        touchListener = new PageTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        };
        // The thread runs getGroups before getTabs, and both hand their results to
        // FansGroupManager callbacks. The thread is created here but started only in
        // onAttachedToWindow.
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getGroups();
                getTabs();
            }
        });
    }

    public void getFansGroupListData() {
    }

    private Thread loadThread;

    private PageTouchListener touchListener;

    public WaFansGroupListView getFansList() {
        return null;
    }

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, tracked in dispatchTouchEvent.
     */
    private boolean touching;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event before the flag update, but its return value is dropped,
        // so it can never consume an event.
        touchListener.onTouch(null, ev);

        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
        }
        else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }

        // Events always continue to the children, whatever the touching state.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A Thread object can be started only once, so it is started on the first attach only.
        if (loadThread.getState() == Thread.State.NEW) {
            loadThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        // Once interrupted the thread is no longer NEW, so a later attach does not start the
        // loading again.
        loadThread.interrupt();

        super.onDetachedFromWindow();
    }

    /**
     * One 84x108 dp card in the joined row: a star badge, a round avatar, the name, the member
     * count and an unread badge. A press swaps the card background, a tap enters the group, and a
     * long press may open the group menu.
     */
    class MyJoinedGroupItem extends WaBaseRecycleItem<FansGroupModel> {

        /**
         * Set in onModelChanged. The click and long-click handlers read it when they fire, so it
         * must be bound before the user can tap.
         */
        private FansGroupModel mModel;

        private ImageView mAvatar;

        private ImageView mStarView;

        private TextView mName;
        private TextView mFansNumber;
        private UnreadBadgeView mTalkNumView;

        private View mBgView;

        /**
         * Both drawables share the stroke and the 6 dp corners and differ only in fill;
         * dispatchTouchEvent swaps them on mBgView.
         */
        private GradientDrawable mBgDrawable;
        private GradientDrawable mPressDrawable;

        /**
         * The card's own size. onMeasure adds 8 dp of width outside the card background to space
         * the cards apart.
         */
        private final int mWidth = LayoutUtil.dp(84);
        private final int mHeight = LayoutUtil.dp(108);

        public MyJoinedGroupItem(@NonNull Context context) {
            super(context);

            mBgDrawable = new GradientDrawable();
            mBgDrawable.setColor(0xFFFFFFFF);
            mBgDrawable.setStroke(1, 0xFFE5E5E5);
            mBgDrawable.setCornerRadius(LayoutUtil.dp(6));

            mPressDrawable = new GradientDrawable();
            mPressDrawable.setColor(0x08000000);
            mPressDrawable.setStroke(1, 0xFFE5E5E5);
            mPressDrawable.setCornerRadius(LayoutUtil.dp(6));

            mBgView = new View(getContext());
            mBgView.setBackground(mBgDrawable);

            addView(mBgView);

            mStarView = new ImageView(getContext());
            mStarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mStarView.setImageResource(R.drawable.no_star);

            addView(mStarView);

            mAvatar = new BorderImageView(getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);

            mName = new TextView(getContext());
            mName.setTextSize(14);
            mName.setTextColor(0xFF424242);
            mName.setGravity(Gravity.CENTER_HORIZONTAL);
            mName.setSingleLine();
            mName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mName);

            mFansNumber = new TextView(getContext());
            mFansNumber.setTextSize(10);
            mFansNumber.setTextColor(0xFF808080);
            mFansNumber.setGravity(Gravity.CENTER);
            mFansNumber.setSingleLine();
            mFansNumber.setEllipsize(TextUtils.TruncateAt.END);
            addView(mFansNumber);

            mTalkNumView = new UnreadBadgeView(getContext(), false);
            addView(mTalkNumView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps that StringUtils.isFastClick flags are ignored, so a quick double tap
                    // does not enter the group twice.
                    if (StringUtils.isFastClick()) return;

                    // The badge is cleared locally before entering, so the card shows no unread
                    // count when the user comes back.
                    mTalkNumView.setNum(0);

                    FansGroupManager.getInstance().enterGroupById(getContext(), mModel.groupId);
                }
            });

            setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    // The host group is fetched on each long press. The menu opens only when there
                    // is no host group or the pressed card is not the host group, so the host
                    // group's card never gets this menu.
                    FansGroupManager.getInstance().getHostGroup(new ResultCallback2<FansGroupModel>() {
                        @Override
                        public void onResult(FansGroupModel g) {

                            if (g == null || !mModel.groupId.equals(g.groupId)) {
                                FansGroupMenuPopup popup = new FansGroupMenuPopup(context, mModel);
                                // After a menu action the popup's refresh reloads the whole joined
                                // row through the page's getGroups.
                                popup.setOnRefreashListaner(new ResultCallback2() {
                                    @Override
                                    public void onResult(Object data) {
                                        getGroups();
                                    }
                                });
                                AppController.getInstance().showPopup(popup, null);
                            }
                        }
                    });


                    // Returns true at once, before the host group arrives, which consumes the long
                    // press so the tap handler does not also run.
                    return true;
                }
            });
        }

        @Override
        protected void onModelChanged(FansGroupModel m) {
            mModel = m;

            // The image is loaded at 70 dp with a 35 dp corner radius, which is half its side and
            // so gives a full circle. It is shown in the 50 dp square that onMeasure gives the
            // avatar.
            LayoutUtil.loadRoundImage(mAvatar, UrlUtils.toImageUrl(mModel.avatarUrl), LayoutUtil.dp(70), LayoutUtil.dp(70), LayoutUtil.dp(35));
            mName.setText(mModel.name);
            mFansNumber.setText("成员 " + mModel.memberCount);
            mTalkNumView.setNum(mModel.talkCount);

            // showStar sets the first visibility. The host-group check below can then turn the
            // star on or change its image.
            if(mModel.showStar) {
                mStarView.setVisibility(VISIBLE);
            }else {
                mStarView.setVisibility(GONE);
            }

            // The callback reads mModel when it runs, so a recycled card compares against the
            // model bound last. A host group makes the star visible with the filled image. Any
            // other group gets the empty image but keeps the visibility set from showStar. For
            // example, showStar false on the host group still ends with a visible filled star.
            FansGroupManager.getInstance().getHostGroup(new ResultCallback2<FansGroupModel>() {
                @Override
                public void onResult(FansGroupModel g) {

                    if(g == null)
                        return;

                    if (mModel.groupId.equals(g.groupId)) {
                        mStarView.setVisibility(VISIBLE);
                        mStarView.setImageResource(R.drawable.star);
                    }else {
                        mStarView.setImageResource(R.drawable.no_star);
                    }
                }
            });

        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Uses getAction rather than the masked action. Moves leave the pressed background in
            // place until UP or CANCEL restores it.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBgView.setBackground(mPressDrawable);
                    break;
                case MotionEvent.ACTION_UP:
                    mBgView.setBackground(mBgDrawable);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mBgView.setBackground(mBgDrawable);
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutUtil.measureExactly(mBgView, mWidth, mHeight);
            LayoutUtil.measureSquare(mAvatar, LayoutUtil.dp(50));

            LayoutUtil.measureSquare(mStarView, LayoutUtil.dp(16));

            // A height spec of 0 is UNSPECIFIED, so the texts take their natural height. The name
            // is 8 dp narrower than the card to leave a 4 dp inset on each side.
            mName.measure(MeasureSpec.makeMeasureSpec(mWidth - LayoutUtil.dp(8), MeasureSpec.EXACTLY), 0);
            mFansNumber.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), 0);
            mTalkNumView.measure(0, 0);

            // Example: 84 dp plus 8 dp gives a 92 dp wide item. The extra 8 dp lies right of the
            // background, which is laid out at x 0.
            setMeasuredDimension(mWidth + LayoutUtil.dp(8), mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layoutAt(mBgView, 0, 0);
            LayoutUtil.layoutAt(mStarView, LayoutUtil.dp(6), LayoutUtil.dp(4));
            // The avatar is centred in the card: (84 - 50) / 2 = 17 dp from the left, 12 dp from
            // the top. It is laid out before the badge and the name because both read its
            // position.
            LayoutUtil.layoutAt(mAvatar, (mWidth - mAvatar.getMeasuredWidth()) / 2, LayoutUtil.dp(12));
            // The badge's right edge sits 4 dp past the avatar's right edge, and its top lines up
            // with the avatar's top.
            LayoutUtil.layoutAt(mTalkNumView, mAvatar.getRight() - mTalkNumView.getMeasuredWidth() + LayoutUtil.dp(4), mAvatar.getTop());
            // The name is measured at mWidth - 8 dp, so this centring places it 4 dp in. The
            // member count below it spans the full card width.
            LayoutUtil.layoutAt(mName, (mWidth - mName.getMeasuredWidth()) / 2, mAvatar.getBottom() + LayoutUtil.dp(4));
            LayoutUtil.layoutAt(mFansNumber, (mWidth - mFansNumber.getMeasuredWidth())/2, mName.getBottom() + LayoutUtil.dp(2));
        }
    }

    // 加入的圈子列表为空时已重试的次数
    private int retryCount = 0;

    /**
     * Fetches the recommended joined list. An empty list hides the row and schedules a retry. A
     * non-empty list clears the row, adds the groups one by one, and posts the total count to the
     * see-more label.
     */
    public void getGroups() {

        DebugLog.log("dev: get group");

        FansGroupManager.getInstance().loadRecommendedJoinedList(new TripleCallback<ArrayList<FansGroupModel>, Integer, Object>() {
            @Override
            public void onResult(Exception e, final ArrayList<FansGroupModel> groups, final Integer count, Object o) {

                // The exception argument is not read; the result is judged only by the size of
                // groups.
                DebugLog.log("dev: getgroup back:"+ groups.size());
                if(groups.size() == 0) {

                    FansGroupManager.getInstance().resetLastResultMd5();
                    myGroupsView.setVisibility(View.GONE);
                    // retryCount starts at 0 and is never reset, so over the page's life at most
                    // 11 empty responses are handled: the first call plus 10 retries, 1 s apart.
                    // The 11th empty result only hides the row.
                    if(retryCount >= 10) return;

                    retryCount++;
                    // 列表为空，延迟后重新拉取
                    AppController.getInstance().postDelayed(new DelayedTask() {
                        @Override
                        public void execute() {
                            getGroups();
                        }
                    }, 1000L);
                    return;
                }

                myGroupsView.setVisibility(View.VISIBLE);
                // Clearing first makes a reload replace the row's contents instead of appending to
                // them.
                myGroupsView.mRecycleView.getAdapter().clear();

                // Each step adds the group at index i and signals completion 100 ms later through
                // the posted task. As written, the groups therefore enter the row one at a time,
                // not in one batch.
                StringUtils.runSequentially(new StringUtils.StepCallback() {
                    @Override
                    public void onStep(Object data, final ErrorCallback callback, int i) {

                        FansGroupModel g = groups.get(i);
                        myGroupsView.mRecycleView.getAdapter().add(g);

                        AppController.getInstance().postDelayed(new DelayedTask() {
                            @Override
                            public void execute() {
                                callback.onComplete(null);
                            }
                        }, 100L);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onComplete(Exception e) {

                    }
                }, groups);

                // The label uses the count delivered with the result, which need not equal
                // groups.size(). The update is posted through AppController rather than made
                // directly in the callback.
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {
                        setMyJoinedGroupNum(count);
                    }
                });
            }
        });
    }

    /**
     * Sets the see-more text to the full-width-bracket form, for example "查看全部（12）" for 12 groups.
     */
    private void setMyJoinedGroupNum(int number) {

        WaHorizonalRecycleView.HeaderView headerView = (WaHorizonalRecycleView.HeaderView) myGroupsView.getTitleView();

        headerView.setSeeMoreTxt("查看全部（" + number + "）");
    }

    /**
     * 发现更多圈子分类
     */
    private void getTabs() {
        // A null result adds nothing: neither the sections nor the category row. Otherwise
        // loadSections starts first, with no completion callback, and the category row is then
        // built and appended to contentLayout directly in this callback.
        FansGroupManager.getInstance().loadCategories(new ResultCallback2() {
            @Override
            public void onResult(Object data) {
                if (data == null) return;
                ArrayList<GroupCategory> categories = (ArrayList<GroupCategory>) data;

                loadSections(null);
                categoryView = new WaFansGroupCategoryHorizantalRecyclerView(getContext()) {
                    @Override
                    public WaBaseRecycleItem getItemView() {
                        WaFansGroupCategoryItem item = new WaFansGroupCategoryItem(getContext());
                        // A tap on a category posts the creation of FansGroupDetailView for that
                        // category's id through AppController.
                        item.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object data, View view) {

                                final GroupCategory category = (GroupCategory) data;

                                AppController.getInstance().post(new DelayedTask() {
                                    @Override
                                    public void execute() {

                                        FansGroupDetailView detailView = new FansGroupDetailView(getContext(), category.categoryId);
                                        AppController.getInstance().showView(detailView);
                                    }
                                });
                            }
                        });

                        return item;
                    }
                };

                WaHorizonalRecycleView.HeaderView headerView = new WaHorizonalRecycleView.HeaderView(getContext());

                headerView.setTitle(0xFF424242, 16, "发现更多圈子");
                headerView.boldTitle();
                categoryView.setTitleView(headerView);

                categoryView.mRecycleView.getAdapter().addAll(categories);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // The 12 dp margins above and below separate the category row from the joined row
                // and from the section views.
                params.topMargin = LayoutUtil.dp(12);
                params.bottomMargin = LayoutUtil.dp(12);

                contentLayout.addView(categoryView, params);

            }
        });
    }

    /**
     * Loads all category sections. A null list adds nothing. Otherwise every section becomes a
     * FansGroupMembersView appended to contentLayout in one posted task.
     */
    private void loadSections(final ErrorCallback callback) {
        FansGroupManager.loadCategoryGroups(new ResultCallback2<ArrayList<GroupSection>>() {
            @Override
            public void onResult(final ArrayList<GroupSection> sections) {

                if (sections == null) return;

                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {

                        LinearLayout.LayoutParams params;

                        for(int i = 0 ; i < sections.size() ; i++) {

                            GroupSection section = sections.get(i);

                            // The boolean alternates by index. Three sections get true, false,
                            // true.
                            FansGroupMembersView groupSection = new FansGroupMembersView(getContext(), i % 2 == 0);
                            groupSection.setModel(section);
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            params.bottomMargin = LayoutUtil.dp(12);

                            contentLayout.addView(groupSection, params);

                            // When a callback is given it runs once per section added, not once at
                            // the end: three sections mean three calls.
                            if(callback != null) {
                                callback.onComplete(null);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The header gets the page width spec and an unspecified height, and the content takes
        // exactly what remains. Example: height 1920 and a 150 px header leave 1770 px of content.
        headerView.measure(widthMeasureSpec, 0);

        int contentHeight = height - headerView.getMeasuredHeight();

        LayoutUtil.measureExactly(contentView, width, contentHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        LayoutUtil.layoutAt(headerView, 0, 0);
        LayoutUtil.layoutAt(contentView, 0, headerView.getBottom());
    }

    /**
     * One discovery category. categoryId is what a tap passes to FansGroupDetailView.
     */
    public static class GroupCategory {
        public String categoryId;
        public String categoryName;
    }

    /**
     * A titled group of FansGroupModel entries, handed to FansGroupMembersView.setModel.
     */
    public static class GroupSection {
        public String title;
        public ArrayList<FansGroupModel> groups;
    }
}
