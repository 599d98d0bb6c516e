/*
 * Renders one chat or comment entry as a list row: a shared frame with avatar, avatar hat,
 * nickname, level badge, a like counter, a selection checkbox and an optional news arrow, around a
 * type-specific content view that each subclass supplies through getContent. setModel binds a
 * CardModel: it resolves avatar and nickname from the model's JSON data, the bot registry or the
 * signed-in user, and subscribes the card to the model's state object. setListBridge must also be
 * called; it subscribes the card to the list's shared CardSelectionState and picks the per-mode
 * proxy that restyles the card on each bind. Both observable sources reach update(), which tells
 * them apart by type and by the event value. The inner CardContentLayout measures and places every
 * child, mirroring the layout for right-aligned and request cards, and slides back to x = 0 when
 * its content has been dragged sideways.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.lab.LabManager;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppEnvironment;
import unnamed.CircleTransform;
import unnamed.EventTracker;
import unnamed.FeatureSwitch;
import unnamed.GlideRecycleInterface;
import unnamed.HttpClient;
import unnamed.ImageLoadOptions;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.LoadTask;
import unnamed.StringUtils;
import unnamed.UrlUtils;
import unnamed.UserInfo;
import unnamed.UserInfoLoader;
import unnamed.UserManager;

/**
 * 基本单位控件
 */
public abstract class WaChatBasicCard
        extends WaBaseRecycleItem<CardModel>
        implements View.OnClickListener, INoProGuard, Observer, GlideRecycleInterface {

    /**
     * Card type keys compared against mType. isRequest matches by prefix, so "request",
     * "request_image" and "request_upload_image" all take the right-aligned, own-user layout, as
     * does "response".
     */
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_WAIT = "wait";
    public static final String TYPE_ANSWER = "answer";
    public static final String TYPE_MULTI = "multi";
    public static final String TYPE_ACTION = "action";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_VOTE = "vote";
    public static final String TYPE_REQUEST_IMAGE = "request_image";
    public static final String TYPE_REQUEST_UPLOAD_IMAGE = "request_upload_image";
    public static final String TYPE_DIVIDER = "divider";
    public static final String TYPE_RESPONSE = "response";
    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VOTE_EDIT = "vote_edit";
    public static final String TYPE_ACTIVITY_EDIT = "activity_edit";
    public static final String TYPE_COMBINATION_THEME = "combination_theme";
    public static final String TYPE_POST_COMBINATION_THEME = "post_combination_theme";
    public static final String TYPE_FANSGROUP_COMBINATION_THEME = "fansgroup_combination_theme";
    public static final String TYPE_ACTIVITY = "activity";
    public static final String TYPE_FREE_STYLE = "free_style";
    public static final String TYPE_BLANK_ITEM = "blank_item";
    public static final String TYPE_WHALE = "whale";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_MULTI_IMAGE = "multi_image";
    public static final String TYPE_COMBINATION_COMMENTS = "combination_comments";
    public static final String TYPE_TODOLIST = "todo";
    public static final String TYPE_BOSSES_RECOMENDED = "bosses_recommend";
    public static final String TYPE_GROUP_NOTIFICATION = "group_notification";
    public static final String TYPE_RECOMMEND_GROUP = "commend_group";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_PADDING = "padding";

    public static final String TYPE_TEXT_BOARD = "text_board";

    public static final String TYPE_TOPIC_CHANGE = "topic_change";
    public static final String TYPE_GIFT = "gift";
    public static final String TYPE_NEW_LINE = "new_line";

    public static final String TYPE_SMART_COMMENT = "smart_comment";
    public static final String TYPE_WEBVIEW = "webview";
    public static final String TYPE_FULL_WEBVIEW = "full_webview";

    /**
     * Selection checkbox; its checked state is mirrored into CardModel.mVisible by the listener
     * set up in CardContentLayout.
     */
    protected CheckBox mCheckBox;
    protected int mActionViewHeight;
    protected boolean mHasAvatar;
    protected int mAvatarSize;
    protected int mAvatarAISize;
    protected int mContentPadding;
    int mItemPaddingTop;
    protected int mAvatarHatSize;
    protected int mAvatarToBorder;
    protected int mAvatarToContent;
    /**
     * Set just before a programmatic setChecked so that the checked-change listener swallows that
     * one callback instead of writing it back into the model.
     */
    protected boolean mCheckBroadcasting = false;
    protected int mLeftPadding;
    /**
     * True when the last setModel call returned early because the same unchanged model was bound
     * again.
     */
    protected boolean mIsSameModel = false;
    /**
     * Type key passed to the constructor; it picks the content background, the layout side and
     * whether the news arrow is created.
     */
    protected String mType;
    protected ImageView mAvatar;
    protected ImageView mAvatarHat;
    protected TextView mNameView;
    protected ImageView mLevelView;
    protected Context mApplicationContext;

    protected View mCheckBoxMask;
    protected CardCheckBox mCheckBoxBg;
    protected int mCheckBoxSize;
    protected CardContentLayout mCardContent;

    protected RecommendCard mRecommendModel;
    protected ImageView mArrow;

    /**
     * State of the bound model, cached from mModel.mState; the like view and the layout read it
     * after binding.
     */
    protected WaBasicCardStateModel mStateModel;
    /**
     * Only read by isStateChange; while it stays false, rebinding the same model is skipped unless
     * the model is marked enabled.
     */
    protected boolean mIsStateChanged = false;

    protected CommendView mCommendView;

    protected int mGoodBtnSize;

    /**
     * Chosen in setListBridge from the list mode and called with the model at the start of every
     * setModel.
     */
    protected ChatEventListener mItemProxyInterface;
    /**
     * Selection and mode flags shared by the list; the card observes it, reads inLab, inEducation,
     * readOnly, discussMode and selectable, and reports events through notifyEvent.
     */
    protected CardSelectionState mListBridge;


    /**
     * Exact width given to the content view when measuring.
     */
    protected int mMaxContentWidth;
    protected int mPadding;
    protected int mPaddingX;
    protected int mPaddingY;
    protected int mSuperScriptSize;


    private ResultCallback2<String> mOnAvatarClickListener;
    /**
     * Content view of the current binding, taken from getContent(); while it is null the card
     * measures to zero height and lays out nothing.
     */
    protected ViewGroup mContent;

    /**
     * Coordinates of the last ACTION_DOWN on the content layout, relative to that layout.
     */
    protected int mTouchDownX = 0;
    protected int mTouchDownY = 0;
    /**
     * Computed in setModel; isTheme reports it only for cards in plain chat mode.
     */
    private boolean mIsTheme;

    private int mColorLineWidth;

    private int mHeadViewPaddingY;

    private int mNameHeight;

    /**
     * Top of the content when a name row sits above it; it replaces the top padding in both
     * measure and layout.
     */
    private int mContentHasAvatarToTop;
    /**
     * Left offset of the content in the left-aligned layout.
     */
    private int mContentToLeft;
    /**
     * Side length of the square like view, also used to place it beside the content.
     */
    private int mCommendSize;
    // 构造函数
    public WaChatBasicCard(Context context, String type) {
        // initResource runs before CardContentLayout is built because the layout's measuring and
        // placing read the sizes it loads.
        super(context);
        mApplicationContext = context.getApplicationContext();
        mType = type;
        setBackgroundColor(Color.TRANSPARENT);

        initResource();

        mCardContent = new CardContentLayout(context);

        addView(mCardContent);

        // No-op placeholder so that onAttachedToWindow, hasAvatar and the click handlers find a
        // bridge before setListBridge replaces it.
        mListBridge = new CardSelectionState() {
            @Override
            public void notifyEvent(int event, Object data) {
            }
        };

        // Children may draw outside the card's bounds.
        setClipChildren(false);
		
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.isFastClick()) {
                    return;
                }
                if (StringUtils.isContextInvalid(getContext())) {
                    return;
                }
                if (mListBridge.disabled) {
                    return;
                }
                RecommendCard recommendModel = mRecommendModel;
            }
        });

    }

    /**
     * Reports model events to the list when the row becomes visible: event 6 only the first time a
     * model is attached, guarded by mExpanded, and event 7 on every attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mModel == null) return;

        if (mListBridge == null) return;

        if (mModel.mExpanded == false) {
            mListBridge.notifyEvent(6, mModel);
            mModel.mExpanded = true;
        }
        mListBridge.notifyEvent(7, mModel);
    }

    /**
     * Loads dimension resources and fixed dp sizes. Avatar and hat sizes are set in
     * CardContentLayout's constructor instead.
     */
    protected void initResource() {
        mLeftPadding = 0;
        mPadding = getSize(R.dimen.common_margin);
        mPaddingX = getSize(R.dimen.padding_x);
        mPaddingY = getSize(R.dimen.padding_y);
        mMaxContentWidth = getSize(R.dimen.card_max_width);
        mContentPadding = getSize(R.dimen.chat_bubble_padding);
        mItemPaddingTop = getSize(R.dimen.chat_post_item_padding_top);
        mSuperScriptSize = getSize(R.dimen.top_right_super_script_size);
        mAvatarToBorder = getSize(R.dimen.avatar_to_border);
        mAvatarToContent = getSize(R.dimen.avatar_to_content);

        mCheckBoxSize = LayoutUtil.dp2px(32);
        mGoodBtnSize = LayoutUtil.dp2px(28);

        mColorLineWidth = LayoutUtil.dp2px(3);

        mActionViewHeight = LayoutUtil.dp2px(64);

        mNameHeight = LayoutUtil.dp2px(17);

        mContentHasAvatarToTop = LayoutUtil.dp2px(28);

        mContentToLeft = LayoutUtil.dp2px(42);

        mCommendSize = LayoutUtil.dp2px(30);
    }

    /**
     * Background for the content bubble: text, news and answer cards get a light yellow drawable
     * in chat mode and a yellow one otherwise; every other type gets null and relies on its own
     * styling.
     */
    protected @Nullable Drawable getContentRoundDrawable() {
        if (Objects.equals(mType, TYPE_TEXT) || Objects.equals(mType, TYPE_NEWS) || Objects.equals(mType, TYPE_ANSWER)) {
            if (isChatItem()) {
                return getResources().getDrawable(R.drawable.card_yellow_light);
            }
            else {
                return getResources().getDrawable(R.drawable.card_yellow);
            }
        }
        return null;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public RecommendCard getRecommendModel() {
        return mRecommendModel;
    }

    /**
     * Binds a model to this recycled view. Order matters: the old model is unsubscribed before the
     * new one is subscribed, mStateModel is cached before updateSuperScript reads it through the
     * like view, and the content view is fetched only after the avatar and name are resolved.
     */
    @Override
    public void setModel(CardModel model) {
        // The per-model theme flag is cleared on every bind; the card-level theme flag is
        // recomputed at the end.
        if (model.getStateModel() != null) {
            model.getStateModel().mIsTheme = false;
        }
        // The proxy restyles the checkbox and the name colour for the list's mode, even when the
        // bind below is skipped.
        if (mItemProxyInterface != null) {
            mItemProxyInterface.onEvent(model);
        }
        // Rebinding the same model is skipped only while mEnabled is false; a model with mEnabled
        // set forces one full rebind, after which the flag is reset.
        if (model == mModel && !isStateChange() && !model.mEnabled) {
            mIsSameModel = true;
            return;
        }
        // Cancels pending avatar and level image loads so that a late result for the previous
        // model cannot land on this view.
        release();
        mIsSameModel = false;
        // Detaches from the previous model's state and stops its web view before it is replaced.
        if (mModel != null) {
            mModel.getStateModel().deleteObserver(this);
            mModel.stopCardWebView();
        }
        model.mEnabled = false;
        mModel = model;

        mStateModel = mModel.mState;


        // Lets the model reach the card that currently displays it.
        mModel.setCard(this);
        updateSuperScript();
        mModel.getStateModel().addObserver(this);
        updateAvatar();
        // The subclass's content view is added to the frame only once; later binds reuse it when
        // it is already a child.
        mContent = getContent();
        if (mContent == null) {
            return;
        }
        if (mCardContent.indexOfChild(mContent) == -1) {
            mCardContent.addView(mContent);
        }
        // The flag is raised only when the state really changes, so setChecked fires the listener
        // exactly once and that call clears the flag.
        if (mCheckBox.isChecked() != mModel.mVisible) {
            mCheckBroadcasting = true;
            mCheckBox.setChecked(mModel.mVisible);
        }
        // Theme styling applies to a card that is not an answer, starts a run (isBegin), shows an
        // avatar, is not a request and is not right-aligned.
        if (!mModel.getType().equals(TYPE_ANSWER) && mStateModel.isBegin() && mHasAvatar && (isRequest() == false) && mStateModel.isGravityRight() == false) {
            mIsTheme = true;
        }
        else {
            mIsTheme = false;
        }

    }

    /**
     * Recolours a view whose background must be a GradientDrawable; any other background type
     * fails the cast.
     */
    public void setImgColor(View imgView, int color) {
        GradientDrawable mGradientDrawable = (GradientDrawable) imgView.getBackground();
        mGradientDrawable.setColor(color);
        imgView.setBackground(mGradientDrawable);
    }


    /**
     * Resolves avatar, hat, nickname and level for the bound model. When the avatar URL or
     * nickname is empty it falls back to an asynchronous user lookup by bot name.
     */
    private void updateAvatar() {
        final String avatarUrl = getAvatarUrl();
        // Clears the old image and cancels its request first, so a recycled row never shows the
        // previous user's avatar.
        mAvatar.setImageDrawable(null);
        ImageRequestManager.cancel(mAvatar);
        boolean updateUserInfo = false;
        // Without an avatar, the name and level are hidden further down as well.
        if (hasAvatar() == false) {
            mHasAvatar = false;
            mAvatar.setVisibility(GONE);
            mAvatarHat.setVisibility(GONE);
            updateUserInfo = false;
        }
        else {
            mHasAvatar = true;
            mAvatar.setVisibility(VISIBLE);
            // When the chat room controller holds a non-empty room id, that value is loaded into
            // the hat view as an image source.
            if(ChatRoomController.getInstance().getRoomId() != null && !"".equals(ChatRoomController.getInstance().getRoomId())) {
                mAvatarHat.setVisibility(VISIBLE);
                String url = ChatRoomController.getInstance().getRoomId();
                ImageLoader.from(getContext()).load(url).options(new ImageLoadOptions().setOption(ImageOptions.PLACEHOLDER)).into(mAvatarHat);
            }
            else {
                mAvatarHat.setVisibility(GONE);
            }
            // An empty avatar URL defers the avatar to the user lookup below instead of loading it
            // now.
            updateUserInfo = StringUtils.isEmpty(avatarUrl);
            if (!updateUserInfo) {
                loadAvatar(avatarUrl);
            }
            // Request cards show the signed-in user's nickname and level badge; the badge drawable
            // is looked up by name, for example level 3 resolves the drawable "level3".
            if(isRequest()) {
                mNameView.setText(UserManager.getInstance().getNickname());
                ApplicationInfo appInfo = getContext().getApplicationInfo();
                int resID = getResources().getIdentifier("level" + UserManager.getInstance().getUserInfo().getUserLevel() , "drawable", appInfo.packageName);
                Bitmap bm = BitmapFactory.decodeResource(getResources(), resID);
                mLevelView.setImageBitmap(bm);
            }
        }

        // An empty nickname also triggers the user lookup, even when an avatar URL was found.
        String from = getBotNickName();
        if (TextUtils.isEmpty(from)) {
            updateUserInfo = true;
        }

        // Stores the resolved nickname in the card state so later code can read who sent it.
        if(mHasAvatar){
            ((CardModel) mModel).mState.setUserFrom(getBotNickName());
            mNameView.setVisibility(VISIBLE);
            mNameView.setText(from);
            mLevelView.setVisibility(VISIBLE);
        }
        else{
            mNameView.setText("");
            mNameView.setVisibility(GONE);
            mLevelView.setVisibility(GONE);
        }

        // Stops here when both avatar and nickname are already known.
        if (!updateUserInfo) {
            return;
        }

        // Captured for the lookup callback so it can tell whether the card still shows the same
        // sender when the result arrives.
        final String botName = getBotName();

        //更新头像吧
        UserInfoLoader.getInstance(getContext()).load(botName).start(new LoadTask.LoadListener() {
            @Override
            public void onLoaded(String name, UserInfo info) {
                //更改头像
                post(new DelayedTask() {
                    @Override
                    public void runTask() {
                        // Drops results for a different name, such as those arriving after the row
                        // was rebound to another sender; updates are posted so they run on the
                        // view's message queue.
                        if (name == null || !name.equals(botName)) {
                            return;
                        }
                        loadAvatar(info.getAvatar());
                        mNameView.setText(info.getNickname());
                        ApplicationInfo appInfo = getContext().getApplicationInfo();
                        int resID = getResources().getIdentifier("level"+ info.getLevel() , "drawable", appInfo.packageName);
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), resID);
                        mLevelView.setImageBitmap(bm);
                    }
                });
            }

            // Tags the lookup with this card's identity hash in hex, one tag per card instance.
            @Override
            public String getTag() {
                return Integer.toHexString(System.identityHashCode(WaChatBasicCard.this));
            }

            @Override
            public void onFailed() {

            }
        });

    }

    /**
     * Loads an avatar image: a URL ending in "default_avatar.jpeg" is replaced by a fixed default
     * image URL, then the image is shown either as is or cropped to a circle.
     */
    private void loadAvatar(String avatar) {
        if(avatar.endsWith("default_avatar.jpeg")){
            avatar = "http://image.media.example/avatar/avatardefault_avatar.png";
        }
        //加载头像.
        if (mModel.getData() != null && mModel.getData().contains("-_-")) {
            // Model data containing the marker "-_-" is loaded unconverted and without the
            // circular crop.
            ImageLoader.from(getContext()).load(avatar).options(new ImageLoadOptions().setOption(ImageOptions.PLACEHOLDER)).into(mAvatar);
            return;
        }
        // Other avatars go through URL conversion and a circle transform sized to mAvatarSize;
        // nothing is loaded once the context is destroyed.
        String url = UrlUtils.convertUrl(avatar);
        if (StringUtils.isContextDestroyed(getContext())) return;
        CircleTransform transform = new CircleTransform(WaApplication.appContext, mAvatarSize);
        ImageLoader.from(getContext()).load(url).options(
                new ImageLoadOptions().setOption(ImageOptions.PLACEHOLDER).setTransform(transform)).into(mAvatar);
    }

    /**
     * A card shows an avatar when it has a non-empty avatar URL or bot name and is not a
     * notification; request cards inside education mode never show one.
     */
    private boolean hasAvatar() {
        boolean isRequest = isRequest();
        if (isRequest && mListBridge != null) {
            if (mListBridge.inEducation) return false;
        }

        return !ObjectUtils.isAllEmpty(getAvatarUrl(),
                getBotName()) && !TYPE_NOTIFICATION.equals(mType);
    }

    /**
     * Finds the avatar URL. Request cards use the signed-in user's avatar outside talk-forever
     * mode, or when the sender is empty or is the user's own "userbot_<uid>" name. Otherwise the
     * model data is parsed.
     */
    private String getAvatarUrl() {
        if (isRequest()) {
            if(isRequest()) {
                if (!AppEnvironment.getInstance().isTalkForever()) {
                    return UserManager.getInstance().getAvatarUrlForDisplay();
                }
            }
            String botName = getBotName();
            if (StringUtils.isEmpty(botName) || botName.equals("userbot_" + UserManager.getInstance().getUserId())) {
                return UserManager.getInstance().getAvatarUrlForDisplay();
            }
        }
        //解析头像
        JSONObject json = null;

        try {
            // Data may be a JSON array, whose first element is used, or a single JSON object,
            // parsed in the second try block; an empty array also falls through to object parsing.
            JSONArray array = new JSONArray(mModel.getData());
            if (array.length() > 0) {
                json = array.getJSONObject(0);
            }
        }
        catch (JSONException exp) {
            json = null;
        }

        // Unparseable data, or an object without the keys needed, yields null, which makes the
        // avatar come from the user lookup.
        try {
            if (json == null) {
                json = new JSONObject(mModel.getData());
            }
            String botName = getBotName();
            // Without an "avatar" key the URL comes from the bot registry by sender name; with
            // neither the key nor a known bot the result is null.
            if (!json.has("avatar")) {
                if (!StringUtils.isEmpty(botName)) {
                    ChatBot bot = ChatRoomManager.getInstance().getBot(botName);
                    if (bot == null) {
                        return null;
                    }
                    return bot.getAvatar();
                }
                else {
                    return null;
                }
            }
            else if (!StringUtils.isEmpty(botName) && botName.equals(UserManager.getInstance().getToken())) {
                return UserManager.getInstance().getAvatarUrlForDisplay();
            }
            else {
                // A sender name equal to the user's token is tested before this and returns the
                // user's own avatar instead of the JSON value.
                return json.getString("avatar");
            }
        }
        catch (JSONException exp) {
            return null;
        }
    }

    public String getNameString(){
        return mNameView.getText().toString();
    }

    /**
     * Sender name: the "from" field of the data parsed as a JSON object. Array data, a missing
     * field or no model gives "", for example data [{"from":"x"}] returns "".
     */
    public String getBotName() {
        if (mModel == null || mModel.getModel() == null) {
            return "";
        }
        try {
            return new JSONObject(mModel.getData()).getString("from");
        }
        catch (JSONException exp) {
            return "";
        }
    }

    /**
     * Strips the "userbot_" prefix and parses the rest, so "userbot_42" gives 42; any non-numeric
     * remainder throws NumberFormatException, which onClick catches.
     */
    private int getBotId() {
        String botName = getBotName();
        int botId = Integer.parseInt(botName.replace("userbot_", ""));
        return botId;
    }


    /**
     * Display name: the user's own nickname for request cards outside talk-forever mode; otherwise
     * the registered bot's nickname, then the data's "nickname" field, else "".
     */
    public String getBotNickName() {
        if(isRequest()) {
            if (!AppEnvironment.getInstance().isTalkForever()) {
                return UserManager.getInstance().getNickname();
            }
        }
        if (mModel == null || mModel.getModel() == null) {
            return "";
        }

        String userBotKey = getBotName();

        ChatBot bot = ChatRoomManager.getInstance().getBot(userBotKey);

        if (bot != null) {
            return bot.getNickname();
        }

        return getNickNameInData();
    }

    /**
     * Reads "nickname" from the data as a JSON object; an array or a missing field gives "".
     */
    private String  getNickNameInData() {
        try {
            return new JSONObject(mModel.getData()).getString("nickname");
        }
        catch (JSONException exp) {
            return "";
        }
    }

    /**
     * Parses the data the same way as getAvatarUrl, array first element or object, and returns the
     * "source" value; a missing key or unparseable data gives null.
     */
    private String getSource() {
        JSONObject json = null;
        try {
            JSONArray array = new JSONArray(mModel.getData());
            if (array.length() > 0) {
                json = array.getJSONObject(0);
            }
        }
        catch (JSONException exp) {
            json = null;
        }

        try {
            if (json == null) {
                json = new JSONObject(mModel.getData());
            }
            if (json.has("source")) {
                return json.optString("source", "");
            }
            else {
                return null;
            }
        }
        catch (JSONException exp) {
            return null;
        }
    }

    public String getType() {
        return mType;
    }

    /**
     * Each mode query treats a missing bridge as false.
     */
    public boolean isInLab() {
        return mListBridge != null && mListBridge.inLab;
    }
    public boolean isDiscuss(){
       return mListBridge.discuss;
    }

    /**
     * True only in lab mode for a card that shows an avatar.
     */
    private boolean isShowCommendView() {
        return isInLab() && hasAvatar();
    }

    public boolean isInEducation() {
        return mListBridge != null && mListBridge.inEducation;
    }

    public boolean isInCollect() {
        return mListBridge != null && mListBridge.inCollect;
    }

    /**
     * Detaches from the model without binding a new one: stops observing its state, stops its web
     * view and clears the reference.
     */
    public void unsetModel() {
        if (mModel != null) {
            mModel.getStateModel().deleteObserver(this);
            mModel.stopCardWebView();
            mModel = null;
        }
    }

    /**
     * Cancels in-flight avatar and level loads and clears the avatar image; called at the start of
     * every full rebind.
     */
    @Override
    public void release() {
        ImageRequestManager.cancel(mAvatar);
        ImageRequestManager.cancel(mLevelView);
        mAvatar.setImageDrawable(null);
    }

    /**
     * Chooses an image URL from the model and optionally asks the image host for a resized copy.
     */
    protected String convertToImgUrl(FireworksImageModel imgModel, int maxW, int maxH) {
        int bestIndex = 0;
        String url = null;
        // Takes the first index with a non-empty URL, preferring its HD URL unless data-saving
        // mode is on; if none is non-empty, url keeps the last candidate looked at and bestIndex
        // stays 0, and a count of zero returns null.
        for (int i = 0; i < imgModel.getCount(); i++) {
            //优先使用高清图
            url = imgModel.getUrl(i);
            String hdUrl = imgModel.getHdUrl(i);
            if (!FeatureSwitch.getInstance().isSaveDataMode() && !StringUtils.isEmpty(hdUrl)) {
                url = hdUrl;
            }

            if (!StringUtils.isEmpty(url)) {
                bestIndex = i;
                break;
            }
        }

        if (url == null) return null;

        // 图片地址
        if (url.startsWith("http://image.media.example/") || url.startsWith("http://image.cdn.example/")) {
            // Resizing is requested only from the two listed image hosts.
            int w = imgModel.getWidth(bestIndex);
            int h = imgModel.getHeight(bestIndex);
            // Width and height are appended only when the source covers the box in both
            // directions: a 1200x900 image with a 600x400 box gets "&w=600&h=400", while a 500x900
            // image is returned unchanged.
            if (w >= maxW && h >= maxH) {
                return url + "&w=" + maxW + "&h=" + maxH;
            }
        }

        return url;
    }

    /**
     * Builds a new bitmap the size of the input with the link shadow drawable on top and the input
     * drawn beneath it.
     */
    public Bitmap createStokeBitmap(Bitmap pointBitmap, boolean tb) {
        Bitmap bitmap = drawableToBitmap(getResources().getDrawable(R.drawable.link_shadow_back), pointBitmap.getWidth(), pointBitmap.getHeight());
        // For the side-by-side case (tb false) the shadow is first rotated 90 degrees about its
        // centre.
        bitmap = tb ? bitmap : adjustPhotoRotation(bitmap, (int) (90));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // DST_OVER paints the source behind what is already on the canvas, so the shadow stays in
        // front of the image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setAntiAlias(true);
        canvas.drawBitmap(pointBitmap, 0, 0, paint);
        return bitmap;
    }

    /**
     * Adds the shadow only to images whose edge is nearly white. The edge colour comes from a
     * downscaled copy: a 1x4 copy's top pixel when tb is true, or a 4x1 copy's rightmost pixel
     * when it is false.
     */
    public Bitmap stoke(Bitmap bitmap, boolean tb) {
        if (tb) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1, 4, true);
            int color = scaledBitmap.getPixel(0, 0);
            scaledBitmap.recycle();
            // Weighted luminance in 0..1: pure white (255,255,255) gives 1.0 and gets the shadow,
            // while light grey (220,220,220) gives about 0.86 and is returned as is.
            float lum = (Color.red(color) * 0.3f + Color.green(color) * 0.6f + Color.blue(color) * 0.1f) / 255f;
            if (lum > 0.9) {
                Bitmap resultBitmap = createStokeBitmap(bitmap, tb);
                // When a new bitmap is returned the input has been recycled, so callers must
                // switch to the returned bitmap.
                bitmap.recycle();
                return resultBitmap;
            }
            else {
                return bitmap;
            }
        }
        else {
            // Horizontal case: four columns, and column 3 holds the average of the rightmost
            // quarter.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 4, 1, true);
            int color = scaledBitmap.getPixel(3, 0);
            scaledBitmap.recycle();
            float lum = (Color.red(color) * 0.3f + Color.green(color) * 0.6f + Color.blue(color) * 0.1f) / 255f;
            if (lum > 0.9) {
                Bitmap resultBitmap = createStokeBitmap(bitmap, tb);
                bitmap.recycle();
                return resultBitmap;
            }
            else {
                return bitmap;
            }
        }
    }

    /**
     * Returns a copy rotated by the given degrees about the centre, or null when memory runs out.
     */
    Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {
        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
                (float) bm.getHeight() / 2);
        try {
            Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                    bm.getHeight(), m, true);
            return bm1;

        }
        catch (OutOfMemoryError ex) {
        }
        return null;

    }


    /**
     * The card is exactly as large as its content layout, which holds all visible children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mCardContent.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mCardContent.getMeasuredWidth(), mCardContent.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layoutAt(mCardContent, 0, 0);
    }

    /**
     * Any type that starts with "request" counts, for example "request_image", and so does
     * "response".
     */
    public boolean isRequest() {
        return mType.startsWith(TYPE_REQUEST) || TYPE_RESPONSE.equals(mType);
    }

    public boolean isResponse() {
        return TYPE_RESPONSE.equals(mType);
    }

    /**
     * Renders a drawable into a new bitmap of the given size, using RGB_565 for opaque drawables
     * and ARGB_8888 otherwise so transparency survives.
     */
    public Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // The drawable's bounds are changed to fill the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private boolean isStateChange() {
        return mIsStateChanged;
    }

    public CardModel getModel() {
        return mModel;
    }

    /**
     * Refreshes the like view's icon, count and visibility from the state model.
     */
    private void updateSuperScript() {
        final WaBasicCardStateModel model = mModel.getStateModel();
            mCommendView.syncLikeState();

        mCommendView.updateVisibility();

        if (!model.isStar() || mStateModel == null || mStateModel.isGravityRight() || isRequest()) {
            model.getNewCreateAt();
        }
    }

    /**
     * Receives two kinds of notifications. The shared CardSelectionState sends mode events: 1 or 2
     * for selection changes, "user_info" for a profile change, and 9 or 10 for a background
     * change. Any other observable is the bound model's state.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (mModel == null) return;
        if (observable instanceof CardSelectionState) {
            // Selection events toggle the checkbox background, and also the checkbox and its mask
            // for any type except notification and gift.
            if (o != null && (o.equals(2) || o.equals(1))) {
                CardSelectionState state = (CardSelectionState) observable;
                if (state.selectable) {
                    mCheckBoxBg.setVisibility(VISIBLE);
                }
                else {
                    mCheckBoxBg.setVisibility(GONE);
                }
                if (state.selectable && !mType.equals("notification") && !mType.equals("gift")) {
                    mCheckBox.setVisibility(VISIBLE);
                    mCheckBoxMask.setVisibility(VISIBLE);
                    // The listener writes this same value back into mVisible, so the model is
                    // unchanged.
                    mCheckBox.setChecked(mModel.mVisible);
                }
                else {
                    mCheckBox.setVisibility(GONE);
                    mCheckBoxMask.setVisibility(GONE);
                    // Leaving selection mode clears both the box and the model's selection flag.
                    mCheckBox.setChecked(false);
                    mModel.mVisible = false;
                }
            }
            else if (o != null && o.equals("user_info")) {
                // Only cards that show the signed-in user (request, response or right-aligned)
                // refresh their name, avatar and level badge after a profile change.
                if (isResponse() || isRequest() || (mStateModel != null && mStateModel.isGravityRight() == true)) {
                    post(new DelayedTask() {
                        @Override
                        public void runTask() {
                            mNameView.setText(UserManager.getInstance().getNickname());
                            loadAvatar(UserManager.getInstance().getAvatarUrlForDisplay());
                            ApplicationInfo appInfo = getContext().getApplicationInfo();
                            int resID = getResources().getIdentifier("level"+ UserManager.getInstance().getUserInfo().getUserLevel() , "drawable", appInfo.packageName);
                            Bitmap bm = BitmapFactory.decodeResource(getResources(), resID);
                            mLevelView.setImageBitmap(bm);
                        }
                    });
                }
            }
            else if (o != null && (o.equals(9) || o.equals(10))) {
                // The name colour follows the chat background: the black_c colour on grey, mid
                // grey otherwise.
                if (ChatRoomManager.getInstance().isChatBackgroundGray()) {
                    mNameView.setTextColor(LayoutUtil.getColor(R.color.black_c));
                }
                else {
                    mNameView.setTextColor(0xFF808080);
                }
            }
        }
        else {
            // State change on the bound model: refresh the like view and persist the state.
            updateSuperScript();
            mModel.saveState();
        }
    }

    public ImageView getAvatar() {
        return mAvatar;
    }

    public boolean isDark() {
        return mModel != null && mModel.mPinned;
    }

    /**
     * Taps on the avatar or name open a profile after a login check; taps on any other view go to
     * the base item's handler.
     */
    @Override
    public void onClick(View view) {
        if (view == mAvatar || view == mNameView) {
            if (!UserManager.getInstance().isLogined()) {
                UserManager.getInstance().showLogin();
                return;
            }
            // Request cards open the signed-in user's own profile card.
            if (isRequest()) {
                if (mListBridge.inLab) {
                    EventTracker.getInstance().onEvent(getContext(), "msg_mypic_click");
                }
                FriendApi.showProfileCard(getContext(), AppPrefs.getUid());
            }
            else {
                // Tracking events tell avatar taps from name taps, and lab from comment lists;
                // name taps in lab are not tracked.
                if(view == mAvatar){
                    if(mListBridge.inLab){
                        EventTracker.getInstance().onEvent(getContext(), "msg_userpic_click");
                    }
                    else{
                        EventTracker.getInstance().onEvent(getContext(), "comment_userpic");
                    }
                }
                else{
                    if(!mListBridge.inLab){
                        EventTracker.getInstance().onEvent(getContext(), "comment_username");
                    }
                }
                // Senders whose name is not "userbot_" plus a number open nothing.
                int botId;
                try {
                    botId = getBotId();
                }
                catch (NumberFormatException exp) {
                    return;
                }
                FriendApi.showProfileCard(getContext(), botId);
            }
        }
        else {
            super.onClick(view);
        }
    }

    /**
     * Like getBotName, but falls back to the state model's sender when "from" is empty or missing.
     */
    public String getTrueBotName() {
        if (mModel == null || mModel.getModel() == null) {
            return "";
        }
        try {
            String name = new JSONObject(mModel.getData()).getString("from");
            if (name == null || "".equals(name)) {
                return mStateModel.getFrom();
            }
            return name;
        }
        catch (JSONException exp) {
            return mStateModel.getFrom();
        }
    }

    /**
     * A long press on the avatar or hat acts on the sender; it does nothing without a bridge or in
     * read-only or lab lists.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == mAvatar || view == mAvatarHat) {

            if (mListBridge == null) {
                return false;
            }

            if (mListBridge.readOnly || mListBridge.inLab) {
                return false;
            }

            String botName = getTrueBotName();
            // In talk-forever mode the list handles the press as event 4 with the sender name.
            if (AppEnvironment.getInstance().isTalkForever()) {
                mListBridge.notifyEvent(4, botName);
                return true;
            }
            ChatBot bot = ChatRoomManager.getInstance().getBot(botName);
            // Unknown senders get a placeholder ChatBot that carries only the name, so the bot
            // view still opens.
            if (bot == null) {
                bot = new ChatBot();
                bot.setName(botName);
            }
            ChatRoomController.getInstance().showBot(bot);
            return true;
        }
        else {
            return super.onLongClick(view);
        }
    }


    public void setOnAvatarClickListener(ResultCallback2<String> listener) {
        mOnAvatarClickListener = listener;
    }

    public int getSize(int id) {
        return LayoutUtil.getDimen(id);
    }

    public int getColor(int id) {
        return LayoutUtil.getColor(id);
    }

    public int getInt(int id) {
        return getResources().getInteger(id);
    }

    protected String getString(int id) {
        return LayoutUtil.getString(id);
    }
    /**
     * Attaches the list's shared state and registers this card as its observer. The proxy is
     * chosen with lab taking precedence over discuss mode, and plain chat otherwise.
     */
    public void setListBridge(CardSelectionState state) {
        mListBridge = state;
        mListBridge.addObserver(this);
        if(state.inLab){
            mItemProxyInterface = new LabItemProxy();
        }
        else if(state.discussMode){
            mItemProxyInterface = new DiscussItemProxy();
        }
        else{
            mItemProxyInterface = new ChatItemProxy();
        }
    }

    public CardSelectionState getListBridge() {
        return mListBridge;
    }

    public View getDragView() {
        return mCardContent;
    }

    /**
     * Theme styling is reported only in plain chat mode.
     */
    public boolean isTheme() {
        if (mItemProxyInterface instanceof ChatItemProxy) {
            return mIsTheme;
        }
        else {
            return false;
        }
    }

    public boolean isChatItem() {
        return mItemProxyInterface instanceof ChatItemProxy;
    }

    /**
     * Slides a dragged content layout back to x = 0 over 300 ms, relaying it out on every
     * animation frame; does nothing when it is already at 0.
     */
    public void onItemReset() {
        if (mCardContent.getLeft() == 0) {
            return;
        }
        ChatRoomController.getInstance().popLoading();
        ValueAnimator animator = ValueAnimator.ofInt(mCardContent.getLeft(), 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                LayoutUtil.layoutAt(mCardContent, value, 0);
            }
        });
        animator.start();
    }

    /**
     * Sends a like or unlike for a chat session. The session string must be JSON; otherwise
     * nothing is sent. The body is {uid, session} and the response is ignored.
     */
    protected void chatLike(String session, boolean like){
        try {
            // Both branches build the same body and differ only in the endpoint.
            JSONObject object = new JSONObject(session);
            if (like) {
                String url = new String();
                url = "https://chatbot.api.service.example/like_center/user/session/like/post";

                JSONObject mObject = new JSONObject();
                try {
                    mObject.put("uid", UserManager.getInstance().getUserId());
                    mObject.put("session", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The like endpoint receives the user id together with the parsed session object.
                HttpClient.post(url, mObject.toString(), new ResultCallback2<String>() {

                    @Override
                    public void onResult(String result) {

                    }
                });
            } else {
                String url = new String();
                url = "https://chatbot.api.service.example/like_center/user/session/like/del";
                JSONObject mObject = new JSONObject();
                try {
                    mObject.put("uid", UserManager.getInstance().getUserId());
                    mObject.put("session", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpClient.post(url, mObject.toString(), new ResultCallback2<String>() {

                    @Override
                    public void onResult(String result) {

                    }
                });

            }
        } catch (JSONException e) {
            // Invalid session JSON is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Subclasses return the type-specific view that the frame measures at mMaxContentWidth;
     * returning null leaves the card with zero height.
     */
    @Nullable
    public abstract ViewGroup getContent();

    /**
     * Default for cards without nested items.
     */
    public ArrayList<WaBaseRecycleItem> getItems() {
        return null;
    }

    /**
     * Default for cards without a side view.
     */
    public View getSideView() {
        return null;
    }

    @Override
    protected void onModelChanged(CardModel model) {
    }


    /**
     * Lab and discuss modes apply no per-bind styling.
     */
    class LabItemProxy implements ChatEventListener{

        @Override
        public void onEvent(CardModel event) {

        }
    }

    class DiscussItemProxy implements ChatEventListener{

        @Override
        public void onEvent(CardModel event) {

        }
    }

    class ChatItemProxy implements ChatEventListener{


        /**
         * Plain chat restyling on each bind: selection widgets are shown when the list is
         * selectable (the checkbox and mask not for notification or gift), and the darker name
         * colour is used only on a grey background outside discuss, lab and read-only lists.
         */
        @Override
        public void onEvent(CardModel event) {
            if(mListBridge.selectable){
                mCheckBoxBg.setVisibility(VISIBLE);
            }

            if (mListBridge.selectable && !mType.equals("notification") && !mType.equals("gift")) {
                mCheckBoxMask.setVisibility(VISIBLE);
                mCheckBox.setVisibility(VISIBLE);
            }

            if(ChatRoomManager.getInstance().isChatBackgroundGray() && !mListBridge.discussMode && !mListBridge.inLab && !mListBridge.readOnly){
                mNameView.setTextColor(LayoutUtil.getColor(R.color.black_c));
            }
            else{
                mNameView.setTextColor(0xFF808080);
            }
        }
    }

    /**
     * Square like button with a heart icon and a count under it, driven by the like state stored
     * in mStateModel.
     */
    class CommendView extends ViewGroup {
        private ImageView icon;
        private TextView countView;
        private boolean pending = false;
        private boolean liked = false;

        public CommendView(Context context) {
            super(context);

            this.icon = new ImageView(context);
            this.icon.setImageResource(R.drawable.comment_view_like_default_icon);
            addView(this.icon);

            this.countView = new TextView(context);
            this.countView.setTextSize(10);
            this.countView.setTextColor(0xffa6a6a6);
            this.countView.setText("");
            addView(this.countView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLike();
                }
            });
        }

        /**
         * Toggles the like on the current message through the lab API after a login check.
         */
        private void toggleLike() {
            if (!UserManager.getInstance().isLogined()) {
                UserManager.getInstance().showLogin();
                return;
            }

            // Only one request runs at a time; taps while one is pending are ignored.
            if (this.pending) {
                return;
            }

            this.pending = true;
            if(!this.liked){
                EventTracker.getInstance().onEvent(getContext(), "comment_like");
            }
            // The current liked flag is sent, and the server's reply decides the new state.
            LabManager.likeComment(mStateModel.getMsgId(), this.liked, new ResultCallback2<String>() {
                @Override
                public void onResult(String result) {
                    // Cleared on every reply, so a failed request does not block the button.
                    pending = false;

                    if (!StringUtils.isSuccessResponse(result)) {
                        AppController.getInstance().showToast("请稍后重试~~");
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(result);
                        long likes = object.getJSONObject("result").getLong("likes");
                        // The state flips only on success, using the like total from
                        // "result.likes"; event 16 then tells the list.
                        applyLikeState(!liked,likes);

                        mListBridge.notifyEvent(16, mModel);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Reported as soon as the tap is accepted, without waiting for the reply.
            LabManager.getInstance().reportState(ChatEvent.create("action_like", ""));
        }

        /**
         * Hidden for messages without an id (0) and in lab lists.
         */
        public void updateVisibility() {
            if (mStateModel.getMsgId() == 0 || mListBridge.inLab) {
                this.setVisibility(View.GONE);
            }
            else {
                this.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Applies a liked state and count to the icon and text, then stores both in the state
         * model and saves it.
         */
        private void applyLikeState(boolean enabled, long likes) {
            updateVisibility();

            if (enabled) {
                this.liked = true;
                this.icon.setImageResource(R.drawable.comment_view_like_icon);
                this.countView.setTextColor(0xFFFF6627);
            }
            else {
                this.liked = false;
                this.icon.setImageResource(R.drawable.comment_view_like_default_icon);
                this.countView.setTextColor(0xffa6a6a6);
            }

            mStateModel.setLiked(this.liked);
            mStateModel.setLikeNum(likes);
            mModel.saveState();

            // The count colour is set again here from the count alone, replacing the colour chosen
            // above.
            if (likes == 0) {
                countView.setTextColor(0xffa9a9a9);
            }
            else {
                countView.setTextColor(LayoutUtil.getColor(R.color.like_count_active));
            }

            // Counts above 99 show "99+" and zero shows nothing: 150 becomes "99+", 42 stays "42".
            String likesString = "" + likes;
            if (likes > 99) {
                likesString = "99+";
            }
            else if (likesString.equals("0")) {
                likesString = "";
            }
            this.countView.setText(likesString);
        }

        /**
         * Always mCommendSize square; children are measured at their natural size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = mCommendSize;
            int h = mCommendSize;
            this.icon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            this.countView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(w, h);
        }

        /**
         * The icon is centred horizontally; with no count it sits at the bottom, otherwise at the
         * top, with the count centred along the bottom edge.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = (mCommendSize - this.icon.getMeasuredWidth()) / 2;
            if(this.countView.getText().toString().equals("")){
                int y = getMeasuredHeight() - icon.getMeasuredHeight();
                LayoutUtil.layoutAt(this.icon, x, y);
            }
            else{
                LayoutUtil.layoutAt(this.icon, x, 0);
            }


            x = (mCommendSize - this.countView.getMeasuredWidth()) / 2;
            int y = mCommendSize - countView.getMeasuredHeight();
            LayoutUtil.layoutAt(this.countView, x, y);
        }

        /**
         * Loads the liked flag and count from the state model; a missing state model counts as not
         * liked.
         */
        public void syncLikeState() {
            boolean liked;
            if (mStateModel != null && mStateModel.isLiked()) {
                liked = true;
            }
            else {
                liked = false;
            }
            applyLikeState(liked, mStateModel.getLikeNum());
        }
    }

    /**
     * Frame that owns every shared child view and places the content view beside the avatar on the
     * left or right.
     */
    class CardContentLayout extends FrameLayout {

        /**
         * Children are added in drawing order, later ones on top; the content view is appended
         * later by setModel and so draws above all of them.
         */
        public CardContentLayout(@NonNull Context context) {
            super(context);

            // Avatar sizes are set here rather than in initResource: 28dp avatar, 35dp hat.
            mAvatarSize = LayoutUtil.dp2px(28);
            mAvatarAISize = LayoutUtil.dp2px(12);
            mAvatar = new ImageView(context);
            mAvatar.setOnClickListener(WaChatBasicCard.this);
            mAvatar.setOnLongClickListener(WaChatBasicCard.this);
            addView(mAvatar);

            mAvatarHatSize = LayoutUtil.dp2px(35);
            mAvatarHat = new ImageView(context);
            mAvatarHat.setOnClickListener(WaChatBasicCard.this);
            mAvatarHat.setOnLongClickListener(WaChatBasicCard.this);
            addView(mAvatarHat);

            mNameView = new TextView(getContext());
            mNameView.setTextSize(10);
            mNameView.setTextColor(0xff808080);
            mNameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mNameView.setGravity(Gravity.CENTER_VERTICAL);
            mNameView.setOnClickListener(WaChatBasicCard.this);
            mNameView.setVisibility(GONE);
            addView(mNameView);

            mLevelView = new ImageView(context);
            addView(mLevelView);

            // Full-size mask shown in selection mode; a tap anywhere on the card toggles the
            // checkbox, except on wait cards.
            mCheckBoxMask = new View(getContext());
            mCheckBoxMask.setVisibility(GONE);
            mCheckBoxMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击跳过等待的item，不响应
                    if(TYPE_WAIT.equals(mType)){
                        return;
                    }
                    mCheckBox.performClick();
                }
            });
            addView(mCheckBoxMask);

            mCheckBoxBg = new CardCheckBox(context);
            addView(mCheckBoxBg);

            // Checkbox changes made by the user are written to the model's mVisible flag, while
            // changes made in code are swallowed once through mCheckBroadcasting.
            mCheckBox = new CheckBox(getContext());
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (mCheckBroadcasting) {
                        mCheckBroadcasting = false;
                        return;
                    }
                    mModel.mVisible = checked;
                }
            });
            mCheckBox.setVisibility(GONE);
            mCheckBox.setButtonDrawable(R.drawable.card_check_box);
            mCheckBox.setBackgroundColor(Color.TRANSPARENT);
            addView(mCheckBox);

            // Starts hidden; updateSuperScript decides its visibility on each bind.
            mCommendView = new CommendView(context);
            mCommendView.setVisibility(View.GONE);
            addView(mCommendView);

            // Only news cards get the arrow, and a tap on it is forwarded to the news card's own
            // handler.
            if(TYPE_NEWS.equals(mType)){
                mArrow = new ImageView(getContext());
                mArrow.setImageResource(R.drawable.arrow_to_right);
                mArrow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((WaNewsCard)WaChatBasicCard.this).onClick();
                    }
                });
                addView(mArrow);
            }

        }

        /**
         * Records the touch-down point; a touch-down while the layout is slid sideways starts the
         * slide back and consumes the gesture.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownX = (int) ev.getX();
                mTouchDownY = (int) ev.getY();
            }

            if (ev.getAction() == MotionEvent.ACTION_DOWN && getLeft() != 0) {
                onItemReset();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }

        /**
         * Height is top space plus content height plus mContentPadding, where the top space is
         * mContentPadding, or the 28dp name row when an avatar shows: with 16px padding, 56px name
         * row and 200px content that is 272px with an avatar and 232px without.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = mContentPadding;

            // No content means a zero-height row.
            if (mContent == null){ setMeasuredDimension(width, 0); return;}

            LayoutUtil.measureExactly(mAvatar, mAvatarSize, mAvatarSize);
            LayoutUtil.measureExactly(mAvatarHat, mAvatarHatSize,mAvatarHatSize);

            // A measure spec of 0 is UNSPECIFIED, so the name takes its natural width at the fixed
            // 17dp height, and the level badge its natural size.
            if (mHasAvatar) {
                int measureSpec = MeasureSpec.makeMeasureSpec(mNameHeight, MeasureSpec.EXACTLY);
                mNameView.measure(0, measureSpec);
                mLevelView.measure(0,0);
                height = mContentHasAvatarToTop;
            }
            // Content always gets exactly mMaxContentWidth, whatever the available width.
            mContent.measure(MeasureSpec.makeMeasureSpec(mMaxContentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.UNSPECIFIED);
            height += mContent.getMeasuredHeight() + mContentPadding;

            // The mask spans the whole card, and the checkbox background spans its full height.
            LayoutUtil.measureExactly(mCheckBoxMask, width, height);

            LayoutUtil.measureExactly(mCheckBoxBg, mCheckBoxBg.mCheckBoxWidth, height);
            LayoutUtil.measureExactly(mCheckBox, mCheckBoxSize, mCheckBoxSize);

            mCommendView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            if (mArrow != null && !isChatItem()) {
                mArrow.measure(ViewLayoutUtils.dp2px(getContext(), 32), ViewLayoutUtils.dp2px(getContext(), 32));
            }

            setMeasuredDimension(width, height);

        }

        /**
         * Places the children inside the measured frame: right-aligned for right-gravity and
         * request cards, left-aligned otherwise; the checkbox goes on the right edge either way.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            int y = mContentPadding;

            if (mContent == null){ return;}

            if (mStateModel.isGravityRight() || isRequest()) {
                // Right-aligned cards fill leftwards from the edge: avatar, then level badge, then
                // name 4dp further left.
                int x = getMeasuredWidth() - mAvatarToBorder - mAvatarSize;
                if (mHasAvatar) {
                    LayoutUtil.layoutAt(mAvatar, x, y);
                    int levelX = x - mLevelView.getMeasuredWidth() - mAvatarToContent;
                    LayoutUtil.layoutAt(mLevelView, levelX, y);
                    int nameX = levelX - (mNameView.getMeasuredWidth() + LayoutUtil.dp2px(4));
                    LayoutUtil.layoutAt(mNameView, nameX, y);
                    y = mContentHasAvatarToTop;
                }

                // The content ends mAvatarToContent left of the avatar's slot, and the like view
                // sits to its left, aligned with its bottom.
                x -= mContent.getMeasuredWidth() + mAvatarToContent;
                LayoutUtil.layoutAt(mContent, x, y);
                LayoutUtil.layoutAt(mCommendView, mContent.getLeft() - mCommendSize,
                        mContent.getBottom() - mCommendSize);
            }
            else {
                // Left-aligned cards start the content at a fixed 42dp, with the name and level
                // after the avatar and the like view to the right of the content.
                int x = mContentToLeft;
                if (mHasAvatar) {
                    LayoutUtil.layoutAt(mAvatar, mAvatarToBorder, y);
                    // The hat is placed at a fixed 4dp, 4dp offset in this branch only.
                    LayoutUtil.layoutAt(mAvatarHat, LayoutUtil.dp2px(4), LayoutUtil.dp2px(4));
                    LayoutUtil.layoutAt(mNameView, mAvatar.getRight() + mAvatarToContent, y);
                    LayoutUtil.layoutAt(mLevelView, mNameView.getRight() + LayoutUtil.dp2px(4), y);
                    y = mContentHasAvatarToTop;
                }
                LayoutUtil.layoutAt(mContent, x, y);
                LayoutUtil.layoutAt(mCommendView, mContent.getRight(), mContent.getBottom() - mCommendSize);
            }

            LayoutUtil.layoutAt(mCheckBoxMask, 0, 0);

            // The checkbox is vertically centred: a 272px card with a 64px box puts it at y = 104.
            int x = getMeasuredWidth() - mPaddingX - mCheckBoxSize;
            y = (getMeasuredHeight() - mCheckBoxSize) / 2;

            // The checkbox background hugs the right edge.
            LayoutUtil.layoutAt(mCheckBoxBg, getMeasuredWidth() - mCheckBoxBg.getMeasuredWidth(), 0);
            LayoutUtil.layoutAt(mCheckBox, x, y);

            // The arrow sits 4dp right of the content, vertically centred on it.
            if (mArrow != null && !isChatItem()) {
                int arrowX = mContent.getRight();
                int arrowY = mContent.getTop()
                        + (mContent.getMeasuredHeight() - mArrow.getMeasuredHeight()) / 2;
                ViewLayoutUtils.layoutAt(mArrow, arrowX + LayoutUtil.dp2px(4), arrowY);
            }
        }
    }
}
