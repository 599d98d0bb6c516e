/*
 * Builds a drawer screen whose side menu is a reworked profile view with a right-edge shadow, and
 * whose main view is a group page. The group page is created only after an asynchronous fetch of
 * one fixed group returns a model; null results are retried every 200 ms. Once a model arrives,
 * the drawer becomes visible and the user joins the group once per model. Menu rows and entries
 * are located by view type and by the text they contain, then relabelled, hidden or rewired.
 * Nested subclasses adapt existing pages the same way, by hiding or removing children during
 * construction, measure or bind. Touches passing through record the horizontal distance of each
 * gesture.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.FansGroupDrawer;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.talk.FriendGridView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkCardView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkListView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkModelView;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.danmu.ViewFinder;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.ArrowItemView;
import cn.fenbedex.talkmoment.home.SwitchItemView;
import cn.fenbedex.talkmoment.home.user.SettingsView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupDetailPage;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupDetailView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupManageView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberExplainView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupConfig;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansSettingView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupListView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 左侧抽屉菜单
 */
public class FansGroupMenuView extends FrameLayout {
    /**
     * Profile view reused as the menu content; bindMenuItems, refresh and the login observer all
     * search inside it.
     */
    private final MyProfileView topBar;
    /**
     * Holds both the menu content and the group panel; stays GONE until a group model has been
     * bound.
     */
    private FansGroupDrawer drawer;
    private View shadow;
    /**
     * Null until the first non-null fetch result, which is why refresh checks it.
     */
    private FansGroupPanel panel;
    /**
     * Latest fetch result; the join callback, the message centre's member grid and the member
     * dialog all read it, and it may be null before the fetch succeeds.
     */
    private FansGroupModel fansGroup;


    public FansGroupMenuView(@NonNull final Context context) {
        super(context);

        // Set whenever this view is constructed; nothing in this class clears it.
        AppController.menuOpened = true;

        drawer = new FansGroupDrawer(getContext());
        // Hidden so no empty drawer shows while the group is still loading.
        drawer.setVisibility(GONE);

        addView(drawer);

        FrameLayout contentView = new FrameLayout(getContext());
        topBar = new MyProfileView(context);
        contentView.addView(topBar);
        shadow = new View(context);
        GradientDrawable gradientDrawable1 = new GradientDrawable();
        // Runs from fully transparent to black at alpha 0x1A (26 of 255, about 10%), left to
        // right, so the strip darkens toward the menu's right edge.
        gradientDrawable1.setColors(new int[]{0x00000000, 0x1A000000});
        gradientDrawable1.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        shadow.setBackground(gradientDrawable1);
        // 12 dp wide and -1 (MATCH_PARENT) tall; right gravity pins it to the right edge.
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewUtils.dp(12), -1);
        layoutParams1.gravity = Gravity.RIGHT;
        contentView.addView(shadow, layoutParams1);

        drawer.setMenuView(contentView);


        FansGroupManager.getInstance().fetchGroup("f84058ae62e593bc2a7837f24bcfcaa8", new ResultCallback<FansGroupModel>() {
            @Override
            public void onResult(Exception e, FansGroupModel result) {
                fansGroup = result;
                if (result == null) {
                    // The callback passes itself to the delayed retry, so fetching repeats every
                    // 200 ms for as long as results stay null; the exception argument is ignored.
                    ResultCallback<FansGroupModel> callback = this;
                    AppController.getInstance().postDelayed(new DelayedTask() {
                        @Override
                        public void run() {
                            FansGroupManager.getInstance().fetchGroup("f84058ae62e593bc2a7837f24bcfcaa8", callback);
                        }
                    }, 200);

                } else {
                    if (result != null) {
                        // Copies the manager's selection state onto the fresh model before
                        // binding.
                        if (FansGroupManager.getInstance().isGroupSelected(result.groupId)) {
                            result.selected = true;
                        }
                    }

                    panel = new FansGroupPanel(context);
                    // The first bind argument is true when the group's host is the stored uid or
                    // the manager reports the current user as a member.
                    panel.bind((result.hostUid == AppPrefs.getUid() || FansGroupManager.getInstance().isCurrentUserMember(result)), result, new FansGroupConfig());
                    drawer.setMainView(panel);
                    drawer.setVisibility(VISIBLE);

                    // menuLoaded is set only in the join callback, so a model that has already
                    // been joined is not joined again.
                    if (!fansGroup.menuLoaded) {
                        refreshFansGroup();
                    }
                }
            }
        });

        // Works only on the profile view, so it does not wait for the group fetch.
        bindMenuItems();

        // After a login, the observer rejoins the group and disables the header, mirroring what
        // bindMenuItems does at construction for an already logged-in user.
        UserManager.getInstance().addUserIdObserver(
                new ResultCallback2<Integer>() {
                    @Override
                    public void onResult(Integer integer) {
                        if (UserManager.getInstance().isLogined()) {
                            refreshFansGroup();

                            MinePageView minePageView = (MinePageView) ViewFinder.find(topBar, MinePageView.class);
                            MinePageView.UserHeaderView userHeaderView = (MinePageView.UserHeaderView) ViewFinder.find(topBar, MinePageView.UserHeaderView.class);

                            userHeaderView.setEnabled(false);
                        }
                    }
                });
    }

    /**
     * Returns true only when an open drawer was closed, letting the caller treat the back press as
     * consumed.
     */
    public boolean closeDrawer() {
        if (drawer.isOpen()) {
            drawer.close();
            return true;
        }

        return false;
    }

    /** Back on the home view: an open drawer closes. */
    public boolean handleBack() {
        return closeDrawer();
    }

    /**
     * Reloads the home group once its page is built: the header fetches the group into the same
     * model and redraws, and the posts load again. Also reloads the user shown in the menu.
     */
    public void refresh() {
        // The header and detail lookups run only once a panel exists; the menu user is reloaded in
        // every case.
        if (panel != null) {
            ((WaFansGroupHeaderView) ViewFinder.find(panel, WaFansGroupHeaderView.class)).reloadModel();
            ((FansGroupDetailView2) ViewFinder.find(panel, FansGroupDetailView2.class)).refreshContent();
        }
        ((MinePageView) ViewFinder.find(topBar, MinePageView.class)).refreshUser();
    }


    /**
     * A logged-out user gets the login page and menuLoaded stays false. After login, the user id
     * observer calls this again.
     */
    private void refreshFansGroup() {
        if (!UserManager.getInstance().isLogined()) {
            UserManager.getInstance().showLogin();
            return;
        }


        FansGroupManager.getInstance().joinGroup(new ResultCallback2() {
            @Override
            public void onResult(Object o) {
                // Marks the current model so later fetch callbacks for it skip the join.
                if (fansGroup != null) {
                    fansGroup.menuLoaded = true;
                }
            }
        }, "f84058ae62e593bc2a7837f24bcfcaa8", "");
    }

    /**
     * Label text decides which listener each entry gets, so changing those strings in the profile
     * view changes the wiring. The title becomes "菜单", the close button is removed and the avatar
     * is hidden.
     */
    private void bindMenuItems() {
        MoreHeaderView moreHeaderView = (MoreHeaderView) ViewFinder.find(topBar, MoreHeaderView.class);
        TextView titleText = (TextView) ViewFinder.find(moreHeaderView, TextView.class);
        titleText.setText("菜单");
        ImageView closeButton = (ImageView) ViewFinder.find(moreHeaderView, ImageView.class);
        ViewUtils.removeView(closeButton);

        final MinePageView minePageView = (MinePageView) ViewFinder.find(topBar, MinePageView.class);
        MinePageView.UserHeaderView userHeaderView = (MinePageView.UserHeaderView) ViewFinder.find(topBar, MinePageView.UserHeaderView.class);

        // Only when already logged in here; a later login disables the header through the user id
        // observer.
        if (UserManager.getInstance().isLogined()) {
            userHeaderView.setEnabled(false);
        }

        userHeaderView.avatarView.setVisibility(GONE);

        MinePageView.TaskPanelView taskPanelView = (MinePageView.TaskPanelView) ViewFinder.find(topBar, MinePageView.TaskPanelView.class);
        ArrayList<View> entryViews = ViewFinder.findAll(taskPanelView, MinePageView.EntryView.class);

        for (View v : entryViews) {
            MinePageView.EntryView entryView = (MinePageView.EntryView) v;

            // Matching is by substring. An entry whose text holds both "任务" and "抽奖" ends up with
            // the second listener, which replaces the first.
            if (entryView.getText().toString().contains("任务")) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!UserManager.getInstance().isLogined()){
                            UserManager.getInstance().showLogin();
                            return;
                        }

                        // The task page gets the bean total the profile view currently holds; the
                        // user is reloaded when the router reports the page done.
                        TaskListView taskListView = new TaskListView(getContext(), minePageView.getTotalBean());
                        AppController.getInstance().showPage(taskListView, new ActivityRouter.Callback() {
                            @Override
                            public void onDone() {
                                minePageView.refreshUser();
                            }
                        });
                    }
                });
            }

            if (entryView.getText().toString().contains("抽奖")) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!UserManager.getInstance().isLogined()){
                            UserManager.getInstance().showLogin();
                            return;
                        }

                        EarnEntryView earnEntryView = new EarnEntryView(getContext(), minePageView.getTotalBean());
                        AppController.getInstance().showPage(earnEntryView, new ActivityRouter.Callback() {
                            @Override
                            public void onDone() {
                                minePageView.refreshUser();
                            }
                        });
                    }
                });
            }
        }

        // Any header text containing "个人主页" is replaced with the stored user's nickname.
        ArrayList<View> textViews = ViewFinder.findAll(userHeaderView, TextView.class);
        for (View v : textViews) {
            TextView textView = (TextView) v;
            if (textView.getText().toString().contains("个人主页")) {
                textView.setText(UserManager.getInstance().getUserInfo().getNickname());
            }
        }

        // A second reload of the user, 1000 ms after binding.
        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void run() {
                minePageView.refreshUser();
            }
        }, 1000);


        ArrayList<View> menuViews = ViewFinder.findAll(minePageView, MinePageView.MenuItemView.class);
        for (int i = 0; i < menuViews.size(); i++) {
            MinePageView.MenuItemView menuItemView = (MinePageView.MenuItemView) menuViews.get(i);
            ArrayList<View> imageViews = ViewFinder.findAll(menuItemView, ImageView.class);
            // The second ImageView in a row is treated as its unread marker and hidden. Rows with
            // a single image keep it.
            if (imageViews.size() > 1) {
                ImageView unreadIcon = (ImageView) imageViews.get(1);
                unreadIcon.setVisibility(GONE);
            }

            String menuText = ViewFinder.textOf(menuItemView);

            // Turns the divider back on for the row containing "收藏".
            if (menuText.contains("收藏")) {
                menuItemView.hideDivider = false;
            }

            // Becomes the message centre row: relabelled, given the messages icon, and opening
            // CustomerServiceView without a login check.
            if (menuText.contains("客服")) {
                ArrayList<View> tvs = ViewFinder.findAll(menuItemView, TextView.class);
                for (int j = 0; j < tvs.size(); j++) {
                    TextView textView = (TextView) tvs.get(j);
                    if (textView.getText().toString().contains("客服")) {
                        textView.setText("消息中心");
                    }
                }

                ((ImageView) imageViews.get(0)).setImageResource(R.drawable.ic_menu_messages);


                menuItemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomerServiceView customerServiceView = new CustomerServiceView(getContext());
                        AppController.getInstance().showPage(customerServiceView);
                    }
                });
            }


            // Becomes the settings row. Unlike the message centre, it requires login before
            // opening SettingsPanel.
            if (menuText.contains("安利")) {
                ArrayList<View> tvs = ViewFinder.findAll(menuItemView, TextView.class);
                for (int j = 0; j < tvs.size(); j++) {
                    TextView textView = (TextView) tvs.get(j);
                    if (textView.getText().toString().contains("安利")) {
                        textView.setText("设置");
                    }
                }

                ((ImageView) imageViews.get(0)).setImageResource(R.drawable.ic_menu_settings);


                menuItemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!UserManager.getInstance().isLogined()){
                            UserManager.getInstance().showLogin();
                            return;
                        }

                        SettingsPanel panel = new SettingsPanel(getContext());
                        AppController.getInstance().showPage(panel);
                    }
                });
            }
        }
    }


    /**
     * Uses raw screen X so the distance does not depend on this view's position. For example, down
     * at 100 and up at 340 records 240, and a cancel at the same X records the same value. The
     * event is always passed on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) ev.getRawX();
                break;

            case MotionEvent.ACTION_UP:
                int touchUpX = (int) ev.getRawX();
                JsonUtil.recordSwipe(Math.abs(touchUpX - touchDownX));
                break;

            case MotionEvent.ACTION_CANCEL:
                int touchUpX2 = (int) ev.getRawX();
                JsonUtil.recordSwipe(Math.abs(touchUpX2 - touchDownX));
                break;

            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Written on ACTION_DOWN; it is 0 if an up or cancel arrives before any down.
     */
    private int touchDownX;

    public WaFansGroupListView getFansList() {
        return null;
    }


    public void onShow() {

    }

    public void onHide() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void setCurrentItem(int item) {

    }


    /**
     * A settings page with a 1 dp line along its left edge. Entries whose labels contain "聊点",
     * "更新" or "隐私" are removed.
     */
    public class SettingsPanel extends SettingsView {
        /**
         * Field initializers run after the superclass constructor, so getContext already returns
         * the page's context here.
         */
        private View divider = new View(getContext());

        public SettingsPanel(@NonNull Context context) {
            super(context);

            divider.setBackgroundColor(0x1A000000);

            addView(divider);


            ArrayList<View> menuViews = ViewFinder.findAll(this, ArrowItemView.class);
            for (View v : menuViews) {
                String menuName = ViewFinder.textOf(v);
                if (menuName.contains("聊点")) {
                    ViewUtils.removeView(v);
                }

                if (menuName.contains("更新")) {
                    ViewUtils.removeView(v);
                }

                if (menuName.contains("隐私")) {
                    ViewUtils.removeView(v);
                }
            }
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            ViewUtils.setSize(divider, ViewUtils.dp(1), height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            ViewUtils.setPosition(divider, 0, 0);
        }

    }


    /**
     * Adds no behaviour; FansGroupPanel builds this type and casts bindConfig's result to it.
     */
    public class FansGroupContentView extends FansGroupDetailView2 {
        public FansGroupContentView(Context context, FansGroupModel groupModel, boolean why) {
            super(context, groupModel, why);
        }
    }


    /**
     * Header for the message list. It drops the first two talk cards when there are more than two,
     * hides the invite row, and lines the remaining cards up in one row, each a third of the
     * width.
     */
    public class TalkGridView extends TalkListView {

        /**
         * Initialized after TalkListView's constructor has run, so it sees the cards that
         * constructor added.
         */
        private ArrayList<View> cards = ViewFinder.findAll(this, TalkModelView.class);

        public TalkGridView(@NonNull Context context) {
            super(context);

            // With exactly two cards, both stay. remove(0) is called twice because the second card
            // shifts to index 0 after the first removal.
            if (cards.size() > 2) {
                ViewUtils.removeView(cards.get(0));
                ViewUtils.removeView(cards.get(1));
                cards.remove(0);
                cards.remove(0);
            }

            InviteRowView inviteRowView = (InviteRowView) ViewFinder.find(this, InviteRowView.class);
            inviteRowView.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // For a 1080 px wide spec, each card is measured at exactly 360 px and keeps the
            // height it had from the earlier measure.
            int width = MeasureSpec.getSize(widthMeasureSpec) / 3;

            for (int i = 0; i < cards.size(); i++) {
                View v = cards.get(i);
                v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // The running offset, passed as setPosition's first coordinate, grows by each card's
            // measured width. With 360 px cards this gives 0, 360, 720.
            int y = 0;
            for (int i = 0; i < cards.size(); i++) {
                View v = cards.get(i);
                ViewUtils.setPosition(v, y, 0);
                y += v.getMeasuredWidth();
            }
        }
    }

    //圈子界面
    public class FansGroupPanel extends FansGroupView2 {

        /**
         * Replaces every child that super.bind created; later lookups for the detail view search
         * inside it.
         */
        private FansGroupContentView headerPanel;

        public FansGroupPanel(@NonNull Context context) {
            super(context);
        }


        @Override
        public void bind(boolean why, FansGroupModel groupModel, FansGroupConfig config) {
            super.bind(why, groupModel, config);
            // Must run after super.bind: removeAllViews discards what the parent built, and the
            // action bar, join bar and setting views are then searched for in this new panel.
            headerPanel = (FansGroupContentView) new FansGroupContentView(getContext(), groupModel, why).bindConfig(config);

            removeAllViews();
            addView(headerPanel);


            FansGroupDetailView2 detailView2 = (FansGroupDetailView2) ViewFinder.find(this, FansGroupDetailView2.class);
            FansGroupActionBar actionBar = (FansGroupActionBar) ViewFinder.find(detailView2, FansGroupActionBar.class);
            actionBar.leftButton.setImageResource(R.drawable.ic_menu_drawer);
            // The left button becomes the drawer toggle, closing an open drawer and opening a
            // closed one.
            actionBar.leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawer.isOpen()) {
                        drawer.close();
                    } else {
                        drawer.open();
                    }
                }
            });

            actionBar.moreButton.setVisibility(GONE);
            actionBar.memberButton.setVisibility(GONE);
            actionBar.titleView.setVisibility(GONE);
            actionBar.memberButton.setImageResource(R.drawable.ic_group_members);

            final Drawable drawable2 = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_group_members)).mutate();
            DrawableCompat.setTint(drawable2, 0xFFFFFFFF);

            // Opens the member page for the outer fansGroup field, not for the groupModel
            // argument, and refreshes that model when the router reports the page done.
            actionBar.memberButton.setOnClickListener(new OnSafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (!UserManager.getInstance().isLogined()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }

                    MemberInfoDialog çMemberInfoDialog = new MemberInfoDialog(getContext(), fansGroup);
                    AppController.getInstance().showPage(çMemberInfoDialog, new ActivityRouter.Callback() {
                        @Override
                        public void onDone() {
                            super.onDone();

                            fansGroup.refresh();
                        }
                    });
                }
            });

            // The join bar and every setting view in the detail page are hidden for the menu's
            // group page.
            FansGroupDetailView2.JoinBar joinBarView = (FansGroupDetailView2.JoinBar) ViewFinder.find(detailView2, FansGroupDetailView2.JoinBar.class);
            joinBarView.setVisibility(GONE);


            ArrayList<View> views = ViewFinder.findAll(detailView2, FansSettingView.class);
            for (View v : views) {
                v.setVisibility(GONE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Hides the admin view on every measure. The visibility check makes it request header
            // layout only when the view has become visible again, rather than on each pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            FansGroupDetailView2 detailView2 = (FansGroupDetailView2) ViewFinder.find(this, FansGroupDetailView2.class);
            WaFansGroupHeaderView header = (WaFansGroupHeaderView) ViewFinder.find(detailView2, WaFansGroupHeaderView.class);

            WaFansGroupHeaderView.AdminView adminView = (WaFansGroupHeaderView.AdminView) ViewFinder.find(header, WaFansGroupHeaderView.AdminView.class);
            if (adminView != null && adminView.getVisibility() == VISIBLE) {
                adminView.setVisibility(GONE);
                header.requestLayout();
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            FansGroupDetailView2 detailView2 = (FansGroupDetailView2) ViewFinder.find(this, FansGroupDetailView2.class);
            // Layout can run before bind has added the detail view, so missing views end layout
            // early.
            if (detailView2 == null) {
                return;
            }
            FansGroupActionBar actionBar = (FansGroupActionBar) ViewFinder.find(detailView2, FansGroupActionBar.class);
            if (actionBar == null) {
                return;
            }
            // Moves the badge horizontally to the member button's left edge and keeps its current
            // top.
            ViewUtils.setPosition(actionBar.badgeView, actionBar.memberButton.getLeft(), actionBar.badgeView.getTop());
        }
    }

    /**
     * Message centre page. The talk card's header is hidden, and a white title bar with
     * transparent back view and line is drawn over the top.
     */
    public class CustomerServiceView extends TalkCardView {
        private TitleBar2 titleBar;

        public CustomerServiceView(@NonNull Context context) {
            super(context);

            MessageHeaderView messageHeaderView = (MessageHeaderView) ViewFinder.find(this, MessageHeaderView.class);
            messageHeaderView.setVisibility(GONE);

            titleBar = new TitleBar2(context);
            titleBar.setTitle("消息中心");
            titleBar.setAllBackViewColor(0x00000000);
            titleBar.setLineColor(0x00000000);
            titleBar.setBackgroundColor(0xFFFFFFFF);

            addView(titleBar);

            WaRecycleView recycleView = (WaRecycleView) ViewFinder.find(this, WaRecycleView.class);
            // Assigns the inherited header field before handing the header to the list.
            mHeaderView = new TalkGridView(getContext());
            recycleView.setHeaderView(mHeaderView);

            // The hidden header's more icon and its mark-read menu move to the title bar, again
            // only for logged-in users.
            if (UserManager.getInstance().isLogined()) {
                titleBar.setActionDrawable(R.drawable.ic_more_vert);
                titleBar.setAction(new DelayedTask() {
                    @Override
                    public void run() {
                        showMarkReadMenu();
                    }
                });
            }

            // The empty list's grid recommends eight members of the menu's group to chat with.
            final FriendGridView friendGrid = (FriendGridView) ViewFinder.find(this, FriendGridView.class);
            // Without a loaded group the grid is never given data.
            if (fansGroup != null) {
                // The callback skips the stored uid and stops at eight users. A null array leaves
                // the list empty, and the empty list is still set.
                FansGroupManager.getInstance().loadMembers(fansGroup.groupId, 0, 9, new ResultCallback2<JSONArray>() {
                    @Override
                    public void onResult(JSONArray members) {
                        ArrayList<WaUserInfoModel> users = new ArrayList<>();
                        for (int i = 0; members != null && i < members.length() && users.size() < 8; i++) {
                            WaUserInfoModel user = new WaUserInfoModel(members.optJSONObject(i));
                            if (user.getUserId() != AppPrefs.getUid()) {
                                users.add(user);
                            }
                        }
                        friendGrid.setData(users);
                    }
                });
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The title bar is sized to the full width of the incoming spec on every measure and
            // pinned to the top-left corner in onLayout.
            ViewUtils.setSize(titleBar, width, 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            ViewUtils.setPosition(titleBar, 0, 0);
        }
    }


    /**
     * Member info page for a group. It adds a 1 dp line along the left edge, sets the title to
     * "成员资料", and hides the manage view and every member explain view.
     */
    public class MemberInfoDialog extends FansGroupDetailPage {
        private View divider = new View(getContext());

        public MemberInfoDialog(Context context, FansGroupModel groupModel) {
            super(context, groupModel);

            divider.setBackgroundColor(0x1A000000);

            addView(divider);

            TitleBar2 titleBar = (TitleBar2) ViewFinder.find(this, TitleBar2.class);
            titleBar.setTitle("成员资料");

            FansGroupManageView managerView = (FansGroupManageView) ViewFinder.find(this, FansGroupManageView.class);
            managerView.setVisibility(GONE);


            ArrayList<View> explainViews = ViewFinder.findAll(this, WaMemberExplainView.class);
            for (View v : explainViews) {
                v.setVisibility(GONE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Rows labelled with "邀请成员" or "退出" and switches with "新内容" or "特别关注" are hidden on
            // every measure. requestLayout is issued only when a row actually changes visibility.
            ViewUtils.setSize(divider, ViewUtils.dp(1), height);

            FansGroupDetailView fansGroupDetailView = (FansGroupDetailView) ViewFinder.find(this, FansGroupDetailView.class);
            ArrayList<View> arrowItemViews = ViewFinder.findAll(fansGroupDetailView, ArrowItemView.class);
            for (View v : arrowItemViews) {
                String name = ViewFinder.textOf(v);

                if (name.contains("邀请成员") || name.contains("退出")) {
                    if (v.getVisibility() == VISIBLE) {
                        v.setVisibility(GONE);
                        requestLayout();
                    }
                }
            }

            ArrayList<View> switchViews = ViewFinder.findAll(fansGroupDetailView, SwitchItemView.class);
            for (View v : switchViews) {
                String name = ViewFinder.textOf(v);

                if (name.contains("新内容") || name.contains("特别关注")) {
                    if (v.getVisibility() == VISIBLE) {
                        v.setVisibility(GONE);
                        requestLayout();
                    }
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            ViewUtils.setPosition(divider, 0, 0);
        }
    }

    /**
     * Task page that drops rows by label. Rows with "加入圈子", "点赞", "转入" or "发布" are removed at
     * construction, both from the view tree and from the content view's common task list.
     */
    public class TaskListView extends TaskCenterView {
        public TaskListView(@NonNull Context context, int beanCount) {
            super(context, beanCount);

            ArrayList<View> views = ViewFinder.findAll(this, TaskContentView.TaskItemView.class);
            for (View v : views) {
                String name = ViewFinder.textOf(v);

                if (name.contains("加入圈子") || name.contains("点赞") || name.contains("转入") || name.contains("发布")) {
                    ViewUtils.removeView(v);
                    getContentView().getCommonTaskItems().remove(v);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Runs before super.onMeasure on every pass, so any matching newcomer row present at
            // that moment is removed from the view tree and the newcomer list before it is
            // measured.
            ArrayList<View> views = ViewFinder.findAll(this, TaskContentView.TaskItemView.class);
            for (View v : views) {
                String name = ViewFinder.textOf(v);

                if (name.contains("圈子头像") || name.contains("圈子背景") || name.contains("个人主页背景") || name.contains("聊点体验官")) {
                    ViewUtils.removeView(v);
                    getContentView().getFreshManTaskItems().remove(v);
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Lottery page whose texts containing "赚取" open a TaskListView with the same total bean count
     * that was passed in.
     */
    public class EarnEntryView extends LotteryView {
        public EarnEntryView(@NonNull Context context, int totalBeanCount) {
            super(context, totalBeanCount);

            ArrayList<View> textViews = ViewFinder.findAll(this, TextView.class);
            for (View v : textViews) {
                TextView textView = (TextView) v;
                if (textView.getText().toString().contains("赚取")) {
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TaskListView taskListView = new TaskListView(getContext(), totalBeanCount);
                            AppController.getInstance().showPage(taskListView);
                        }
                    });
                }
            }
        }
    }


}
