/*
 * Builds a fans-group page on a CoordinatorLayout: a collapsible header, a SegmentTabBar and a
 * UserContentPager holding a member list, a group list and an audit list. Each child is tied to a
 * Behavior so header scrolling moves the tabs and pager. Selecting a tab switches the pager page
 * and refreshes that list, and reselecting the first tab opens a sheet that changes the member
 * list's source type. Pinned cards come from FansGroupRepository.loadHotCards into TopModelsView,
 * and theme colours reported by the model reach every child through the ThemeColorListener
 * methods.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.home.user.AuditListView;
import cn.fenbedex.talkmoment.home.user.BaseCardListView;
import cn.fenbedex.talkmoment.home.user.FansGroupRepository;
import cn.fenbedex.talkmoment.home.user.GroupListView;
import cn.fenbedex.talkmoment.home.user.MemberListView;
import cn.fenbedex.talkmoment.home.user.UserContentPager;
import cn.fenbedex.talkmoment.home.user.behavior.WaHeaderScrollBehavior;
import cn.fenbedex.talkmoment.home.user.behavior.WaHeaderTabViewBehavior;
import cn.fenbedex.talkmoment.home.user.behavior.WaHeaderViewPagerBehavior;
import cn.fenbedex.talkmoment.widget.ActionSheet2;
import cn.fenbedex.talkmoment.widget.SegmentTabBar;

import java.util.ArrayList;

import unnamed.EventTracker;
import unnamed.KeyboardHeightHelper;
import unnamed.LayoutUtil;
import unnamed.ThemeColorListener;

public class FansGroupView extends CoordinatorLayout implements ThemeColorListener {

    private KeyboardHeightHelper keyboardHelper;

    /**
     * Index of the option last picked in the reselect sheet; it is kept across sheet openings so
     * picking the same option again does nothing.
     */
    private int selectedFilterIndex = 0;

    /**
     * Current theme pair; each colour setter updates one and passes both to all children.
     */
    private int backgroundColor = 0xfff1f3f5;
    private int secondaryColor  = 0xff117bfd;

    private FansGroupConfig config;

    private final WaFansGroupHeaderView headerView;

    public final UserContentPager userPager;

    private final MemberListView  memberList;
    private final TopModelsView   topModelsView;
    private final GroupListView   groupList;
    private final AuditListView   auditList;

    private final SegmentTabBar filterTabs;
    private WaHeaderTabViewBehavior tabBehavior;

    private CoordinatorLayout.LayoutParams pagerParams;

    public FansGroupView(final Context context, final FansGroupModel model, WaHeaderTabViewBehavior tabBehavior, boolean isAuditor) {
        super(context);

        this.setBackgroundColor(backgroundColor);
        this.tabBehavior = tabBehavior;
        keyboardHelper = new KeyboardHeightHelper(context);

        headerView = new WaFansGroupHeaderView(context, model);
        headerView.setTag("head");

        addView(headerView, createLayoutParams(new WaHeaderScrollBehavior()));

        userPager = new UserContentPager(context);

        memberList = new MemberListView(context, model);

        memberList.setIsGroup(true);

        // Built on the member list's bridge and then set as that list's header view.
        topModelsView = new TopModelsView(getContext(), memberList.getListBridge(), isAuditor, model);

        memberList.setHeaderView(topModelsView);
        memberList.setIsAuditor(isAuditor);
        // When the member list reports a pinned-card change, the hot cards are fetched again.
        memberList.setTopChangeListener(new ResultCallback2() {
            @Override
            public void onResult(Object result) {
                loadTopCards(model);
            }
        });

        // Score changes from the member and group lists are shown in the header.
        memberList.setmScoreChangeListaner(new ResultCallback2() {
            @Override
            public void onResult(Object result) {
                headerView.setItemJSONData(result);
            }
        });

        memberList.setGroupModel(model);

        userPager.addPage(memberList);

        groupList = new GroupListView(context, model.groupId);
        groupList.setIsAuditor(isAuditor);
        groupList.setIsGroup(true);
        groupList.setGroupModel(model);
        groupList.setmScoreChangeListaner(new ResultCallback2() {
            @Override
            public void onResult(Object result) {
                headerView.setItemJSONData(result);
            }
        });

        userPager.addPage(groupList);

        // audit list view
        auditList = new AuditListView(context, model.groupId);
        // The audit page is added for every user, while the tab bar gets the third label only when
        // isAuditor is true.
        auditList.setIsAuditor(true);
        auditList.setNeedAudit(true);
        auditList.setIsGroup(true);
        auditList.refresh();
        auditList.setGroupModel(model);
        // These callbacks read filterTabs when they run; index 2 is the third tab, whose badge
        // shows the loaded page size and is cleared when the count changes.
        auditList.setNumberChangedListener(new ResultCallback2() {
            @Override
            public void onResult(Object result) {
                filterTabs.clearMoreIndex(2);
            }
        });
        auditList.setDataChangeListener(new BaseCardListView.DataChangeListener() {
            @Override
            public void onDataLoaded(ArrayList items) {

            }

            @Override
            public void onPageLoaded(long size) {
                filterTabs.setBadgeCount(2, (int)size);
            }

            @Override
            public void onLoadFailed() {

            }
        });
        userPager.addPage(auditList);

        final ArrayList<String> tabTexts = new ArrayList<>();
        tabTexts.add("全部");
        tabTexts.add("精华");
        if (isAuditor) {
            tabTexts.add("待选");
        }

        // Tab index equals pager page: 0 member list, 1 group list, 2 audit list.
        filterTabs = new SegmentTabBar(context, tabTexts, new SegmentTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index, String text) {
                userPager.setCurrentItem(index);
                if (index == 0) {
                    memberList.refresh();
                    // Top cards are loaded 300ms after the refresh starts rather than with it.
                    postDelayed(new DelayedTask() {
                        @Override
                        public void execute() {
                            loadTopCards(model);
                        }
                    }, 300);
                } else if (index == 1) {
                    groupList.refresh();
                } else if (index == 2) {
                    auditList.refresh();
                    EventTracker.getInstance().onEvent(context, "fanquan_admin_tab");
                }
            }

            @Override
            public void onTabReselected(int index) {
                // The sheet lists an owner-only option only when the model has an owner, so the
                // same index means different things in the two branches.
                ActionSheet2 sheet2 = new ActionSheet2(context);
                if (model.hasOwner()) {
                    sheet2.setList(new String[]{"全部", "只看圈主", "时间倒序"});
                } else {
                    sheet2.setList(new String[]{"全部", "时间倒序"});
                }
                sheet2.setSelectListener(new ActionSheet2.PopupSelectListener() {
                    @Override
                    public void onSelect(int index, String value) {
                        if (index == selectedFilterIndex) {
                            return;
                        }

                        selectedFilterIndex = index;
                        // The chosen label replaces the first tab's text.
                        filterTabs.setFirstText(value);
                        // Maps sheet positions to source types: with an owner, 全部 → 0, 只看圈主 → 2,
                        // 时间倒序 → 1; without one, 全部 → 0 and 时间倒序 → 1.
                        if (model.hasOwner()) {
                            if (index == 0) {
                                memberList.setSourceType(0);
                            } else if (index == 1) {
                                memberList.setSourceType(2);
                            } else if (index == 2) {
                                memberList.setSourceType(1);
                            }
                        } else {
                            if (index == 0) {
                                memberList.setSourceType(0);
                            } else if (index == 1) {
                                memberList.setSourceType(1);
                            }
                        }
                        memberList.refresh();
                    }
                });
                sheet2.show();
            }
        });
        filterTabs.setMoreIndex(0);
        filterTabs.setTag("tab");
        CoordinatorLayout.LayoutParams tabLayoutParams  = createLayoutParams(tabBehavior);
        // Tabs are 40dp tall; the pager height set just below is a first guess from the screen
        // size and is recomputed from the real height in onMeasure.
        tabLayoutParams.height = LayoutUtil.dp(40);
        addView(filterTabs, tabLayoutParams);

        pagerParams = createLayoutParams(new WaHeaderViewPagerBehavior());
        pagerParams.height = LayoutUtil.getScreenHeight() - LayoutUtil.getStatusBarHeight() - LayoutUtil.dp(88);
        addView(userPager, pagerParams);

        model.setColorListener(this);
    }

    public WaFansGroupHeaderView getHeaderView() {
        return headerView;
    }

    public BaseCardListView getMainRecycleView(){ return memberList;}

    public void markJoined() {
        memberList.setDidJoin(true);
    }

    private void loadTopCards(final FansGroupModel group) {
        FansGroupRepository.getInstance().loadHotCards(group.groupId, new FansGroupRepository.FansGroupDataCallback() {
            @Override
            public void onSuccess(ArrayList<RecommendCard> cards, long hostUid) {
                int fansgroupCount = FansGroupManager.getInstance().countActiveFansGroups(cards);

                // More than two active fans-group cards turns off allowOpen on the member list.
                if (fansgroupCount > 2) {
                    memberList.allowOpen = false;
                } else {
                    memberList.allowOpen = true;
                }

                boolean shouldShowTopCards = true;

                // Top cards are hidden only when there are fewer than three cards and none is an
                // active fans group: 2 cards with 1 fans group still show, 2 cards with 0 do not.
                if (cards.size() < 3 && fansgroupCount == 0) {
                    shouldShowTopCards = false; // 卡片不足3张且没有粉圈卡片
                }

                if (!shouldShowTopCards) {

                    topModelsView.hideTopModels();

                } else {

                    int topCardsCount = 4;
                    ArrayList<CardModel> cardModels = FansGroupRepository.getInstance().toCardModels(cards, cards.size(), topCardsCount);
                    topModelsView.setTopModels(cardModels);
                }
            }

            // On error nothing changes, so the previously shown top cards stay.
            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * 0-全部，1-精华，2-待选
     */
    public void setCurrentIndex(int tabIndex) {
        // Accepts 0 to 3; the pager switch is immediate, without smooth scrolling.
        if (tabIndex < 0 || tabIndex > 3) {
            return;
        }

        filterTabs.setCurrentIndex(tabIndex);
        userPager.setCurrentItem(tabIndex, false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        topModelsView.release();
        headerView.recycleImages();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int MaxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Pager height is the available height minus the status bar and 88dp; e.g. 2000px with a
        // 60px status bar and 264px for 88dp at 3x density gives 1676px. It is set before
        // super.onMeasure so the pager is measured with it.
        pagerParams.height = MaxHeight - LayoutUtil.getStatusBarHeight() - LayoutUtil.dp(88);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // keyboardHelper compares old and new sizes; only a change it reports collapses the
        // header.
        keyboardHelper.update(w, h, oldw, oldh);
        if (keyboardHelper.hasChanged()) {
            updateHeaderOffset();
        }
    }

    // 将头部收起，只留出状态栏和标题栏的高度
    private void updateHeaderOffset() {
        // Translating up by header height minus status-bar and title-bar height leaves just those
        // two visible; a 600px header with 60px and 150px bars moves up 390px.
        int distanceMustDecrease = LayoutUtil.getStatusBarHeight() + LayoutUtil.getTitleBarHeight();
        int headerHeight = headerView.getMeasuredHeight();
        int headerTopMargin = headerHeight - distanceMustDecrease;

        headerView.setTranslationY(-headerTopMargin);
        userPager.setTranslationY(-headerTopMargin);
        // The tab behaviour is told about the header's move at once, so the tabs follow it without
        // waiting for a scroll.
        tabBehavior.onDependentViewChanged(this, filterTabs, headerView);
    }

    public CoordinatorLayout.LayoutParams createLayoutParams(CoordinatorLayout.Behavior behavior) {
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setBehavior(behavior);
        return layoutParams;
    }

    public void setConfig(FansGroupConfig config) {
        this.config = config;

        // The header reloads its model only when the config asks for it.
        if (this.config.needReload) {
            this.headerView.reloadModel();
        }
    }

    public void refreshCurrentTab() {
        // Only the member-list page is refreshed; other pages ignore this call.
        if (userPager.getCurrentItem() != 0) {
            return;
        }

        memberList.refresh();
    }

    @Override
    public void setPrimaryColor(int color) {
        // Also repaints this view's background; setSecondaryColor does not.
        this.setBackgroundColor(color);

        this.backgroundColor = color;
        this.headerView.onOffsetChanged(backgroundColor, secondaryColor);
        this.topModelsView.applyColors(backgroundColor, secondaryColor);
        this.filterTabs.updateColors(backgroundColor, secondaryColor);
        this.memberList.applyColorScheme(backgroundColor, secondaryColor);
        this.auditList.applyColorScheme(backgroundColor, secondaryColor);
        this.groupList.applyColorScheme(backgroundColor, secondaryColor);
    }

    @Override
    public void setSecondaryColor(int color) {
        this.secondaryColor = color;
        this.headerView.onOffsetChanged(backgroundColor, secondaryColor);
        this.topModelsView.applyColors(backgroundColor, secondaryColor);
        this.filterTabs.updateColors(backgroundColor, secondaryColor);
        this.memberList.applyColorScheme(backgroundColor, secondaryColor);
        this.auditList.applyColorScheme(backgroundColor, secondaryColor);
        this.groupList.applyColorScheme(backgroundColor, secondaryColor);
    }
}
