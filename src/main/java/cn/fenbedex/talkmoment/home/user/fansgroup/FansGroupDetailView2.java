/*
 * Builds the detail screen for one fan group as a custom ViewGroup. A tab content view fills the
 * screen, with a toolbar on top and a floating add button and a join bar at the bottom. A
 * theme-edit panel with its overlay, shadow and save button is created on first use and stacked
 * above them. The header scroll reported by the tab content's behavior drives the toolbar's scroll
 * offset. Toolbar, add button and join bar actions check login and group.joined first, and
 * successful join callbacks set group.joined and hide the join bar. Colour changes in the edit
 * panel are applied live to the group and the views, and saveTheme sends them to FansGroupManager;
 * attaching and detaching push and pop this view on FansGroupManager.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.ContrastUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.search.ChatSearchPage;
import cn.fenbedex.talkmoment.home.user.behavior.WaHeaderTabViewBehavior;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansDetailPage;
import cn.fenbedex.talkmoment.home.user.ugc.UgcPostPage;
import cn.fenbedex.talkmoment.widget.ActionSheet;
import unnamed.ActivityRouter;
import unnamed.ColorUtils;
import unnamed.EventTracker;
import unnamed.FansGroupToolbar;
import unnamed.FloatingIconButton;
import unnamed.IconTextButton;
import unnamed.JsonUtil;
import unnamed.KeyboardHeightHelper;
import unnamed.OnSafeClickListener;
import unnamed.ThemeEditPanel;
import unnamed.UserManager;
import unnamed.ViewUtils;

/**
 * Children draw in the order they were added, so the edit panel pieces added later in
 * showEditPanel cover the toolbar, add button and join bar.
 */
public class FansGroupDetailView2 extends ViewGroup implements FansGroupTimelineView {
    private final FansGroupView tabContent;
    private final FansGroupModel group;

    private FansGroupToolbar toolbar;
    private JoinBar joinBar;
    private FloatingIconButton addButton;

    /**
     * Fed every size change in onSizeChanged so it can tell whether the soft keyboard is taking up
     * space.
     */
    private KeyboardHeightHelper insetHelper;

    /**
     * Null until bindConfig runs; after that it is the same object handed to tabContent.
     */
    private FansGroupConfig config;

    public FansGroupDetailView2(Context context, FansGroupModel group, boolean tabEditable) {
        super(context);

        this.group = group;

        insetHelper = new KeyboardHeightHelper(context);

        // The behavior reports the header scroll as a float that may be negative; taking its
        // absolute value gives updateHeaderScroll a distance.
        WaHeaderTabViewBehavior behavior = new WaHeaderTabViewBehavior();
        behavior.setScrollListener(new ResultCallback2<Float>() {
            @Override
            public void onResult(Float aFloat) {
                updateHeaderScroll(Math.abs(aFloat));
            }
        });

        // Added first, so it sits under every other child; tabEditable is passed through
        // unchanged.
        tabContent = new FansGroupView(context, group, behavior, tabEditable);
        addView(tabContent);

        toolbar = new FansGroupToolbar(context);

        toolbar.setTitle(group.name);

        toolbar.backButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // canLeave may use up this tap to close the edit panel or to show the save/discard
                // sheet, and going back happens only when it returns true.
                if (!canLeave()) {
                    return;
                }
                AppController.getInstance().goBack();
            }
        });
        toolbar.editButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showEditPanel();
            }
        });
        toolbar.joinButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A logged-out user gets the login screen and nothing else happens.
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                // A non-member gets a toast and the join flow. A null exception means the join
                // worked, so the group is marked joined and the join bar hidden; the member detail
                // page is not opened on this tap.
                if (!group.joined) {
                    JsonUtil.showToast(context, "请先加入圈子~");
                    FansGroupManager.getInstance()
                            .openGroupWithCallback(getContext(), group, new ErrorCallback() {
                                @Override
                                public void onComplete(Exception e) {
                                    if (e != null) {
                                        return;
                                    }
                                    group.joined = true;
                                    joinBar.setVisibility(View.GONE);
                                }
                            });
                    return;
                }

                FansDetailPage detailPage = new FansDetailPage(context, group);
                // The detail page is given the header view owned by tabContent.
                detailPage.setFansGroupHeader(tabContent.getHeaderView());

                AppController.getInstance().pushPage(detailPage, new ActivityRouter.Listener(){
                    @Override
                    public void onPageClosed() {
                        // When the detail page closes, group.onJoined runs first, then 200 ms
                        // later the join bar comes back if group.joined is false at that moment.
                        super.onPageClosed();
                        group.onJoined();
                        AppController.getInstance().postDelayed(new DelayedTask() {
                            @Override
                            public void execute() {
                                if (!group.joined) {
                                    joinBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 200);
                    }
                });
            }
        });
        toolbar.shareButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                FansGroupCardView cardView = new FansGroupCardView(getContext());
                cardView.setFansGroupShareModel(group);
                AppController.getInstance().pushPage(cardView);
            }
        });
        toolbar.searchButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ChatSearchPage chatSearchPage = new ChatSearchPage(getContext(), group, false);
                AppController.getInstance().pushPage(chatSearchPage);
            }
        });
        // The toolbar starts with the theme's background colour; the edit panel can change it
        // later.
        toolbar.setBgColor(group.theme.getBgColor());
        addView(toolbar);

        addButton = new FloatingIconButton(context);
        addButton.setIconSize(ViewUtils.dp(60));
        addButton.setIcons(R.drawable.ic_ugc_add_bg, R.drawable.ic_ugc_add);
        addButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Extra fast-click guard on top of OnSafeClickListener, because this tap opens a
                // page.
                if (JsonUtil.isFastClick()) {
                    return;
                }

                // Posting needs a bound phone; otherwise the profile page is opened instead.
                if (!UserManager.getInstance().isPhoneBound()) {
                    UserManager.getInstance().openProfile();
                    return;
                }

                if (!group.joined) {
                    JsonUtil.showToast(getContext(), "请先加入圈子~");
                    FansGroupManager.getInstance()
                            .openGroupWithCallback(getContext(), group, new ErrorCallback() {
                                @Override
                                public void onComplete(Exception e) {
                                    if (e != null) {
                                        return;
                                    }
                                    group.joined = true;
                                    joinBar.setVisibility(View.GONE);
                                }
                            });
                    return;
                }

                EventTracker.getInstance().track(context, "fanquan_addtimeline");

                // The button slides away while the post page is open and returns in the completion
                // callback, whatever exception that callback gets.
                hideFab();
                UgcPostPage postPage = new UgcPostPage(getContext(), group, false);
                // The post page is handed tabContent's main RecyclerView.
                postPage.setDanmuCotainer(tabContent.getMainRecycleView());
                postPage.show(new ErrorCallback(){
                    @Override
                    public void onComplete(Exception e) {
                        showFab();
                    }
                });
            }
        });
        addButton.setBgColorFilter(group.theme.getHighlightColor());
        addView(addButton);

        // Hidden from the start when the group is already joined.
        joinBar = new JoinBar(context);
        if (group.joined) {
            joinBar.setVisibility(GONE);
        }
        joinBar.setHighlightColor(group.theme.getHighlightColor());
        addView(joinBar);

        this.group.commitChanges();

        updateJoinBarVisibility();

        // Starts the asynchronous talk room lookup; the view is fully built before it runs.
        this.getTalkModel();
    }

    /**
     * Sets only the toolbar edit button. It is shown when the user has joined and is the owner, a
     * member, or the group is selected in the manager. A whitelisted user sees it in every case,
     * because the second check overrides the first.
     */
    private void updateJoinBarVisibility() {
        if (group.joined && (group.isOwner() || group.isMemberOf(AppPrefs.getUid()) || FansGroupManager.getInstance().isGroupSelected(group.groupId))) {
            this.toolbar.editButton.setVisibility(View.VISIBLE);
        } else {
            this.toolbar.editButton.setVisibility(View.GONE);
        }

        if (FansGroupManager.getInstance().isWhitelistedUser()) {
            this.toolbar.editButton.setVisibility(View.VISIBLE);
        }
    }

    private View overlayView;
    private ThemeEditPanel editPanel;
    private View shadowView;
    private IconTextButton saveButton;

    /**
     * Stops show and hide from overlapping. Show clears it with a 300 ms delayed task, and hide
     * clears it in onAnimationEnd.
     */
    private boolean animating = false;
    public void showEditPanel() {
        if (animating ) {
            return;
        }

        animating = true;

        // The first call creates the overlay, panel, shadow and save button once and adds them on
        // top of the other children; later calls reuse them.
        if (editPanel == null) {
            overlayView = new View(getContext());
            // A tap anywhere outside the panel reaches this full-screen overlay and dismisses the
            // panel.
            overlayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPanel.dismiss();
                }
            });
            addView(overlayView);

            editPanel = new ThemeEditPanel(getContext());
            editPanel.owner = this;
            editPanel.setVisibility(View.GONE);

            editPanel.setThemeModel(group.theme);

            // Background colour changes reach the group and the toolbar at once, before anything
            // is saved.
            editPanel.setBgColorChangedListener(new ResultCallback2<Integer>() {
                @Override
                public void onResult(Integer color) {
                    group.setBgColor(color);
                    toolbar.setBgColor(color);
                }
            });
            // The highlight colour is applied to every view that uses it: add button, save button
            // and join bar.
            editPanel.setHighlightColorChangedListener(new ResultCallback2<Integer>() {
                @Override
                public void onResult(Integer color) {
                    group.setHighlightColor(color);
                    addButton.setBgColorFilter(color);
                    saveButton.setBgColorFilter(color);
                    joinBar.setHighlightColor(color);
                }
            });
            addView(editPanel);

            shadowView = new View(getContext());
            shadowView.setVisibility(GONE);
            // A 12 dp strip fading from clear to faint black, laid out just above the panel's top
            // edge.
            GradientDrawable shadowDrawable = new GradientDrawable();
            shadowDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            shadowDrawable.setColors(new int[]{ 0x00000000, 0x1A000000});
            shadowView.setBackground(shadowDrawable);
            addView(shadowView);

            saveButton = new IconTextButton(getContext());
            saveButton.setIcons(R.drawable.ic_ugc_add_bg);
            saveButton.setText("保存");
            // Saves first, then slides the panel away.
            saveButton.setOnClickListener(new OnSafeClickListener(){
                @Override
                public void onSafeClick(View v) {
                    saveTheme();
                    hideEditPanel();
                }
            });
            saveButton.setBgColorFilter(group.theme.getHighlightColor());
            saveButton.setVisibility(GONE);
            addView(saveButton);
        }

        // All four pieces become visible; then the panel, shadow and save button slide up over 300
        // ms from 300 dp below their laid-out place, while the overlay appears at once.
        overlayView.setVisibility(View.VISIBLE);

        editPanel.setVisibility(View.VISIBLE);
        shadowView.setVisibility(VISIBLE);
        saveButton.setVisibility(VISIBLE);

        TranslateAnimation animation = new TranslateAnimation(0, 0, ViewUtils.dp(300), 0);
        animation.setDuration(300);

        editPanel.startAnimation(animation);
        shadowView.startAnimation(animation);
        saveButton.startAnimation(animation);

        // Releases the guard after the same 300 ms the slide-in takes.
        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void execute() {
                animating = false;
            }
        }, 300);
    }


    /**
     * Ignored while a show or hide is running. The slide goes 320 dp down, and the views are
     * hidden only in onAnimationEnd, so the overlay keeps catching taps until the slide ends.
     */
    public void hideEditPanel() {
        if (animating) {
            return;
        }
        animating = true;

        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, ViewUtils.dp(320));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayView.setVisibility(View.GONE);

                editPanel.setVisibility(View.GONE);
                // Runs every time the panel closes, whether or not the theme was saved.
                editPanel.reset();

                shadowView.setVisibility(GONE);
                saveButton.setVisibility(GONE);

                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(300);

        editPanel.startAnimation(animation);
        shadowView.startAnimation(animation);
        saveButton.startAnimation(animation);
    }

    /**
     * setFillAfter keeps the button drawn 100 dp lower after the animation ends while its layout
     * position stays the same, so showFab slides it from that offset back to 0.
     */
    public void hideFab() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, ViewUtils.dp(100));
        animation.setDuration(200);
        animation.setFillAfter(true);
        this.addButton.startAnimation(animation);
    }

    public void showFab() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, ViewUtils.dp(100), 0);
        // Tension 1 lets the button overshoot a little past its resting place before it settles.
        animation.setInterpolator(new OvershootInterpolator(1));
        animation.setDuration(200);
        this.addButton.startAnimation(animation);
    }

    /**
     * Needs a non-null config, since currentIndex is read right away. The tab index is set before
     * the config is handed on, and returning this allows the chained call used in FansGroupView2.
     */
    public FansGroupDetailView2 bindConfig(FansGroupConfig config) {
        this.config = config;

        this.tabContent.setCurrentIndex(config.currentIndex);
        this.tabContent.setConfig(this.config);

        return this;
    }

    private WaTalkModel talkModel;
    /**
     * A talkModelId of 0 means there is no room, so an empty model is used. Otherwise the room is
     * fetched asynchronously, and a null result leaves talkModel unchanged.
     */
    private void getTalkModel() {
        if (group.talkModelId == 0) {
            talkModel = new WaTalkModel();
            return;
        }

        TalkManager.getInstance()
                .fetchRoomInfo(group.talkModelId, new ResultCallback2() {
                    @Override
                    public void onResult(Object data) {
                        if (data == null) {
                            return;
                        }

                        talkModel = (WaTalkModel) data;
                    }
                });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with popPage in onDetachedFromWindow, so the manager holds this view only while
        // it is attached.
        FansGroupManager.getInstance().pushPage(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (group != null) {
            group.release();
        }

        FansGroupManager.getInstance().popPage(this);
    }

    public void refreshContent() {
        tabContent.refreshCurrentTab();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measureExactly(toolbar, w, 0);

        // A spec of 0 is UNSPECIFIED with size 0, so the button takes its own preferred size;
        // saveButton is measured the same way below.
        addButton.measure(0, 0);
        ViewUtils.measureExactly(joinBar, w, 0);

        // Gets the full size; the toolbar is laid over it at the same origin.
        ViewUtils.measureExactly(tabContent, w, h);

        if (editPanel != null) {
            ViewUtils.measureExactly(overlayView, w, h);

            // Takes the parent's width spec and an unspecified height, so the panel sizes its
            // height to its content.
            editPanel.measure(widthMeasureSpec, 0);

            ViewUtils.measureExactly(shadowView, w, ViewUtils.dp(12));
            saveButton.measure(0, 0);
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While the keyboard is judged visible the add button is removed from layout, so it does
        // not float above the keyboard.
        insetHelper.update(w, h, oldw, oldh);

        // Hide the floating button while the soft keyboard is shown
        if (insetHelper.isKeyboardVisible()) {
            this.addButton.setVisibility(GONE);
        } else {
            this.addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layoutAt(toolbar, 0, 0);

        ViewUtils.layoutAt(tabContent, 0, 0);

        // 16 dp from the right edge. The bottom gap is 48 dp above a visible join bar, otherwise
        // 16 dp. At 3x density with a 1920 px view and a 180 px button, y = 1920 − 180 − 144 =
        // 1596.
        int addButtonX = getMeasuredWidth() - addButton.getMeasuredWidth() - ViewUtils.dp(16);
        int addButtonY = getMeasuredHeight() - addButton.getMeasuredHeight();
        if (joinBar.getVisibility() == VISIBLE) {
            addButtonY -= ViewUtils.dp(48);
        } else {
            addButtonY -= ViewUtils.dp(16);
        }
        ViewUtils.layoutAt(addButton, addButtonX, addButtonY);

        // The join bar is bottom-aligned, under the add button's gap.
        int joinBarY = getMeasuredHeight() - joinBar.getMeasuredHeight();
        ViewUtils.layoutAt(joinBar, 0, joinBarY);

        if (editPanel != null) {
            ViewUtils.layoutAt(overlayView, 0, 0);

            // The panel is bottom-aligned, and the shadow and save button use its top. That top is
            // current because layoutAt on the panel runs just before.
            ViewUtils.layoutAt(editPanel, 0, this.getMeasuredHeight() - editPanel.getMeasuredHeight());

            ViewUtils.layoutAt(shadowView, 0, this.editPanel.getTop() - shadowView.getMeasuredHeight());

            // The save button sits 16 dp from the right with its vertical centre on the panel's
            // top edge, half above and half over the panel.
            ViewUtils.layoutAt(saveButton,
                    this.getMeasuredWidth() - saveButton.getMeasuredWidth() - ViewUtils.dp(16),
                    this.editPanel.getTop() - saveButton.getMeasuredHeight() / 2);
        }
    }

    /**
     * Returns true only when there is no panel or it is not visible. An unchanged panel is closed
     * and false is returned, so the back press is used up.
     */
    public boolean canLeave() {
        if (editPanel == null || editPanel.getVisibility() != VISIBLE) {
            return true;
        }

        if (!editPanel.isChanged()) {
            hideEditPanel();
            return false;
        }

        // With unsaved changes a save/discard sheet is shown. Item 0 saves; either choice then
        // commits the group, hides the panel and closes the top page. The false returned below
        // means the sheet's listener does the leaving.
        List<String> items = new ArrayList<>();
        items.add("保存");
        items.add("丢弃");

        ActionSheet.ListDialogListener listener = new ActionSheet.ListDialogListener() {
            @Override
            public void onItemClick(String menuName, int item, int selectedIndex) {
                if (item == 0) {
                    saveTheme();
                }

                group.commitChanges();
                 hideEditPanel();
               AppController.getInstance().closeTopPage();
            }
        };

        new ActionSheet.ListDialogBuilder()
                .setTitle("要保存更改吗？")
                .setItems(items)
                .setCancelable(true)
                .setListener(listener)
                .build(getContext())
                .show();
        return false;
    }

    /**
     * Reads the colours currently picked in the panel, writes them into group.theme, and sends
     * them with the group id to setGroupStyle; the success toast runs whenever the callback fires.
     */
    private void saveTheme() {
        if (editPanel == null) {
            return;
        }

        int bgColor = editPanel.getCurrentBgColor();
        int highlightColor = editPanel.getCurrentHighlightColor();

        group.theme.setBgColor(bgColor);

        group.theme.setHighlightColor(highlightColor);

        FansGroupManager.getInstance()
                .setGroupStyle(group.groupId, bgColor, highlightColor, new ResultCallback2() {
            @Override
            public void onResult(Object o) {
                AppController.getInstance().showToast("保存成功");
            }
        });
    }

    /**
     * A bar of fixed height holding one centred label. The label is inset 16 dp at the sides and 6
     * dp at top and bottom, on a rounded horizontal gradient.
     */
    public class JoinBar extends ViewGroup {
        private TextView label;
        private GradientDrawable gradient;
        private int itemHeight, horizontalPadding, verticalPadding;

        public JoinBar(Context context) {
            super(context);

            itemHeight = ViewUtils.dp(50);
            horizontalPadding = ViewUtils.dp(16);
            verticalPadding = ViewUtils.dp(6);

            label = new TextView(context);
            label.setText("加入");
            label.setTextColor(Color.WHITE);
            label.setTextSize(18);
            label.setGravity(Gravity.CENTER);

            gradient = new GradientDrawable();
            gradient.setCornerRadius(ViewUtils.dp(8));
            gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            // These resource colours are only the starting gradient; the constructor calls
            // setHighlightColor right after creating the bar, which replaces them.
            gradient.setColors(new int[] {
                getResources().getColor(R.color.color_gradient_start),
                getResources().getColor(R.color.color_gradient_middle)
            });
            label.setBackground(gradient);

            addView(label);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logged out: the group is stored as pending and a login dialog is shown;
                    // onLoginFinished runs whatever exception the dialog reports.
                    if (!UserManager.getInstance().isLogined()) {
                        AppController.getInstance().setPendingGroup(group);
                        UserManager.getInstance().showLoginDialog(new ErrorCallback() {
                            @Override
                            public void onComplete(Exception ex) {
                                AppController.getInstance().onLoginFinished();
                            }
                        });
                        return;
                    }

                    // A member tapping the bar gets nothing.
                    if (group.joined) return;

                    EventTracker.getInstance().track(context, "fanquan_timeline_join");

                    FansGroupManager.getInstance().showJoinDialog(
                            getContext(),
                            group, new ResultCallback2<String>() {
                        @Override
                        public void onResult(String result) {
                            // A non-null string from the join dialog is an error message to show;
                            // null means the join worked.
                            if (result != null) {
                                JsonUtil.showToast(getContext(), result);
                                return;
                            }
                            // On success the group is marked joined and notified, tabContent is
                            // told, the group is added to the manager's list when that list
                            // exists, and the bar hides itself.
                            group.joined = true;
                            group.onJoined();

                            tabContent.markJoined();

                            JsonUtil.showToast(getContext(), "加入成功~");
                            ArrayList list = FansGroupManager.getInstance().getGroups();
                            if (list != null) {
                                list.add(group);
                            }

                            JoinBar.this.setVisibility(GONE);
                        }
                    });
                }
            });
        }

        /**
         * The gradient runs from a lightened copy of the colour to the colour itself, and the text
         * colour is picked to contrast with it.
         */
        public void setHighlightColor(int color) {
            int[] colors = { ColorUtils.lighten(color), color  };
            gradient.setColors(colors);
            label.setTextColor(ContrastUtils.getTextColor(color));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            // The height is always itemHeight, whatever the spec says. The label gets 50 − 12 = 38
            // dp of height and the width minus 32 dp.
            int h = itemHeight;

            ViewUtils.measureExactly(label, w - horizontalPadding * 2, h - verticalPadding * 2);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            ViewUtils.layoutAt(label, horizontalPadding, verticalPadding);
        }
    }

    /**
     * Ignores other groups' ids, and group.groupId must be non-null for the equals call. It asks
     * for the current uid's status, and a null answer changes nothing.
     */
    public void refreshMembership(String groupId) {
        if (!group.groupId.equals(groupId)) {
            return;
        }

        FansGroupManager.checkMemberStatus(groupId, AppPrefs.getUid(),
                new ResultCallback2<Boolean>() {
                    @Override
                    public void onResult(final Boolean joined) {
                        if (joined == null) {
                            return;
                        }

                        // The answer is posted through AppController before it touches
                        // group.joined and the join bar.
                        AppController.getInstance().post(new DelayedTask() {
                            @Override
                            public void execute() {
                                group.joined = joined;
                                if (group.joined) {
                                    joinBar.setVisibility(GONE);
                                } else {
                                    joinBar.setVisibility(VISIBLE);
                                }
                            }
                        });
                    }
                });
    }

    // Passes the header scroll position to the toolbar as a fraction of its height
    private void updateHeaderScroll(float scroll) {
        // Subtracts the status bar height and divides by the toolbar height. For example, a scroll
        // of 300 with a 75 px status bar and a 150 px toolbar gives 1.5; scrolls smaller than the
        // status bar give negative ratios.
        float offset = scroll - ViewUtils.getStatusBarHeight();
        float offsetRatio = offset / toolbar.getMeasuredHeight();

        this.toolbar.setScrollOffset(offsetRatio);
    }
}
