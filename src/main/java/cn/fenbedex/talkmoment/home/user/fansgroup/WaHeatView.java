/*
 * Shows the actions recorded for one legoId: a title bar holding the count passed in, and below it
 * a list loaded from the server. The constructor builds the header and a LoadingView that wraps a
 * WaRecycleView. Attaching to a window triggers loadActions, which fetches JSON, turns each entry
 * into a HeatAction and appends them to the adapter. Each row is an ActionItemView that picks its
 * content view from the action's type string on binding: ActionTextView for the like, danmu and
 * comment types, and ActionGroupView for the forward type. HeatAction parses its user from its raw
 * data on first request and keeps it for later binds.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.widget.TitleBar3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CircleTransform;
import unnamed.HttpClient;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.EmptyConfig;
import unnamed.OnSafeClickListener;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.UserManager;

public class WaHeatView extends FrameLayout{


    /**
     * Sent as the lego_id query parameter of the actions request.
     */
    private long legoId;
    /**
     * Set only after a response parses into an empty or non-empty list. Error paths leave it
     * false, so a later attach requests again, while a success keeps reattaches from appending the
     * same actions twice.
     */
    private boolean actionsLoaded;

    WaRecycleView<HeatAction> recycleView;
    WaRecycleAdapter adapter;
    LoadingView statusLayout;
    TitleBar3 headerView;
    HeatCountView countView;

    public WaHeatView(@NonNull Context context, long legoId, long count) {
        super(context);
        setBackgroundColor(0xffEFF1F4);

        this.legoId = legoId;
        // countView is created inline and assigned here so that setCount can reach it after
        // TitleBar3 receives it.
        headerView = new TitleBar3(getContext(), countView = new HeatCountView(getContext()));
        headerView.setBackgroundColor(Color.WHITE);
        addView(headerView);

        countView.setCount(count);

        // Every row, whatever its type, uses ActionItemView; the type-specific content is chosen
        // later in onModelChanged.
        recycleView = new WaRecycleView<HeatAction>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new ActionItemView(getContext());
            }
        };
        adapter = recycleView.getAdapter();
        statusLayout = new LoadingView(getContext());
        statusLayout.setContent(recycleView);
        statusLayout.setBackgroundColor(Color.WHITE);
        EmptyConfig config = new EmptyConfig();
        config.setText("空空如也~");
        statusLayout.setConfig(config);
        addView(statusLayout);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The actions are requested on attach until one request has loaded them.
        if (!actionsLoaded){
            loadActions();
        }
    }

    private void loadActions(){
        // Shows the loading state before the request; each path in the callback below then
        // replaces it with the error state, the empty state or the list.
        statusLayout.showLoading();
        // The uid comes from the signed-in user and lego_id from the constructor argument.
        String url = "https://chatbot.api.server.example/converse/user/session/actions/by/lego_id?uid="+ UserManager.getInstance().getUserId() +"&lego_id="+legoId;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(final Exception error, final String response) {
                // The response is handled inside a DelayedTask posted through AppController, so
                // all view updates below run from that task and not directly in the HTTP callback.
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void run() {
                        // A transport error or an empty body counts as failure and leaves
                        // actionsLoaded false.
                        if (error != null || StringUtils.isEmpty(response)){
                            statusLayout.showError();
                            return;
                        }
                        try {
                            JSONObject root = new JSONObject(response);
                            // A missing err_no defaults to 0 and is treated as success; any other
                            // value shows the error state.
                            int code = root.optInt("err_no", 0);
                            if (code != 0){
                                statusLayout.showError();
                                return;
                            }
                            JSONObject result = root.optJSONObject("result");
                            if (result == null){
                                statusLayout.showError();
                                return;
                            }
                            JSONArray actionJson = result.optJSONArray("actions");
                            // A missing or zero-length actions array is a finished load with
                            // nothing to show, so it marks the load done and switches to the empty
                            // state.
                            if (actionJson == null || actionJson.length() == 0){
                                actionsLoaded = true;
                                statusLayout.setEmpty(true);
                                return;
                            }
                            statusLayout.setEmpty(false);
                            // Parsing happens before actionsLoaded is set, so a malformed entry
                            // jumps to the catch below and the load can be retried.
                            List<HeatAction> actions = parseActions(actionJson);
                            actionsLoaded = true;
                            // addAll appends to whatever the adapter already holds; the
                            // actionsLoaded guard is what keeps a second attach from adding the
                            // list again.
                            adapter.addAll(actions);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            statusLayout.showError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies the three string fields of each element in array order. optString yields an empty
     * string for a missing key, while getJSONObject throws if an element is not an object, which
     * fails the whole list.
     */
    private List<HeatAction> parseActions(JSONArray actionsJson) throws JSONException {
        List<HeatAction> actions = new ArrayList<>();
        for (int i = 0; i < actionsJson.length(); i++){
            JSONObject object = actionsJson.getJSONObject(i);
            HeatAction action = new HeatAction();
            action.data = object.optString("data");
            action.type = object.optString("type");
            action.timestamp = object.optString("timestamp");
            actions.add(action);
        }
        return actions;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The header is measured with an unspecified height (spec 0), so it takes its own natural
        // height.
        headerView.measure(widthMeasureSpec, 0);
        // The list area gets exactly what is left after the header and a 1dp gap. For example,
        // with 1920px available, a 150px header and 3px per dp, it is measured at 1767px.
        statusLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - headerView.getMeasuredHeight() - LayoutUtil.dp(1), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(headerView, 0, 0);
        // The 1dp gap between header and list lets this view's background colour show through as a
        // thin strip.
        LayoutUtil.layout(statusLayout, 0, headerView.getBottom() + LayoutUtil.dp(1));
    }

    /**
     * A horizontal row (LinearLayout's default orientation) of a fixed icon and a number, both
     * wrap-content and centred vertically.
     */
    class HeatCountView extends LinearLayout{

        private ImageView icon;
        private TextView countText;


        public HeatCountView(@NonNull Context context) {
            super(context);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(R.drawable.ic_zan);
            LayoutParams params = new LayoutParams(-2, -2);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(icon, params);

            countText = new TextView(context);
            countText.setTextSize(16);
            countText.setTextColor(0xff424242);
            countText.setText("0");
            params = new LayoutParams(-2, -2);
            params.leftMargin = LayoutUtil.dp(8);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(countText, params);
        }

        /**
         * Replaces the text with the decimal form of count; the text reads 0 until this runs.
         */
        public void setCount(long count){
            countText.setText(String.valueOf(count));
        }
    }

    static class ActionItemView extends WaBaseRecycleItem<HeatAction>{

        public static final int ACTION_TYPE_SHARE = 0;
        public static final int ACTION_TYPE_LIKE = 1;
        public static final int ACTION_TYPE_COMMENT = 2;
        public static final int ACTION_TYPE_REPLY = 3;
        public static final int ACTION_TYPE_DANMU = 4;

        /**
         * Fixed pixel sizes converted from dp: a 36dp avatar, an 18dp type badge, 11dp vertical
         * padding and 16dp horizontal padding.
         */
        private final int mAvatarSize = LayoutUtil.dp(36);
        private final int mTypeIconSize = LayoutUtil.dp(18);
        private final int mPaddingVertical = LayoutUtil.dp(11);
        private final int mPaddingHorizonal = LayoutUtil.dp(16);

        private ImageView mAvatar;
        private ImageView mTypeIcon;

        private ActionContent content;

        public ActionItemView(@NonNull Context context) {
            super(context);

            mAvatar = new ImageView(getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);

            mTypeIcon = new ImageView(getContext());
            mTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mTypeIcon);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            LayoutUtil.setSize(mAvatar, mAvatarSize);
            LayoutUtil.setSize(mTypeIcon, mTypeIconSize);

            int height = 0;
            if (content != null){
                ((View)content).measure(MeasureSpec.makeMeasureSpec(width - mPaddingHorizonal * 2 - mAvatarSize - LayoutUtil.dp(10), MeasureSpec.EXACTLY), 0);
                // Lays the row out with zero height so that onLayout positions the children now,
                // which makes the content's bottom edge readable for the height below.
                layout(0, 0, width, 0);
                // Height is whichever ends lower, the content or the avatar, plus the bottom
                // padding. The content starts 7dp below the avatar top, so a tall text makes the
                // row taller.
                height = Math.max(((View)content).getBottom(), mAvatar.getBottom()) + mPaddingVertical;
            }else {
                // With no content (an unrecognised type), the row is just the avatar plus top and
                // bottom padding.
                height = mAvatar.getMeasuredHeight() + mPaddingVertical * 2;
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(mAvatar, mPaddingHorizonal, mPaddingVertical);
            // The type badge is aligned to the avatar's bottom-right corner and overlaps it.
            LayoutUtil.layout(mTypeIcon, mAvatar.getRight() - mTypeIcon.getMeasuredWidth(), mAvatar.getBottom() - mTypeIcon.getMeasuredHeight());
            if (content != null){
                // Content starts 10dp right of the avatar and 7dp below its top.
                LayoutUtil.layout((View)content, mAvatar.getRight() + LayoutUtil.dp(10), mAvatar.getTop() + LayoutUtil.dp(7));
            }
        }

        @Override
        protected void onModelChanged(HeatAction model) {
            // Rows are recycled, so the previous model's content view is removed before a new one
            // is chosen.
            if (content != null){
                removeView((View)content);
                content = null;
            }

            // Only these four type strings produce content; any other type leaves the row with
            // just the avatar and badge.
            if ("user_session_like".equals(model.type) || "user_session_danmu".equals(model.type) || "user_session_comment".equals(model.type)){
                content = new ActionTextView(getContext());
            }else if ("user_session_forward".equals(model.type)){
                content = new ActionGroupView(getContext());
            }

            if (content != null){
                content.bind(model);
                addView((View)content);
            }

            // There is no default branch, so for another type the badge keeps whatever image the
            // recycled row showed last.
            switch (model.type){
                case "user_session_like":
                    mTypeIcon.setImageResource(R.drawable.ic_zanxin_1);
                    break;
                case "user_session_forward":
                    mTypeIcon.setImageResource(R.drawable.ic_fenxiang_1);
                    break;
                case "user_session_comment":
                    mTypeIcon.setImageResource(R.drawable.ic_pinglun_1);
                    break;
                case "user_session_danmu":
                    mTypeIcon.setImageResource(R.drawable.ic_danmu_1);
                    break;
            }

            try {
                // getUser may parse data here. A JSONException skips the avatar update entirely,
                // leaving the previous avatar and click listener in place.
                final WaUserInfoModel user = model.getUser();
                if (user != null){
                    String url = user.getAvatar();
                    // The circle transform uses the same 36dp size as the avatar view.
                    CircleTransform transform = new CircleTransform(WaApplication.appContext, mAvatarSize);
                    RequestOptions options = new RequestOptions()
                            .transform(transform)
                            .options(ImageOptions.CENTER_CROP)
                            .placeholder(R.drawable.ic_wode_morentouxiang);
                    ImageLoader.with(getContext()).load(url).apply(options).into(mAvatar);
                    mAvatar.setOnClickListener(new OnSafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            // The fast-click check runs inside OnSafeClickListener before the
                            // profile card opens.
                            if (StringUtils.isFastClick()){
                                return;
                            }
                            FriendApi.showProfileCard(getContext(), user.getUserId());
                        }
                    });
                }else {
                    mAvatar.setImageResource(R.drawable.ic_wode_morentouxiang);
                    // Clearing the listener stops a recycled row from opening a previous user's
                    // profile.
                    mAvatar.setOnClickListener(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        interface ActionContent{
            void bind(HeatAction action);
        }
    }

    /**
     * Builds one styled line of text for a like, danmu or comment action. A new instance is
     * created for each bind, so its text starts empty.
     */
    static class ActionTextView extends FrameLayout implements ActionItemView.ActionContent{
        private TextView textView;

        public ActionTextView(@NonNull Context context) {
            super(context);
            textView = new TextView(getContext());
            addView(textView);
        }

        @Override
        public void bind(HeatAction action) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            try {
                final WaUserInfoModel user = action.getUser();
                // Every type except danmu needs a user; without one the method returns and the
                // text stays blank.
                if (user == null && !"user_session_danmu".equals(action.type)){
                    return;
                }
                switch (action.type){
                    case "user_session_like":{
                        text.append(user.getNickName()).append("点了赞");
                        // Spans index into the builder by accumulated lengths. For example, a
                        // 3-character nickname gets its colour on 0–3, the suffix colour on 3–6
                        // and the size span on 0–6.
                        text.setSpan(new ForegroundColorSpan(0xff424242), 0, user.getNickName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        text.setSpan(new ForegroundColorSpan(0xff808080), user.getNickName().length(), user.getNickName().length() + "点了赞".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        text.setSpan(new AbsoluteSizeSpan(LayoutUtil.dp(16)), 0, user.getNickName().length() + "点了赞".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        textView.setText(text);
                    }
                    break;

                    case "user_session_danmu":{
                        // The danmu text comes from the text key of data; no user name is shown
                        // for this type.
                        String content = new JSONObject(action.data).optString("text");
                        text.append("一条弹幕").append("诞生了：").append(content);
                        text.setSpan(new ForegroundColorSpan(0xff424242), 0, "一条弹幕".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        text.setSpan(new ForegroundColorSpan(0xff808080), "一条弹幕".length(), "一条弹幕".length() + "诞生了：".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        text.setSpan(new ForegroundColorSpan(0xff424242), "一条弹幕".length() + "诞生了：".length(), "一条弹幕".length() + "诞生了：".length() + content.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        text.setSpan(new AbsoluteSizeSpan(LayoutUtil.dp(16)), 0, "一条弹幕".length() + "诞生了：".length() + content.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        textView.setText(text);
                    }
                    break;

                    case "user_session_comment":{
                        JSONObject object = new JSONObject(action.data);
                        WaUserInfoModel replyUser = JsonMapper.parse(WaUserInfoModel.class, object.optString("referer"));
                        // With a referer user, the verb is the 3-character form, followed by that
                        // user's nickname and a colon. Without one, it is the 4-character form,
                        // which already ends with a colon.
                        String verb = replyUser == null ? "评论了：" : "回复了";
                        String content = object.optString("answer");
                        text.append(user.getNickName()).append(verb);
                        if (replyUser != null){
                            text.append(replyUser.getNickName() + "：");
                        }
                        text.append(content);
                        text.setSpan(new ForegroundColorSpan(0xff424242), 0, user.getNickName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        text.setSpan(new ForegroundColorSpan(0xff808080), user.getNickName().length(), user.getNickName().length() + verb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        int userSpanEnd = user.getNickName().length() + verb.length();
                        if (replyUser != null){
                            // The +1 covers the colon appended after the replied-to nickname. For
                            // example, a 2-character nickname and a 3-character verb give
                            // userSpanEnd 5, a 3-character reply name spans 5–9, and the content
                            // starts at 9.
                            text.setSpan(new ForegroundColorSpan(0xff424242), userSpanEnd, userSpanEnd + replyUser.getNickName().length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            userSpanEnd += replyUser.getNickName().length() + 1;
                        }
                        text.setSpan(new ForegroundColorSpan(0xff424242), userSpanEnd, userSpanEnd + content.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        text.setSpan(new AbsoluteSizeSpan(LayoutUtil.dp(16)), 0, userSpanEnd + content.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        textView.setText(text);
                    }
                    break;

                }
                // Danmu skips the listener because its user may be null; the other types open the
                // actor's profile card.
                if (!"user_session_danmu".equals(action.type)) {
                    textView.setOnClickListener(new OnSafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (StringUtils.isFastClick()) {
                                return;
                            }
                            FriendApi.showProfileCard(getContext(), user.getUserId());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Lays out a forward action in one row: the actor's nickname, a forward icon, the group avatar
     * and the group name.
     */
    static class ActionGroupView extends FrameLayout implements ActionItemView.ActionContent{
        private ImageView typeIcon;
        private TextView nickText;
        private BorderImageView groupAvatar;
        private TextView groupNameText;
        /**
         * Caps either text's width at 120dp; longer text is ellipsized at its end.
         */
        private int maxTextWidth = LayoutUtil.dp(120);

        public ActionGroupView(@NonNull Context context) {
            super(context);
            nickText = new TextView(getContext());
            nickText.setTextSize(16);
            nickText.setTextColor(0xff424242);
            nickText.setEllipsize(TextUtils.TruncateAt.END);
            nickText.setSingleLine();
            addView(nickText);

            groupNameText = new TextView(getContext());
            groupNameText.setTextSize(16);
            groupNameText.setTextColor(0xff003569);
            groupNameText.setEllipsize(TextUtils.TruncateAt.END);
            groupNameText.setSingleLine();
            addView(groupNameText);

            groupAvatar = new BorderImageView(getContext());
            groupAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(groupAvatar);

            typeIcon = new ImageView(getContext());
            typeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            typeIcon.setImageResource(R.drawable.ic_circlebq_zhuanfa);
            addView(typeIcon);
        }

        @Override
        public void bind(HeatAction action) {
            try {
                final WaUserInfoModel user = action.getUser();
                // Without a user or a group object the row stays empty, and the texts and images
                // keep their initial values.
                if (user == null){
                    return;
                }
                JSONObject groupJson = new JSONObject(action.data).optJSONObject("group");
                if (groupJson == null){
                    return;
                }
                final FansGroupModel group = FansGroupManager.parseGroup(groupJson);
                nickText.setText(user.getNickName());
                nickText.setOnClickListener(new OnSafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (StringUtils.isFastClick()){
                            return;
                        }
                        FriendApi.showProfileCard(getContext(), user.getUserId());
                    }
                });

                groupNameText.setText(group.name);
                CircleTransform transform = new CircleTransform(WaApplication.appContext, LayoutUtil.dp(24));
                RequestOptions options = new RequestOptions()
                        .transform(transform)
                        .options(ImageOptions.CENTER_CROP)
                        .placeholder(R.drawable.admin_group_avatar_default);
                ImageLoader.with(getContext()).load(group.avatarUrl).apply(options).into(groupAvatar);
                // Both the group avatar and the group name enter the group by id, without the
                // fast-click check used on the nickname.
                groupAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FansGroupManager.getInstance().enterGroupById(getContext(), group.groupId);
                    }
                });

                groupNameText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FansGroupManager.getInstance().enterGroupById(getContext(), group.groupId);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Each text is first measured unconstrained and is remeasured at exactly 120dp only if
            // wider, so short names keep their natural width.
            nickText.measure(0, 0);
            if (nickText.getMeasuredWidth() > maxTextWidth){
                nickText.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), 0);
            }
            int height = nickText.getMeasuredHeight();
            groupNameText.measure(0, 0);
            if (groupNameText.getMeasuredWidth() > maxTextWidth){
                groupNameText.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), 0);
            }
            height = Math.max(groupNameText.getMeasuredHeight(), height);

            // Height is the tallest of the two texts, the 12dp icon and the 24dp avatar; width is
            // the full width offered.
            LayoutUtil.setSize(typeIcon, LayoutUtil.dp(12));
            height = Math.max(typeIcon.getMeasuredHeight(), height);

            LayoutUtil.setSize(groupAvatar, LayoutUtil.dp(24));
            height = Math.max(groupAvatar.getMeasuredHeight(), height);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children run left to right with a 4dp gap and then 8dp gaps, each centred vertically
            // in the measured height.
            LayoutUtil.layout(nickText, 0, (getMeasuredHeight() - nickText.getMeasuredHeight())/2);
            LayoutUtil.layout(typeIcon, nickText.getRight() + LayoutUtil.dp(4), (getMeasuredHeight() - typeIcon.getMeasuredHeight())/2);
            LayoutUtil.layout(groupAvatar, typeIcon.getRight() + LayoutUtil.dp(8), (getMeasuredHeight() - groupAvatar.getMeasuredHeight())/2);
            LayoutUtil.layout(groupNameText, groupAvatar.getRight() + LayoutUtil.dp(8), (getMeasuredHeight() - groupNameText.getMeasuredHeight())/2);
        }
    }

    /**
     * One entry of the actions list; data stays a raw JSON string that is parsed on demand each
     * time it is used.
     */
    static class HeatAction{
        String data;
        String type;
        String timestamp;
        WaUserInfoModel user;

        /**
         * The key that names the user depends on type: liker, author, commenter or sharer; other
         * types return null. A parsed user is cached, but a null result is not, so the next call
         * parses data again. A malformed data string throws JSONException to the caller.
         */
        public WaUserInfoModel getUser() throws JSONException {
            if (user == null){
                if ("user_session_like".equals(type)){
                    JSONObject json = new JSONObject(data);
                    user = JsonMapper.parse(WaUserInfoModel.class, json.optString("liker"));
                }else if ("user_session_forward".equals(type)){
                    JSONObject json = new JSONObject(data);
                    user = JsonMapper.parse(WaUserInfoModel.class, json.optString("author"));
                }else if ("user_session_comment".equals(type)){
                    JSONObject json = new JSONObject(data);
                    user = JsonMapper.parse(WaUserInfoModel.class, json.optString("commenter"));
                }else if ("user_session_danmu".equals(type)){
                    JSONObject json = new JSONObject(data);
                    user = JsonMapper.parse(WaUserInfoModel.class, json.optString("sharer"));
                }
            }
            return user;
        }
    }

}
