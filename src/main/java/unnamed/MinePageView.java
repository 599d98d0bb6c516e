/*
 * Builds the "mine" page as a hand-laid-out vertical stack: a user header, a two-entry
 * task/lottery panel and a column of menu rows, most of which open another page through
 * AppController after the same click guards. onMeasure and onLayout both stack the children by
 * index and add dividerSpacing below any child whose BottomGapAware.hasBottomGap() returns true,
 * so the two passes must apply the same gap rule. refreshUser keeps the header in step with login
 * state: it shows the cached nickname, fetches the profile over HTTP and registers a chat-bean
 * callback whose count is cached in totalBean and passed to the task and lottery pages. The token,
 * nickname and user-id listeners registered in the constructor call back into loadAvatar, the name
 * view or refreshUser until release() removes them along with the chat-bean callback.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.home.HomeManager;
import cn.fenbedex.talkmoment.home.user.CommentsView;
import cn.fenbedex.talkmoment.home.user.FavoritesView;
import cn.fenbedex.talkmoment.home.user.MyLikesView;
import cn.fenbedex.talkmoment.home.user.MyPostsView;
import cn.fenbedex.talkmoment.home.user.achievement.AchievementView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupCardView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.UserProfileCardView;
import cn.fenbedex.talkmoment.topic.rank.IconTextView;
import cn.fenbedex.talkmoment.widget.CircleBorderImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的页：头像昵称区、任务中心 / 抽奖中心入口以及一列功能菜单项。
 */
public class MinePageView extends ViewGroup implements Releasable {

    /**
     * Sizes are converted from dp once here and read later by the inner views' measure and layout
     * code. Children are added in display order, and the parent's onMeasure and onLayout stack
     * them by child index, so the order of these addView calls is the order on screen.
     */
    public MinePageView(Context context) {
        super(context);

        this.setBackgroundColor(ViewUtils.getColor(R.color.all_line));

        // avatarSize sets both the header height (80 + 2 × 16 = 112dp in UserHeaderView.onMeasure)
        // and the size of the CircleTransform in loadAvatar.
        avatarSize = ViewUtils.dp(80);
        headerHeight = ViewUtils.dp(124);
        horizontalPadding = ViewUtils.dp(16);     // 16dp 左右边距
        // This is only a starting value: updateStatusBarPadding, called at the end of the
        // constructor, sets it to 0 unless the status bar is immersive.
        statusBarHeight = ViewUtils.getStatusBarHeight();   // 状态栏高度
        itemHeight = ViewUtils.dp(48);

        gapSize = ViewUtils.dp(24);
        tinyGap = ViewUtils.dp(6);

        dividerSpacing = ViewUtils.dp(8); // hasBottomGap() 为 true 的子视图下方留出的间距

        header = new UserHeaderView(context);
        addView(header);

        taskPanel = new TaskPanelView(context);
        // With enabled false, TaskPanelView.hasBottomGap returns false, so no dividerSpacing is
        // added below the panel and the first menu row sits directly under it.
        taskPanel.enabled = false;
        addView(taskPanel);

        // Each menu row's click handler runs the same guards in the same order: it drops rapid
        // repeat taps, drops taps while the hosting activity is finishing, and shows the login
        // screen instead of the target page when the user is logged out.
        postsItem = new MenuItemView(context, R.drawable.ic_mine_posts, "我投稿的");
        postsItem.showArrow();
        postsItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (JsonUtil.isFastClick()) {
                    return;
                }
                if (JsonUtil.isActivityFinishing(getContext())) {
                    return;
                }
                if (!UserManager.getInstance().isLogined()) {   //先去登录
                    UserManager.getInstance().showLogin();
                    return;
                }

                MyPostsView myPostsView = new MyPostsView(getContext());
                AppController.getController().
                        openPage(myPostsView, new ActivityRouter.Callback());
            }
        });
        addView(postsItem);

        likesItem = new MenuItemView(context, R.drawable.ic_mine_likes, "我赞过的");
        likesItem.showArrow();
        likesItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (JsonUtil.isFastClick()) {
                    return;
                }
                if (JsonUtil.isActivityFinishing(getContext())) {
                    return;
                }
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                EventTracker.getInstance().trackEvent(getContext(), "user_mylike_goto");
                MyLikesView myLikesView = new MyLikesView(getContext());
                AppController.getController().
                        openPage(myLikesView, new ActivityRouter.Callback());
            }
        });
        addView(likesItem);

        commentsItem = new MenuItemView(context, R.drawable.ic_mine_comments, "我评论的");
        commentsItem.showArrow();
        // Unlike the rows around it, this row uses OnSafeClickListener, builds the page from the
        // constructor's context and opens it with a null listener instead of a new
        // ActivityRouter.Callback.
        commentsItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isFastClick()) {
                    return;
                }
                if (JsonUtil.isActivityFinishing(getContext())) {
                    return;
                }
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                CommentsView commentsView = new CommentsView(context);
                AppController.getController().openPage((View) commentsView, (ActivityRouter.Listener) null);
            }
        });
        addView(commentsItem);

        collectionsItem = new MenuItemView(context, R.drawable.ic_mine_collections, "我收藏的");
        collectionsItem.showArrow();
        collectionsItem.hideDivider = true;  // 隐藏底部分隔线，并在下方留出间距
        collectionsItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (JsonUtil.isFastClick()) {
                    return;
                }
                if (JsonUtil.isActivityFinishing(getContext())) {
                    return;
                }
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                UserManager.getInstance().getUserId();

                FavoritesView favoritesView = new FavoritesView(getContext());
                AppController.getController().
                        openPage(favoritesView, new ActivityRouter.Callback());

                EventTracker.getInstance().trackEvent(getContext(), "user_mycollect_goto");
            }
        });
        addView(collectionsItem);

        serviceItem = new MenuItemView(context, R.drawable.ic_mine_service, "客服小姐姐");
        serviceItem.showArrow();
        serviceItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isFastClick()) {
                    return;
                }
                if (JsonUtil.isActivityFinishing(getContext())) {
                    return;
                }
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                EventTracker.getInstance().trackEvent(getContext(), "set_feedback");
                // The host's status bar is switched to dark before the group chat opens. This row
                // enters a chat instead of opening a page through AppController.
                AppController.getController().getHost().setIphoneStatusBarDark(true);

                // 客服
                String groupID = "be7a79f45b997cf612fd0ab73c85a5b7";
                // The chat is entered by a fixed group id and uses the constructor's context, not
                // getContext().
                FansGroupManager.getInstance().enterGroupById(context, groupID);
            }
        });
        addView(serviceItem);

        // Held only in a local variable because nothing else on this page refers to this row after
        // it is added. Its page is keyed by AppPrefs.getUid() and opened without a callback.
        MenuItemView grouponItem = new MenuItemView(context, R.drawable.ic_mine_groupon, "安利好友");
        grouponItem.showArrow();
        grouponItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isFastClick()) {
                    return;
                }
                if (JsonUtil.isActivityFinishing(getContext())) {
                    return;
                }
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                FansGroupCardView fansGroupCardView = new FansGroupCardView(getContext());
                fansGroupCardView.setUid(AppPrefs.getUid());
                AppController.getController().openPage(fansGroupCardView);
            }
        });
        addView(grouponItem);

        jsonItems = new ArrayList<>();
        touchCallback = new MinePageView.PassThroughCallback(); //未使用

        // refreshUser must run only after every child exists, because it writes to header and can
        // register the chat-bean callback. updateStatusBarPadding then requests a layout pass.
        refreshUser();
        updateStatusBarPadding();

        tokenListener = new UserListeners.TokenListener() {
            @Override
            public void onTokenChanged(String token) {
                // An empty url makes loadAvatar fall back to the current user's display avatar, or
                // to the bundled default avatar when logged out, so every token change redraws the
                // avatar.
                loadAvatar("");
            }
        };
        UserManager.getInstance().addTokenListener(tokenListener);

        if (!UserManager.getInstance().isLogined()) {
            // UserHeaderView set the name from UserManager during its own constructor. refreshUser
            // only replaces that text when logged in, so a logged-out user sees this login prompt
            // instead.
            header.nameView.setText("点击登录");
        }

        nicknameListener = new UserListeners.NicknameListener() {
            @Override
            public void onNicknameChanged(final String name) {
                // Posting puts the TextView update on this view's message queue. The login check
                // runs when the task executes, not when the callback fires, so a logout in between
                // leaves the name unchanged.
                post(new DelayedTask() {
                    @Override
                    public void execute() {
                        if (UserManager.getInstance().isLogined()) {
                            header.nameView.setText(name);
                        }
                    }
                });
            }
        };
        UserManager.getInstance().addNicknameListener(nicknameListener);

        userIdObserver = new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer simpleUserModel) {
                if (UserManager.getInstance().isLogined()) {
                    refreshUser();
                }
            }
        };
        UserManager.getInstance().addUserIdObserver(userIdObserver);

        final Context context2 = context;
        // Registers this page with HomeManager for the given context as a Releasable. release() is
        // what undoes the listener registrations made above.
        HomeManager.getInstance().addReleasable(context2, this);
    }

    protected UserHeaderView header;
    private TaskPanelView taskPanel;
    private MenuItemView postsItem;
    private MenuItemView likesItem;
    private MenuItemView commentsItem;
    private MenuItemView collectionsItem;
    private MenuItemView serviceItem;

    /**
     * Holds -1 until the first onCountChanged arrives, and TaskCenterView and LotteryView are
     * built with whatever value it holds at click time, so they can receive -1.
     */
    private int totalBean = -1;
    private ArrayList<JSONObject> jsonItems;
    private PassThroughCallback touchCallback;  //未使用
    /**
     * Created lazily, at most once, inside refreshUser, and stays null until refreshUser runs
     * while logged in.
     */
    private ChatBeanManager.Callback chatBeanManagerCallback;
    private UserListeners.TokenListener tokenListener;
    private UserListeners.NicknameListener nicknameListener;
    private ResultCallback2<Integer> userIdObserver;

    private int avatarSize;
    private int statusBarHeight;
    private int headerHeight;
    private int itemHeight;
    private int horizontalPadding;
    private int gapSize;
    private int dividerSpacing;

    private int tinyGap;
    private LinearLayout badgeRow;

    /**
     * Brings the header in line with the current login state. When logged in, it first shows the
     * cached nickname, then requests the profile by user id and client uid; a response with err_no
     * 0 overwrites the name, avatar and level badge and makes the header open the profile card.
     * When logged out, the header opens the unlock login dialog instead. Within this file it runs
     * from the constructor, on user-id changes and after the task or lottery page closes.
     */
    public void refreshUser() {
        loadAvatar("");

        if (UserManager.getInstance().isLogined()) {
            header.nameView.setText(UserManager.getInstance().getNickname());
        }

        if (UserManager.getInstance().isLogined()) {
            String url = "https://api.example/user/app/get/user/by/uid" + "?uid=" +
                    UserManager.getInstance().getUserId() + "&client_uid=" + AppPrefs.getUid();
            HttpClient.get(url, new HttpClient.HttpCallback() {
                @Override
                public void onResponse(Exception exception, String textOrError) {
                    // A transport error or a null body returns silently and leaves the header as
                    // it was.
                    if (exception != null || textOrError == null) {
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(textOrError);
                        // A missing err_no reads as -1, so only an explicit 0 lets the update go
                        // ahead.
                        int errNo = jsonObject.optInt("err_no", -1);
                        if (errNo != 0) {
                            return;
                        }
                        // getJSONObject and getString throw JSONException when a key is absent,
                        // and the empty catch below drops the rest of the update. Fields set
                        // before the throw stay applied: if "avatar" is missing, the new name is
                        // already shown but the avatar and level are left unchanged.
                        jsonObject = jsonObject.getJSONObject("result");
                        String nickname = jsonObject.getString("name");
                        header.nameView.setText(nickname);
                        String headImage = jsonObject.getString("avatar");
                        loadAvatar(headImage);

                        // A missing level defaults to 1, which setLevelWidth turns into the
                        // drawable name level1.
                        int level = jsonObject.optInt("level", 1);
                        header.setLevelWidth(level);
                        // setOnClickListener replaces the previous listener, so each successful
                        // response installs a fresh one and only the latest is active.
                        header.setOnClickListener(new OnSafeClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                if (JsonUtil.isFastClick()) {
                                    return;
                                }
                                if (JsonUtil.isActivityFinishing(getContext())) {
                                    return;
                                }
                                UserProfileCardView userProfileCardView = new UserProfileCardView(getContext(), AppPrefs.getUid());
                                AppController.getController().openPage(userProfileCardView);
                            }
                        });
                        // Shows the profile hint and the arrow icon, which also switches
                        // UserHeaderView.onLayout to its three-line branch.
                        header.refreshLoginState();
                    }
                    catch(JSONException ex) {
                    }
                }
            });
        }
        else {
            // The logged-out click handler skips the login check, since opening the login dialog
            // is the action itself.
            header.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (JsonUtil.isFastClick()) {
                        return;
                    }
                    if (JsonUtil.isActivityFinishing(getContext())) {
                        return;
                    }
                    LoginDialog.showUnlock(getContext());
                }
            });
        }

        // chatbean
        if (UserManager.getInstance().isLogined()) {
            // One callback for the page: addCallback skips one already added, and still sends the
            // current count and fetches the balance again.
            if (chatBeanManagerCallback == null) {
                chatBeanManagerCallback = new ChatBeanManager.Callback() {
                    @Override
                    public void onListLoaded(ArrayList<ChatBeanModel> chatBeanModelArrayList) {}

                    @Override
                    public void onCountChanged(int current) {
                        // Cached so the task and lottery entries can pass the latest balance to
                        // the pages they open.
                        totalBean = current;
                        header.setChatbean(current);
                    }

                    @Override
                    public void onDismissed(int value) {}
                };
            }

            ChatBeanManager.getInstance().addCallback(chatBeanManagerCallback);
        }
    }

    /**
     * Returns -1 until the chat-bean callback has reported a count.
     */
    public int getTotalBean() {
        return totalBean;
    }

    /**
     * 加载头像到头部的圆形头像视图。
     *
     * <p>传入空串时使用当前用户的头像地址；未登录时显示默认头像。
     */
    private void loadAvatar(String actionIcon) {
        // Only the exact empty string is replaced. A null or any other value goes to the loader
        // unchanged.
        if ("".equals(actionIcon)) {
            actionIcon = UserManager.getInstance().getAvatarUrlForDisplay();
        }
        // With the network down, the method returns before touching the image view, so the
        // previously loaded avatar stays on screen.
        if (JsonUtil.isNetworkDown(this.getContext())) { // 如果没有连网
            return;
        }
        CircleTransform circleTransform = new CircleTransform(WaApplication.appContext, avatarSize);
        RequestOptions requestOptions = new RequestOptions().applyOptions(ImageOptions.AVATAR).applyTransform(circleTransform);

        // Both branches load into verifyBadge, the 76dp circle at the header's left. Logged-in
        // users get the given url; everyone else gets the bundled default drawable.
        if (UserManager.getInstance().isLogined()) {
            ImageLoader.with(this.getContext())
                    .load(actionIcon)
                    .apply(requestOptions)
                    .into(header.verifyBadge);
        } else {
            ImageLoader.with(this.getContext())
                    .loadResource(R.drawable.ic_mine_avatar)
                    .apply(requestOptions)
                    .into(header.verifyBadge);
        }
    }

    /**
     * The status-bar height is read again on each call rather than reused, and requestLayout
     * schedules a new measure and layout pass for the page.
     */
    public void updateStatusBarPadding() {
        if (StatusBarUtils.isImmersive()) {
            statusBarHeight = ViewUtils.getStatusBarHeight();
        } else {
            statusBarHeight = 0;
        }
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }




    /**
     * Each child is measured with the full width and 0 for height, and the page height is the sum
     * of the child heights plus dividerSpacing after each child that reports a gap. Example:
     * header 112dp, panel 96dp without a gap, six 50dp rows, and one 8dp gap after the collections
     * row give 112 + 96 + 300 + 8 = 516dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int contentHeight = 0;

        for (int i = 0; i < this.getChildCount(); i++) {
            final View child = this.getChildAt(i);

            ViewUtils.measure(child, widthSize, 0);
            contentHeight += child.getMeasuredHeight(); // 叠加各子视图高度

            // hasBottomGap is not a pure query: MenuItemView's version also sets its divider's
            // visibility, so this measure pass is where the divider state is applied.
            if (child instanceof BottomGapAware) {
                if (((BottomGapAware) child).hasBottomGap()) {
                    contentHeight += dividerSpacing;
                }
            }
        }

        this.setMeasuredDimension(widthSize, Math.max(heightSize, contentHeight)); // 至少与给定高度相同
    }

    /**
     * Follows onMeasure step for step: children are centred horizontally and stacked from top 0,
     * with dividerSpacing inserted after each child that reports a gap. With the heights from the
     * onMeasure example, the service row starts at 112 + 96 + 4 × 50 + 8 = 416dp. Any change to
     * the gap rule has to be made here and in onMeasure together.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentTop = 0;

        for (int i = 0; i < this.getChildCount(); i++) {
            final View child = this.getChildAt(i);

            int l2 = (this.getMeasuredWidth() - child.getMeasuredWidth()) / 2;
            int t2 = currentTop;
            ViewUtils.place(child, l2, t2);
            currentTop += child.getMeasuredHeight(); // 纵向堆叠：下一个 child.top = 上一个 child.bottom

            if (child instanceof BottomGapAware) {
                if (((BottomGapAware) child).hasBottomGap()) {
                    currentTop += dividerSpacing;   // 下一个 top  += dividerSpacing
                }
            }
        }
    }









    /**
     * Cancels any pending avatar load, clears the avatar image, and unregisters the three
     * UserManager listeners and the chat-bean callback. If refreshUser never ran while logged in,
     * the callback passed here is still null.
     */
    @Override
    public void release() {
        if (header== null) {
            return;
        }
        ImageRequestManager.cancel(header.verifyBadge);
        header.verifyBadge.setImageDrawable(null);
        UserManager.getInstance().removeTokenListener(tokenListener);
        UserManager.getInstance().removeNicknameListener(nicknameListener);
        UserManager.getInstance().removeUserIdObserver(userIdObserver);
        ChatBeanManager.getInstance().removeCallback(chatBeanManagerCallback);
    }

    /**
     * Children that implement this tell the page whether dividerSpacing follows them. Children
     * that don't implement it never get a gap.
     */
    interface BottomGapAware {
        boolean hasBottomGap();
    }






    /**
     * 用户头部视图（圆头像 + 昵称 + 等级图标 + 聊豆数 + "查看个人主页"入口）。
     */
    public class UserHeaderView extends ViewGroup implements BottomGapAware {

        /**
         * Despite the names, avatarView shows the arrow or login icon, while verifyBadge holds the
         * circular avatar that loadAvatar fills. Each child's position is computed explicitly in
         * onLayout, so the order of these addView calls matters only for drawing order.
         */
        public UserHeaderView(Context context) {
            super(context);
            this.setBackgroundColor(Color.WHITE); // 0x FF FF FF FF

            nameView = new TextView(context);
            nameView.setTextColor(0xFF424242);
            nameView.setTextSize(18);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setSingleLine();   // 单行省略
            nameView.setText(UserManager.getInstance().getNickname());
            nameView.setTypeface(Typeface.DEFAULT_BOLD);    // 加粗
            this.addView(nameView);

            levelBadge = new ImageView(context);
            this.addView(levelBadge);

            chatbeanView = new IconTextView(context, R.drawable.ic_mine_chatbean, "");
            chatbeanView.setIconLeftPadding(ViewUtils.dp(6));
            chatbeanView.setInsets(ViewUtils.dp(75), ViewUtils.dp(20), ViewUtils.dp(16), ViewUtils.dp(4));
            int cornerSize = ViewUtils.dp(11);
            float[] innerRadii = new float[] {cornerSize, cornerSize, cornerSize, cornerSize, // 每角（左上 / 右上 / 右下 / 左下）的圆角半径
                    cornerSize, cornerSize, cornerSize, cornerSize};
            // With null inset and inner radii, RoundRectShape is a plain rounded rectangle, and
            // the FILL paint below makes it a solid pill behind the chat-bean count.
            RoundRectShape rr = new RoundRectShape(innerRadii, null, null);
            ShapeDrawable progressBg = new ShapeDrawable(rr);
            progressBg.getPaint().setColor(0xFFF5F5F5);
            progressBg.getPaint().setAntiAlias(true);
            progressBg.getPaint().setStyle(Paint.Style.FILL);
            chatbeanView.setBackground(progressBg);
            this.addView(chatbeanView);

            profileHint = new TextView(context);
            profileHint.setText("查看我的个人主页");
            profileHint.setTextSize(14);
            profileHint.setTextColor(0xFF808080);
            profileHint.setIncludeFontPadding(false);
            this.addView(profileHint);

            avatarView = new ImageView(context);
            this.addView(avatarView);

            verifyBadge = new CircleBorderImageView(context);
            this.addView(verifyBadge);

            // Called last so the icon and hint visibility match the login state before the first
            // layout.
            refreshLoginState();
        }

        private TextView nameView;
        private final ImageView levelBadge;
        public ImageView avatarView;
        private CircleBorderImageView verifyBadge;
        private TextView profileHint;
        private IconTextView chatbeanView;

        public void setChatbean(int count) {
            // The count is shown as plain decimal text; for example 120 is shown as "120", and the
            // initial -1 is never passed here.
            chatbeanView.setText("" + count);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The header height is fixed at avatarSize + 2 × horizontalPadding = 80 + 32 = 112dp
            // whatever the text sizes. A spec of 0 is UNSPECIFIED, so the hint and level badge
            // take their natural size.
            int w = View.MeasureSpec.getSize(widthMeasureSpec);

            ViewUtils.measure(avatarView, ViewUtils.dp(18), ViewUtils.dp(18));
            ViewUtils.measure(verifyBadge, ViewUtils.dp(76), ViewUtils.dp(76));
            nameView.measure(MeasureSpec.makeMeasureSpec(ViewUtils.dp(180), MeasureSpec.AT_MOST), 0);// 名字最大宽度：180dp（多于省略号）
            profileHint.measure(0, 0);
            levelBadge.measure(0, 0);
            ViewUtils.measure(chatbeanView, 0, 0);

            setMeasuredDimension(w, avatarSize + horizontalPadding * 2); // 高度 = 头像 + 上下各 16dp 内边距
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The text column starts at l3 = 16 + 76 + 20 = 112dp from the left. When the hint is
            // visible, name, chip and hint are stacked as a vertically centred block. Example with
            // heights 25, 28 and 17dp: t3 = (112 − 25 − 28 − 17 − 12) / 2 = 15, so the chip goes
            // at 15 + 25 + 2 = 42 and the hint at 42 + 28 + 8 = 78. The arrow then follows the
            // hint.
            int l2 = horizontalPadding;
            int t2 = horizontalPadding;
            ViewUtils.place(verifyBadge, l2, t2);

            int l3 = horizontalPadding + verifyBadge.getMeasuredWidth() + ViewUtils.dp(20);
            if (profileHint.getVisibility() == VISIBLE) {
                int t3 = (getMeasuredHeight() - nameView.getMeasuredHeight() - profileHint.getMeasuredHeight() - chatbeanView.getMeasuredHeight() - ViewUtils.dp(12)) / 2;
                ViewUtils.place(nameView, l3, t3);
                t3 = t3 + (nameView.getMeasuredHeight() + ViewUtils.dp(2));
                ViewUtils.place(chatbeanView, l3, t3);
                t3 = t3 + (chatbeanView.getMeasuredHeight() + ViewUtils.dp(8));
                ViewUtils.place(profileHint, l3, t3);

                l3 = l3 + (profileHint.getMeasuredWidth() + ViewUtils.dp(4));
                ViewUtils.placeAfter(avatarView, profileHint, l3);
            }
            else {
                // When the hint is hidden (logged out), the name is centred on the 80dp avatar
                // band. nameView must be placed before getRight() is read, because the login icon
                // is positioned right after the name's new right edge.
                int t3 = horizontalPadding + (avatarSize - nameView.getMeasuredHeight()) / 2;
                ViewUtils.place(nameView, l3, t3);

                int l4 = nameView.getRight();
                int t4 = (getMeasuredHeight() - avatarView.getMeasuredHeight()) / 2;
                ViewUtils.place(avatarView, l4, t4);
            }

            // Runs after both branches and reads the name's position just set above, so the level
            // badge always trails the name by 4dp.
            int l5 = nameView.getRight() + ViewUtils.dp(4);
            ViewUtils.placeAfter(levelBadge, nameView, l5);
        }

        @Override
        public boolean hasBottomGap() {
            // The header never asks for dividerSpacing, so the task panel starts directly below
            // it.
            return false;
        }

        /**
         * 按等级设置等级图标（drawable 名为 "level" + 等级）。
         * @param level 等级
         */
        public void setLevelWidth(int level) {
            ApplicationInfo appInfo = getContext().getApplicationInfo();
            String drawableName = "level" + level;
            int id = getResources().getIdentifier(drawableName, "drawable", appInfo.packageName);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
            header.levelBadge.setImageBitmap(bitmap);
        }

        /**
         * The hint's visibility chosen here selects which branch UserHeaderView.onLayout takes.
         */
        public void refreshLoginState() {
            if (UserManager.getInstance().isLogined()) {
                avatarView.setImageResource(R.drawable.ic_mine_arrow_right);
                profileHint.setVisibility(View.VISIBLE);
            }
            else {
                avatarView.setImageResource(R.drawable.ic_login_gray);
                profileHint.setVisibility(View.GONE);
            }
        }
    }


    /**
     * "任务中心 / 抽奖中心"两个入口面板；enabled 决定其下方是否留出间距。
     */
    public class TaskPanelView extends FrameLayout implements BottomGapAware {
        /**
         * The background is a fixed 340 × 96dp panel, centred in whatever width the page gives.
         * The two entries each sit in one half of the width, with a short divider line between
         * them.
         */
        public TaskPanelView(@NonNull Context context) {
            super(context);

            backgroundView = new View(context);
            backgroundView.setBackgroundResource(R.drawable.ic_mine_task_panel);
            addView(backgroundView);

            taskEntry = new EntryView(context);
            taskEntry.setIcon(R.drawable.ic_mine_icon_task);
            taskEntry.setText("任务中心");
            taskEntry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (JsonUtil.isFastClick()) {
                        return;
                    }
                    if (JsonUtil.isActivityFinishing(getContext())) {
                        return;
                    }
                    // This panel checks for a bound phone rather than login; without one, the
                    // profile page opens instead of the task page.
                    if (!UserManager.getInstance().isPhoneBound()) {
                        UserManager.getInstance().openProfile();
                        return;
                    }
                    TaskCenterView taskCenterView = new TaskCenterView(getContext(), totalBean);
                    // Closing the task page calls refreshUser, so the header and totalBean pick up
                    // any beans changed there.
                    AppController.getController().openPage(taskCenterView, new ActivityRouter.Callback() {
                        @Override
                        public void onPageClosed() {
                            refreshUser();
                        }
                    });
                }
            });
            addView(taskEntry);

            lotteryEntry = new EntryView(context);
            lotteryEntry.setIcon(R.drawable.ic_mine_icon_lottery);
            lotteryEntry.setText("抽奖中心");
            lotteryEntry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (JsonUtil.isFastClick()) {
                        return;
                    }
                    if (JsonUtil.isActivityFinishing(getContext())) {
                        return;
                    }
                    if (!UserManager.getInstance().isPhoneBound()) {
                        UserManager.getInstance().openProfile();
                        return;
                    }
                    LotteryView lotteryView = new LotteryView(getContext(), totalBean);
                    // The status bar is black while the lottery page is open and set back to white
                    // when it closes, before refreshUser updates the balance.
                    AppController.getController().openPage(lotteryView, new ActivityRouter.Callback() {
                        @Override
                        public void onPageOpened() {
                            StatusBarUtils.setStatusBarColor(AppController.mainActivity, Color.BLACK);
                        }

                        @Override
                        public void onPageClosed() {
                            StatusBarUtils.setStatusBarColor(AppController.mainActivity, Color.WHITE);

                            refreshUser();
                        }
                    });
                }
            });
            addView(lotteryEntry);

            dividerLine = new View(context);
            dividerLine.setBackgroundColor(0xFFE5E5E5);
            addView(dividerLine);

            this.setBackgroundColor(Color.WHITE);
        }

        /**
         * Read only by hasBottomGap, so it decides whether the page leaves dividerSpacing below
         * this panel.
         */
        public boolean enabled;
        private int panelWidth = ViewUtils.dp(340);
        private int panelHeight = ViewUtils.dp(96);

        private View backgroundView;
        private EntryView taskEntry;
        private EntryView lotteryEntry;

        private View dividerLine;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is always panelHeight (96dp) whatever spec arrives. The entries get 0
            // specs because EntryView sizes itself to a fixed 66 × 60dp.
            int w = MeasureSpec.getSize(widthMeasureSpec);

            int h;
            h = panelHeight;

            ViewUtils.measure(backgroundView, panelWidth, panelHeight);
            ViewUtils.measure(taskEntry, 0, 0);
            ViewUtils.measure(lotteryEntry, 0, 0);
            ViewUtils.measure(dividerLine, ViewUtils.dp(1), ViewUtils.dp(20));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Each entry is centred in its half of the width. For a 360dp-wide page: background at
            // (360 − 340) / 2 = 10, task entry at (180 − 66) / 2 = 57, lottery entry at 180 + 57 =
            // 237, both (96 − 60) / 2 = 18dp from the top, and the 1 × 20dp line at about 180
            // across and 38 down.
            int l2 = (this.getMeasuredWidth() - this.panelWidth) / 2;
            int t2 = 0;
            ViewUtils.place(backgroundView, l2, t2);

            int l3 = (this.getMeasuredWidth() / 2 - taskEntry.getMeasuredWidth()) / 2;
            int t3 = (panelHeight - taskEntry.getMeasuredHeight()) / 2;
            ViewUtils.place(taskEntry, l3, t3);

            int l4 = this.getMeasuredWidth() / 2 + (this.getMeasuredWidth() / 2 - lotteryEntry.getMeasuredWidth()) / 2;
            ViewUtils.place(lotteryEntry, l4, t3);

            int l5 = (this.getMeasuredWidth() - dividerLine.getMeasuredWidth()) / 2;
            int t5 = (panelHeight - dividerLine.getMeasuredHeight()) / 2;
            ViewUtils.place(dividerLine, l5, t5);
        }

        @Override
        public boolean hasBottomGap() {
            return enabled;
        }
    }

    /**
     * A fixed 66 × 60dp tile whatever spec it gets: a 42dp icon centred at the top, with an
     * 18dp-high label spanning the full width directly beneath.
     */
    public class EntryView extends FrameLayout {
        private View iconView;
        private TextView labelView;

        public EntryView(@NonNull Context context) {
            super(context);

            iconView = new View(context);
            addView(iconView);

            labelView = new TextView(context);
            labelView.setTextSize(14);
            labelView.setTextColor(0xFF424242);
            labelView.setGravity(Gravity.CENTER);
            addView(labelView);
        }

        public void setIcon(int resId) {
            // The icon is drawn as the view's background, so the drawable is stretched to fill the
            // 42dp square.
            iconView.setBackgroundResource(resId);
        }

        public void setText(String text) {
            labelView.setText(text);
        }

        public CharSequence getText() {
            return labelView.getText();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = ViewUtils.dp(66);
            int h = ViewUtils.dp(60);

            ViewUtils.measure(iconView, ViewUtils.dp(42), ViewUtils.dp(42));
            ViewUtils.measure(labelView, w, ViewUtils.dp(18));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int l2 = (this.getMeasuredWidth() - iconView.getMeasuredWidth()) / 2;
            int t2 = 0;
            ViewUtils.place(iconView, l2, t2);

            int t3 = 0 + (iconView.getMeasuredHeight());
            ViewUtils.place(labelView, 0, t3);
        }
    }


    /**
     * 菜单项视图（图标 + 标题 + 描述 + 右箭头）。
     *
     * <p>{@code hideDivider} 为 true 时隐藏底部分隔线，父容器在其下方留出间距。
     */
    public class MenuItemView extends ViewGroup implements BottomGapAware {

        /**
         * The title decides any extra content: "徽章" adds a horizontal badge strip, "我的成就" adds an
         * achievement view, and a title containing one of four phrases adds an orange action
         * label. None of the six titles created on this page matches, so these rows keep only the
         * base 50dp layout.
         */
        public MenuItemView(Context context, int iconRes, String title) {
            super(context);
            this.setBackgroundColor(Color.WHITE); // 0x FF FF FF FF
            baseHeight = ViewUtils.dp(50);
            badgeHeight = ViewUtils.dp(114);
            achievementHeight = ViewUtils.dp(123);

            iconView = new ImageView(context);
            iconView.setImageResource(iconRes);
            this.addView(iconView);

            titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(0xFF424242);
            titleView.setTextSize(16);
            this.addView(titleView);

            descView = new TextView(context);
            descView.setTextColor(0xFF808080);
            descView.setTextSize(16);
            this.addView(descView);

            arrowView = new ImageView(context);
            arrowView.setImageResource(R.drawable.ic_mine_arrow_right);
            // Stays hidden until showArrow is called. All six rows on this page call it.
            arrowView.setVisibility(View.GONE);
            this.addView(arrowView);

            dividerView = new View(context);
            dividerView.setBackgroundColor(0xFFEFF1F4);
            this.addView(dividerView);

            if (title.equals("徽章")) {
                badgeScroll = new HorizontalScrollView(context);
                addView(badgeScroll);
                badgeScroll.addView(badgeRow);
            }
            else if (title.equals("我的成就")) {
                achievementView = new AchievementView(context);
                achievementView.setTextColor(0xFFa6a6a6);
                addView(achievementView);
            }
            else if (title.contains("玩转聊豆") || title.contains("幸运大抽奖") || title.contains("UP升级") || title.contains("任务赚取")) {
                // Login is checked only here at construction, so the action label is not added or
                // removed if the login state changes later.
                if (UserManager.getInstance().isLogined()) {
                    actionView = new TextView(context);
                    actionView.setTextSize(14);
                    actionView.setTextColor(0xFFFF6627);
                    int paddingX = ViewUtils.dp(8);
                    int paddingY = ViewUtils.dp(2);
                    actionView.setPadding(paddingX, paddingY, paddingX, paddingY);
                    actionView.setBackgroundResource(R.drawable.bg_corner_pink);
                    actionView.setGravity(Gravity.CENTER);
                    addView(actionView);

                    // The label text follows the same phrase order as the condition above, so the
                    // final "签到" branch covers the only remaining phrase, "任务赚取".
                    if (title.contains("玩转聊豆")) {
                        actionView.setText("抽奖");
                    }
                    else if (title.contains("幸运大抽奖")) {
                        actionView.setText("抽话费");
                    }
                    else if (title.contains("UP升级")) {
                        actionView.setText("攻略");
                    }
                    else {
                        actionView.setText("签到");
                    }
                }
            }
        }

        private ImageView iconView;
        private TextView titleView;
        private TextView descView;
        private ImageView arrowView;
        private View dividerView;
        public boolean hideDivider;

        private HorizontalScrollView badgeScroll;
        private AchievementView achievementView;
        private int baseHeight;
        private int badgeHeight;
        private int achievementHeight;
        private TextView actionView;

        public void showArrow() {
            this.arrowView.setVisibility(VISIBLE);
        }

        public void setDesc(String desc) {
            this.descView.setVisibility(VISIBLE);
            this.descView.setText(desc);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height stays at baseHeight (50dp) unless a badge strip (114dp) or achievement
            // view (123dp) is present, and the else-if lets the badge strip take precedence. The
            // divider is one horizontalPadding narrower than the row, matching its left inset in
            // onLayout.
            int h = baseHeight;
            int w = MeasureSpec.getSize(widthMeasureSpec);

            iconView.measure(0, 0);
            arrowView.measure(0, 0);
            titleView.measure(0, 0);
            descView.measure(0, 0);

            if (badgeScroll != null) {
                ViewUtils.measure(badgeScroll, w, ViewUtils.dp(53));
                h = badgeHeight;
            }
            else if (achievementView != null) {
                ViewUtils.measure(achievementView, w - ViewUtils.dp(78), 0);
                h = achievementHeight;
            }
            if (actionView != null) {
                actionView.measure(0, 0);
            }

            ViewUtils.measure(dividerView, w - horizontalPadding, ViewUtils.dp(0.5f));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Icon, title, description and arrow are all centred in the top baseHeight band even
            // when the row is taller, so any extra content sits below that band. The title starts
            // at a fixed 50dp, and the description follows it by half the padding: a 64dp title
            // puts the description at 50 + 64 + 8 = 122dp.
            int l2 = horizontalPadding;
            int t2 = (baseHeight - iconView.getMeasuredHeight()) / 2;
            ViewUtils.place(iconView, l2, t2);

            int l3 = ViewUtils.dp(50);
            int t3 = (baseHeight - titleView.getMeasuredHeight()) / 2;  // 纵向居中
            ViewUtils.place(titleView, l3, t3);

            int l4 = l3 + (titleView.getMeasuredWidth() + horizontalPadding / 2);
            int t4 = (baseHeight - descView.getMeasuredHeight()) / 2;
            ViewUtils.place(descView, l4, t4);

            // Right-aligned so the arrow's right edge sits horizontalPadding (16dp) in from the
            // row's edge.
            int l5 = getMeasuredWidth() - horizontalPadding - arrowView.getMeasuredWidth();
            int t5 = (baseHeight - arrowView.getMeasuredHeight()) / 2;
            ViewUtils.place(arrowView, l5, t5);

            if (badgeScroll != null) {
                int badgeTop = ViewUtils.dp(57);
                ViewUtils.place(badgeScroll, 0, badgeTop);
            }
            else if (achievementView != null) {
                // Reads iconView.getBottom(), which is only valid because the icon was placed
                // earlier in this method.
                int achievementTop = iconView.getBottom() + ViewUtils.dp(8);
                ViewUtils.place(achievementView, 0, achievementTop);
            }

            if (actionView != null) {
                // Sits 2dp left of the arrow's left edge and is centred over the full row height,
                // not the top band used by the other items.
                int actionLeft = l5 - (actionView.getMeasuredWidth() + ViewUtils.dp(2));
                int actionTop = (getMeasuredHeight() - actionView.getMeasuredHeight()) / 2;
                ViewUtils.place(actionView, actionLeft, actionTop);
            }

            // 让 divider 显示在本视图底部
            ViewUtils.place(dividerView, horizontalPadding,
                    getMeasuredHeight() - dividerView.getMeasuredHeight());
        }

        @Override
        public boolean hasBottomGap() {
            // Besides answering, this sets the divider's visibility from hideDivider. The page
            // calls it in both onMeasure and onLayout, so a change to hideDivider shows up at the
            // next measure pass.
            if (hideDivider)
                dividerView.setVisibility(GONE);
            else
                dividerView.setVisibility(VISIBLE);
            return hideDivider;
        }
    }








    public class PassThroughCallback extends ActivityRouter.Callback {
        @Override
        public boolean dispatchTouch(boolean passThrough, MotionEvent ev, View topView) {
            return false;
        }
    }
}
