/*
 * Renders the header row of one group post card in a feed: group or author avatar, name, time, a
 * "more" button, an optional forward line and an optional creator row. bind() reads a CardData and
 * a GroupListBridge, picks one of three layouts from the bridge's isFolded and isHidden flags, and
 * records its choices as child visibilities plus the noGroupInfo, liked and creatorHidden fields,
 * which onMeasure and onLayout then read. Click handlers use the bound cardState and
 * actionListener, so bind() must run before the view is clicked. The view is passed to the
 * more-menu as its listener, and onClick() turns menu titles into numeric dispatchAction codes.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.framework.share.ShareMenuItem;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupStatus;
import cn.fenbedex.talkmoment.home.user.fansgroup.forward.WaForwardGroupListLayout;
import cn.fenbedex.talkmoment.home.user.fansgroup.forward.WaForwardGroupModel;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.home.user.profile.UserProfileCardView;
import cn.fenbedex.talkmoment.widget.ActionSheet2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DialogBuilder;
import unnamed.CircleTransform;
import unnamed.HttpClient;
import unnamed.IconButton;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.ImageRequestOptions;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.PrefBoolean;
import unnamed.StringUtils;
import unnamed.TimeFormatter;
import unnamed.UrlUtils;
import unnamed.UserInfo;
import unnamed.UserManager;

public class GroupPostCardView extends ViewGroup implements  View.OnClickListener{



    /**
     * The bound card; updateHeader reads its groupUser to decide whether the host label spacer
     * shows.
     */
    public CardData model;

    /**
     * Holds the mode flags (isFolded, isHidden, isLocked, isSelected, isReadOnly, isMuted) that
     * bind, updateHeader and the click handlers branch on, and receives the numeric actions. It
     * stays null until bind runs.
     */
    public GroupListBridge actionListener;
    private RecommendCard feedItem;
    private WaBasicCardStateModel cardState;
    /**
     * Group named on the forward line: the second entry of mSources when there is more than one,
     * otherwise the card's origin group.
     */
    private FansGroupModel sourceGroup;
    private BorderImageView groupAvatarView;

    private ImageView statusIcon ;
    private TextView  forwardText;
    private ImageView forwardIcon;
    /**
     * Set by bind when the forward row is hidden; onLayout then centres the name in a single line
     * instead of stacking name over forward line.
     */
    private boolean creatorHidden = false;
    /**
     * When true, onMeasure collapses the view to 32dp or 0 height depending on liked.
     */
    private boolean noGroupInfo = false;
    /**
     * Favourited or liked; with noGroupInfo it keeps a compact 32dp row holding only the time and
     * the more button.
     */
    private boolean liked = false;

    private ImageView selectIcon ;
    private ImageView topIcon ;
    private TextView timeText;
    private ImageView creatorAvatar;
    private TextView creatorName;
    private View creatorClickArea;
    public TextView joinButton;
    private TextView spaceText;
    private IconButton moreButton;
    private TextView nameText;
    private TextView titleText;
    private ImageView levelIcon;
    private TextView auditorText;
    private View clickMask;
    private View divider;

    /**
     * Header row height in px; onMeasure adds 28dp below it when the creator row is visible.
     */
    private int rowHeight;
    private int avatarSize;
    private int iconSize;
    private int paddingStart;
    private int gapSmall;
    private int gapMedium;
    private int moreSize;
    /**
     * Preference flag read on every bind; when true the auditor's name is shown under the name
     * line.
     */
    private PrefBoolean auditorSwitch = new PrefBoolean(WaApplication.appContext, "debug_auditor_show_switch",
            3, false);
    public GroupPostCardView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        rowHeight = LayoutUtil.dp(52);

        avatarSize = LayoutUtil.dp(35);
        iconSize = LayoutUtil.dp(18);
        paddingStart = LayoutUtil.dp(16);
        gapSmall = LayoutUtil.dp(9);
        gapMedium = LayoutUtil.dp(6);
        moreSize = LayoutUtil.dp(48);

        // Full-row tap target. Added first, so it sits beneath every later child, and taps that no
        // other child handles reach it.
        clickMask = new View(getContext());
        clickMask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastClick())
                    return;
                if(StringUtils.shouldBlockClick(getContext()))
                    return;
                // A tap on empty row space opens the forward list when a forward line is shown,
                // otherwise it acts like a tap on the avatar.
                if (forwardIcon.getVisibility() == VISIBLE) {
                    forwardText.performClick();
                } else {
                    groupAvatarView.performClick();
                }
            }
        });
        addView(clickMask);

        groupAvatarView = new BorderImageView(context);
        groupAvatarView.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Folded or hidden lists open the origin group; locked or selected lists open the
                // author's profile card; any other state sends action 25 with the card state.
                if (actionListener.isFolded || actionListener.isHidden) {
                    FansGroupManager.getInstance().enterGroupById(getContext(),cardState.mFromGroup.groupId);
                    return;
                }
                if(actionListener.isLocked || actionListener.isSelected){
                    FriendApi.showProfileCard(context, cardState.getAuthor());
                    return;
                }
                actionListener.dispatchAction(25, cardState);
            }
        });
        addView(groupAvatarView);

        nameText = new TextView(context);
        nameText.setTextSize(14);
        nameText.setTextColor(0xff424242);
        nameText.setSingleLine();
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Same routing as the avatar, so the name and the avatar behave as one target.
                if (actionListener.isFolded || actionListener.isHidden) {
                    FansGroupManager.getInstance().enterGroupById(getContext(),cardState.mFromGroup.groupId);
                    return;
                }
                if(actionListener.isLocked || actionListener.isSelected){
                    FriendApi.showProfileCard(context, cardState.getAuthor());
                    return;
                }
                actionListener.dispatchAction(25, cardState);
            }
        });
        addView(nameText);

        // Shown only when auditorSwitch is on; laid out under the name or under the forward line.
        auditorText = new TextView(context);
        auditorText.setTextSize(10);
        auditorText.setTextColor(0xffcc5500);
        auditorText.setSingleLine();
        auditorText.setEllipsize(TextUtils.TruncateAt.END);
        addView(auditorText);

        levelIcon = new ImageView(context);
        levelIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(levelIcon);

        timeText = new TextView(context);
        timeText.setTextSize(12);
        timeText.setTextColor(0xffa6a6a6);
        timeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(timeText);

        joinButton = new TextView(getContext());
        joinButton.setTextSize(14);
        joinButton.setTextColor(getResources().getColor(R.color.accent_text));
        joinButton.setText("加入");
        joinButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Requires login, then opens the join dialog for the card's origin group.
        joinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastClick())
                    return;
                if(!UserManager.getInstance().isLogined()){
                    UserManager.getInstance().showLogin();
                    return;
                }
                AppController.getInstance().showToast("click");
                FansGroupManager.getInstance().showJoinDialog(getContext(), cardState.mFromGroup, new ResultCallback2<String>() {
                    @Override
                    public void onResult(String value) {
                        // A non-null result is an error message to show; null means the join
                        // succeeded.
                        if(value!=null){
                            AppController.getInstance().showToast(value);
                            return;
                        }
                        AppController.getInstance().showToast("加入成功");
                        //本地增加一个qz到自己的列表里面去
                        cardState.mFromGroup.joined = true;
                        ArrayList<FansGroupModel> avaliableGroups = FansGroupManager.getInstance().getGroups();
                        if(avaliableGroups!= null) {
                            avaliableGroups.add(cardState.mFromGroup);
                        }
                        joinButton.setVisibility(GONE);
                    }
                });

            }
        });
        addView(joinButton);

        // A one-space label placed right of the name; updateHeader sets its visibility, and
        // onMeasure subtracts its width from the forward line when it shows.
        spaceText = new TextView(getContext());
        spaceText.setText(" ");
        spaceText.setTextSize(14);
        spaceText.setTextColor(0xffa6a6a6);
        addView(spaceText);

        // Member title badge; stays hidden until bind finds a non-blank title for the sender.
        titleText = new TextView(getContext());
        titleText.setTextSize(10);
        titleText.setTextColor(0xffffffff);
        titleText.setVisibility(GONE);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(LayoutUtil.dpRounded(4),0,LayoutUtil.dpRounded(4),0);
        addView(titleText);

        moreButton = new IconButton(context);
        moreButton.setIconSize(16);
        moreButton.setImageResource(R.drawable.ic_post_more);
        // Requires login; passes this view as the menu listener, so the chosen item comes back
        // through onClick below.
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastClick())
                    return;
                if(!UserManager.getInstance().isLogined()){
                    UserManager.getInstance().showLogin();
                    return;
                }
                FansGroupManager.getInstance().showMoreMenu(GroupPostCardView.this.getContext(), feedItem, actionListener, GroupPostCardView.this);
            }
        });
        moreButton.setTag(R.id.key_tag, "card_more");
        addView(moreButton);

        forwardIcon = new ImageView(context);
        forwardIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        forwardIcon.setImageResource(R.drawable.ic_post_forward);
        forwardIcon.setTag(R.id.key_tag, "forward_icon");
        addView(forwardIcon);

        forwardText = new TextView(context);
        forwardText.setTextSize(12);
        forwardText.setText("");
        forwardText.setSingleLine();
        forwardText.setEllipsize(TextUtils.TruncateAt.END);
        forwardText.setTextColor(getResources().getColor(R.color.accent_text));
        forwardText.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Reads the forward groups as a JSON array; entries that fail to parse are
                // skipped, and nothing opens if none parse.
                if (cardState == null) return;
                JSONArray array = cardState.getForwardGroupModels();
                if (array == null || array.length() == 0) { return; }

                ArrayList<WaForwardGroupModel> models = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        WaForwardGroupModel model = JsonMapper.fromJson(WaForwardGroupModel.class, array.getJSONObject(i));
                        models.add(model);
                    } catch (JSONException e) {
                    }
                }
                if (models.isEmpty()) return;

                WaForwardGroupListLayout layout = new WaForwardGroupListLayout(context, models, feedItem.source);
                AppController.getInstance().showOverlay(layout, null);

            }
        });
        addView(forwardText);

        topIcon = new ImageView(getContext());
        topIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        topIcon.setImageResource(R.drawable.ic_post_top);
        topIcon.setTag(R.id.key_tag, "tiezi_top");
        addView(topIcon);

        statusIcon = new ImageView(getContext());
        statusIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        statusIcon.setVisibility(GONE);
        addView(statusIcon);

        selectIcon = new ImageView(getContext());
        selectIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectIcon.setImageResource(R.drawable.ic_post_selected);
        selectIcon.setTag(R.id.key_tag, "tiezi_select");
        addView(selectIcon);



        divider = new View(getContext());
        divider.setBackgroundColor(Color.LTGRAY);
        addView(divider);

        // Covers the creator row; onMeasure sizes it to the creator name width plus 48dp, and taps
        // open the creator's profile.
        creatorClickArea = new View(getContext());
        creatorClickArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastClick())
                    return;
                if(StringUtils.shouldBlockClick(getContext()))
                    return;
                UserProfileCardView card = new UserProfileCardView(getContext(), cardState.mCreator.mUid);
                AppController.getInstance().pushView(card);
            }
        });
        addView(creatorClickArea);

        creatorAvatar = new ImageView(context);
        creatorAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutUtil.setRoundPlaceholder(creatorAvatar, 0xfff1f3f5, LayoutUtil.dp(10));
        addView(creatorAvatar);

        creatorName = new TextView(getContext());
        creatorName.setTextSize(12);
        creatorName.setTextColor(0xff808080);
        addView(creatorName);



    }


    /**
     * Needs model.recommendData and its cardState to be non-null. Every branch resets the
     * visibilities it owns, because a view can be rebound to another card and would otherwise keep
     * the last card's state.
     */
    public void bind(CardData model, GroupListBridge actionListener) {
        this.model = model;

        this.actionListener = actionListener;

        this.feedItem = model.recommendData ;
        this.cardState = feedItem.cardState;

        if (auditorSwitch.get())  {
            auditorText.setVisibility(View.VISIBLE);
            // Assumes mAuditor is present whenever the switch is on.
            auditorText.setText("审核人： " + cardState.mAuditor.mName);
        } else {
            auditorText.setVisibility(View.GONE);
        }


        // Consumed by onMeasure and onLayout together with noGroupInfo.
        liked = cardState.isFavorite() || cardState.isLiked();

        // noGroupInfo is recomputed here on every bind. The last branch below also clears it when
        // the author id is nonzero.
        noGroupInfo = false;
        // Set only when both the origin group name and the creator name are missing; one present
        // name is enough to keep the header.
        if (cardState.mFromGroup == null || cardState.mFromGroup.name == null) {
           if (cardState.mCreator == null || cardState.mCreator.mName == null) {
               noGroupInfo = true;
           }
        }

        if (noGroupInfo) {
            groupAvatarView.setVisibility(GONE);
            nameText.setVisibility(GONE);
            // A liked card keeps its time, shown on the left in the compact row.
            if (liked) {
                timeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                timeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        } else {
            groupAvatarView.setVisibility(VISIBLE);
            nameText.setVisibility(VISIBLE);

        }


        //time
        long timeInMills = Long.parseLong(feedItem.title);
        String time =  TimeFormatter.format(timeInMills);
        timeText.setText(time);
        timeText.requestLayout();

        FansGroupModel group = model.groupUser;

        // An author who owns or administers the list's group gets an orange name. Both colours are
        // set explicitly so a recycled view does not keep the orange.
        if(group!=null && (group.isOwner( cardState.getAuthor()) || group.isAdmin(cardState.getAuthor()))  ){
            nameText.setTextColor(0xffff7a00);
        }else{
            nameText.setTextColor(0xff424242);
        }

        String name = "";


        // Folded mode: the header shows the origin group, with a border and no level badge; the
        // creator and forward rows are hidden first and re-shown below if the data supports them.
        if (actionListener.isFolded) {
            groupAvatarView.setDrawBorder(true);
            if (cardState.mFromGroup != null && cardState.mFromGroup.groupId != null) {
                name = cardState.mFromGroup.name;
                // Passing uid -1 and a null level makes updateHeader hide the level icon and the
                // spacer.
                updateHeader(-1, cardState.mFromGroup.avatarUrl, name, null, null);
            }
            creatorClickArea.setVisibility(GONE);
            creatorAvatar.setVisibility(GONE);
            creatorName.setVisibility(GONE);
            forwardText.setVisibility(GONE);
            forwardIcon.setVisibility(GONE);
            statusIcon.setVisibility(GONE);


            // Offers joining only for a group with an id that the user has not joined.
            if (cardState.mFromGroup != null && cardState.mFromGroup.groupId != null && !cardState.mFromGroup.joined) {
                joinButton.setVisibility(VISIBLE);
            } else {
                joinButton.setVisibility(GONE);
            }

            // Each source whose name differs from the header group's name overwrites the forward
            // text, so the last differing one wins. With sources [A, B] and header A, the line
            // reads B. Each source name must be non-null.
            for (int idx = 0; cardState.mSources != null && idx < cardState.mSources.size(); idx++) {
                FansGroupModel g = cardState.mSources.get(idx);
                if (!g.name.equals(name)) {
                    forwardText.setVisibility(VISIBLE);
                    forwardIcon.setVisibility(VISIBLE);
                    forwardText.setText(g.name);
                }
            }

            // The creator row needs a non-blank creator name; the normalized avatar URL is also
            // stored as the view's tag.
            if (cardState.mCreator != null && !StringUtils.isBlank(cardState.mCreator.mName)) {
                String url = UrlUtils.normalize(cardState.mCreator.mAvatar);
                LayoutUtil.loadRoundImage(creatorAvatar, url, LayoutUtil.dp(20), LayoutUtil.dp(20), LayoutUtil.dp(10));
                creatorAvatar.setTag(R.id.key_tag, url);
                creatorName.setText(cardState.mCreator.mName);
                creatorClickArea.setVisibility(VISIBLE);
                creatorAvatar.setVisibility(VISIBLE);
                creatorName.setVisibility(VISIBLE);
            }
            selectIcon.setVisibility(GONE);
            topIcon.setVisibility(GONE);
            titleText.setVisibility(GONE);

        } else if (actionListener.isHidden) {

            // Hidden mode: the header shows the origin group, or its creator for the one named
            // group handled below, and audit status icons replace the join button.
            int currentUid = cardState.getAuthor();
            //如果来自对话，不显示群组名，头像，而是显示用户的名称和头像
            if(cardState.mFromGroup != null &&  cardState.mFromGroup.groupId!=null && !StringUtils.isEmpty(cardState.mFromGroup.name)){
                // Posts from this one named group that have a creator show the creator's avatar
                // and name with no border instead of the group's.
                if("聊点动态中心".equals(cardState.mFromGroup.name) && cardState.mCreator != null){
                    //开启聊动态的群组
                    WaUserModel creator = cardState.mCreator;
                    updateHeader(creator.mUid, creator.mAvatar, creator.mName,
                            null, null);
                    groupAvatarView.setDrawBorder(false);
                }else{
                    //普通群组
                    String name2 = cardState.mFromGroup.name;
                    updateHeader(-1, cardState.mFromGroup.avatarUrl, name2, null, null);

                    groupAvatarView.setDrawBorder(true);
                }
            }



            creatorHidden = false;
            forwardIcon.setVisibility(VISIBLE);
            forwardText.setVisibility(VISIBLE);
            joinButton.setVisibility(GONE);
            titleText.setVisibility(GONE);

            // Statuses 0 to 3 each pick an icon; any other value leaves the previous image in
            // place but the icon is still shown.
            if(cardState.getmFansGroupStatus().getAuditStatus()==0){
                statusIcon.setImageResource(R.drawable.ic_audit_status_0);
            }else if(cardState.getmFansGroupStatus().getAuditStatus()==1){
                statusIcon.setImageResource(R.drawable.ic_audit_status_1);
            }else if(cardState.getmFansGroupStatus().getAuditStatus()==2){
                statusIcon.setImageResource(R.drawable.ic_audit_status_2);
            }else if(cardState.getmFansGroupStatus().getAuditStatus()==3){
                statusIcon.setImageResource(R.drawable.ic_audit_status_3);
            }
            statusIcon.setVisibility(VISIBLE);



            // When the author is the creator, the forward and creator rows carry nothing new, so
            // both are dropped.
            if (cardState.mCreator != null && currentUid == cardState.mCreator.mUid) {
                forwardIcon.setVisibility(GONE);
                forwardText.setVisibility(GONE);
                creatorHidden = true;
            }

            // The creator row needs a creator with a nonzero uid that was not just hidden.
            if (cardState.mCreator == null || cardState.mCreator.mUid == 0 || creatorHidden) {
                creatorClickArea.setVisibility(GONE);
                creatorAvatar.setVisibility(GONE);
                creatorName.setVisibility(GONE);
            } else {
                creatorName.setText(cardState.mCreator.mName);
                LayoutUtil.loadRoundImage(creatorAvatar, cardState.mCreator.mAvatar, LayoutUtil.dp(20), LayoutUtil.dp(20), LayoutUtil.dp(10));

                creatorClickArea.setVisibility(VISIBLE);
                creatorAvatar.setVisibility(VISIBLE);
                creatorName.setVisibility(VISIBLE);
             }

             // Sources [X, Y, Z] name Y on the forward line; with one source or none, the origin
             // group is named.
             if (cardState.mSources != null && cardState.mSources.size()> 1) {
                sourceGroup = cardState.mSources.get(1);
             } else {
                 sourceGroup = cardState.getmFromGroup();
              }
              if (sourceGroup != null && sourceGroup.name != null) {
                  // Compared against the name updateHeader just set; a forward line that repeats
                  // the header name is hidden, though its text is still filled in.
                  if (sourceGroup.name.equals(nameText.getText())) {
                     forwardIcon.setVisibility(GONE);
                     forwardText.setVisibility(GONE);
                     creatorHidden = true;
                    }
                forwardText.setText(sourceGroup.name);
              } else {
                forwardText.setText("");
              }

            FansGroupStatus fansGroupStatus = cardState.getmFansGroupStatus();
            // Positive flags show the select and top badges that onLayout packs to the left of the
            // time.
            if (fansGroupStatus.getSelectFlag() > 0) {
                selectIcon.setVisibility(VISIBLE);
            } else {
                selectIcon.setVisibility(GONE);
            }
            if (fansGroupStatus.getTopFlag() > 0) {
                topIcon.setVisibility(VISIBLE);
            } else {
                topIcon.setVisibility(GONE);
            }
        } else {
            // Default mode: the header shows the post's author, and a nonzero author id also
            // undoes the hiding of avatar and name done for noGroupInfo.
            groupAvatarView.setDrawBorder(false);
            if (cardState.getAuthor() != 0) {
                noGroupInfo = false;

                groupAvatarView.setVisibility(VISIBLE);
                nameText.setVisibility(VISIBLE);
            }

            // uid and the bound item are captured for the asynchronous profile callback below.
            final int uid = cardState.getAuthor();
            final RecommendCard boundItem = feedItem;

            //如果没有头像存在, 我们从网络更新头像信息
            if (!StringUtils.isEmpty(cardState.getAuthorAvatar())) {
               // Uses the author data already on the card, including the level for the badge.
               updateHeader(cardState.getAuthor(), cardState.getAuthorAvatar(),
                                cardState.getAuthorName(), "男", "" + cardState.getAuthorLevel());
            } else {
                    // Without an avatar on the card, author info is fetched through the user
                    // manager and applied when it arrives.
                    UserManager.getInstance().subscribeBotMessages(getContext(), uid, feedItem,
                            new UserManager.BotMessageListener() {
                                @Override
                                public void onMessage(final UserInfo userInfo) {
                                    // The header update is posted to the UI thread through
                                    // runOnUi.
                                    AppController.getInstance().runOnUi(
                                           new DelayedTask() {
                                               @Override
                                               public void run() {
                                                   // Drops the result if this view has since been
                                                   // rebound to another item, so a recycled row never
                                                   // shows a stale author.
                                                   if (GroupPostCardView.this.feedItem != boundItem) return;
                                                   String level =  "" + userInfo.getLevel();
                                                   updateHeader(userInfo.getUid(), userInfo.getAvatar(),
                                                           userInfo.getName(),  userInfo.getGender(), level);
                                               }
                                           });
                                }
                            });
            }



            creatorHidden = false;
            forwardIcon.setVisibility(VISIBLE);
            forwardText.setVisibility(VISIBLE);
            joinButton.setVisibility(GONE);
            statusIcon.setVisibility(GONE);

            // Requires feedItem.message.sender to be non-null. A badge appears only for a
            // non-blank title and uses the title's own color.
            WaMemberTitleModel titleModel = feedItem.message.sender.getTitle();
            if (titleModel != null && !StringUtils.isBlank(titleModel.mTitle)) {
                titleText.setVisibility(VISIBLE);
                titleText.setText(titleModel.mTitle);

                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(LayoutUtil.dpRounded(4));
                background.setColor(titleModel.getColor());
                titleText.setBackground(background);
                titleText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (StringUtils.isFastClick())
                            return;
                        if(StringUtils.shouldBlockClick(getContext()))
                            return;
                        // Opens the title page, passing the sender's id, the card's group id and
                        // the current user's uid as query parameters.
                        AppController.getInstance().openUrl("http://www.app.example/page/title.html?uid="
                                + feedItem.message.sender.getUserId() + "&group=" + feedItem.cardState.getGroupId()
                                + "&my_uid=" + AppPrefs.getUid(), null);
                    }
                });
            } else {
                titleText.setVisibility(GONE);
            }

            // A missing group or group name, or author-equals-creator, hides the forward and creator
            // rows.
            if (cardState.mFromGroup == null || cardState.mFromGroup.name == null
                    || (cardState.mCreator != null && uid == cardState.mCreator.mUid)) {
                forwardIcon.setVisibility(GONE);
                forwardText.setVisibility(GONE);
                creatorHidden = true;
            }

            // Same creator-row rule as in hidden mode, applied after the checks just above.
            if (cardState.mCreator == null || cardState.mCreator.mUid == 0 || creatorHidden) {
                creatorClickArea.setVisibility(GONE);
                creatorAvatar.setVisibility(GONE);
                creatorName.setVisibility(GONE);
            } else {
                creatorName.setText(cardState.mCreator.mName);
                LayoutUtil.loadRoundImage(creatorAvatar, cardState.mCreator.mAvatar, LayoutUtil.dp(20), LayoutUtil.dp(20), LayoutUtil.dp(10));

                creatorClickArea.setVisibility(VISIBLE);
                creatorAvatar.setVisibility(VISIBLE);
                creatorName.setVisibility(VISIBLE);
             }

             // Same source selection as in hidden mode: the second source if there is more than
             // one, otherwise the origin group.
             if (cardState.mSources != null && cardState.mSources.size()> 1) {
                sourceGroup = cardState.mSources.get(1);
             } else {
                 sourceGroup = cardState.getmFromGroup();
              }
              if (sourceGroup != null && sourceGroup.name != null) {
                  if (sourceGroup.name.equals(nameText.getText())) {
                     forwardIcon.setVisibility(GONE);
                     forwardText.setVisibility(GONE);
                     creatorHidden = true;
                    }
                forwardText.setText(sourceGroup.name);
              } else {
                forwardText.setText("");
              }

            FansGroupStatus fansGroupStatus = cardState.getmFansGroupStatus();
            if (fansGroupStatus.getSelectFlag() > 0) {
                selectIcon.setVisibility(VISIBLE);
            } else {
                selectIcon.setVisibility(GONE);
            }
            if (fansGroupStatus.getTopFlag() > 0) {
                topIcon.setVisibility(VISIBLE);
            } else {
                topIcon.setVisibility(GONE);
            }
        }

        // Muted lists override the status icon chosen above: it shows only for audit status 0 and
        // is hidden for every other status.
        if (actionListener.isMuted) {
            if(cardState.getmFansGroupStatus().getAuditStatus()==0){
                statusIcon.setImageResource(R.drawable.ic_audit_status_0);
                statusIcon.setVisibility(VISIBLE);
            }else{
                statusIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets the avatar, name, level badge and spacer. Callers showing a group pass uid -1 and a
     * null level, which hides the badge and the spacer.
     */
    private void updateHeader(int uid, String groupAvatar, String name, String gender, String level) {
        loadAvatar(groupAvatar, groupAvatarView);

        nameText.setText(name);

        if (level != null) {
            levelIcon.setVisibility(VISIBLE);
            ApplicationInfo appInfo = getContext().getApplicationInfo();
            // The badge resource is looked up by name, so level "5" resolves the drawable
            // "level5"; the same name is stored as the view's tag.
            int resID = getResources().getIdentifier("level" + level, "drawable", appInfo.packageName);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
            levelIcon.setImageBitmap(bitmap);
            levelIcon.setTag(R.id.key_tag, "level" + level);
        } else {
            levelIcon.setVisibility(GONE);
        }

        // The spacer is hidden in read-only, folded and selected lists, for group headers
        // (negative uid), and when uid hosts the bound card's groupUser; it shows in every other
        // case.
        if (actionListener.isReadOnly) {
            spaceText.setVisibility(GONE);
        } else if (actionListener.isFolded) {
            spaceText.setVisibility(GONE);
        } else if (actionListener.isSelected) {
            spaceText.setVisibility(GONE);
        } else if (uid < 0) {
            spaceText.setVisibility(GONE);
        } else if (FansGroupManager.getInstance().isHostOf(uid, model.groupUser)) {
            spaceText.setVisibility(GONE);
        } else {
            spaceText.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent; height is fixed at rowHeight, not derived from the children.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = rowHeight;

        LayoutUtil.measureExactly(clickMask, width, LayoutUtil.dp(52));
        LayoutUtil.measureExactly(divider, width, 1);

        // Without group info the row is 32dp when liked, measuring only the time and the more
        // button, and zero height otherwise, which removes the header entirely.
        if (noGroupInfo) {
            if (liked) {
                LayoutUtil.measureExactly(timeText, LayoutUtil.dp(72), rowHeight);
                LayoutUtil.measureExactly(moreButton, moreSize, moreSize);

                setMeasuredDimension(width, LayoutUtil.dp(32));
                return;
            } else {
                 setMeasuredDimension(width, LayoutUtil.dp(0));
               return;

            }
        }


        LayoutUtil.measureExactly(groupAvatarView, avatarSize, avatarSize);

        // The name may take at most half the width and ellipsizes past it.
        nameText.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST), 0);

        spaceText.measure(0,0);

        LayoutUtil.measureExactly(forwardIcon, iconSize, iconSize);
        // The forward line gets the width minus 150dp and minus the spacer. At 1080px wide and
        // density 3, that is 1080 − 450 = 630px before the spacer.
        int forwardWidth = width - LayoutUtil.dpRounded(150);
        if (spaceText.getVisibility() == VISIBLE) {
            forwardWidth -= spaceText.getMeasuredWidth();
        }
        forwardText.measure(MeasureSpec.makeMeasureSpec(forwardWidth, MeasureSpec.EXACTLY), 0);

        if (auditorText.getVisibility() == VISIBLE) {
            // A zero spec is MeasureSpec.UNSPECIFIED, so these children take their natural size.
            auditorText.measure(0, 0);
        }

        LayoutUtil.measureExactly(levelIcon, iconSize, iconSize);
        joinButton.measure(0,0);
        timeText.measure(0, 0);
        LayoutUtil.measureExactly(moreButton, moreSize, moreSize);
        LayoutUtil.measureExactly(topIcon, LayoutUtil.dp(26), LayoutUtil.dp(16));
        LayoutUtil.measureSquare(selectIcon, LayoutUtil.dp(16));
        if (statusIcon.getVisibility() == VISIBLE) {
            statusIcon.measure(0, 0);
        }

        if (titleText.getVisibility() == VISIBLE) {
            // The title badge is capped at a quarter of the width and fixed at 16dp high.
            titleText.measure(MeasureSpec.makeMeasureSpec(width / 4, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(LayoutUtil.dpRounded(16), MeasureSpec.EXACTLY));
        }
        LayoutUtil.measureSquare(creatorAvatar, LayoutUtil.dp(20));
        creatorName.measure(0,0);
        LayoutUtil.measureExactly(creatorClickArea,  creatorName.getMeasuredWidth() + LayoutUtil.dp(48), LayoutUtil.dp(28));

       // The creator row adds 28dp below the 52dp header when it is visible.
       setMeasuredDimension(width, creatorAvatar.getVisibility() == VISIBLE ? height + LayoutUtil.dp(28) : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = paddingStart;
        // Layout uses a fixed 52dp, matching the rowHeight field set in the constructor.
        int rowHeight = LayoutUtil.dp(52);

        LayoutUtil.layoutAt(clickMask, 0, 0);
        LayoutUtil.layoutAt(divider, 0, 0);

        // Compact row: the time sits 16dp from the left and the more button at the right edge,
        // both centred in 32dp. The no-group, not-liked case has zero height and falls through to
        // the normal layout.
        if (noGroupInfo && liked) {
            int rowHeight2 = LayoutUtil.dp(32);
            LayoutUtil.layoutAt(timeText, LayoutUtil.dp(16), (rowHeight2 - timeText.getMeasuredHeight()) / 2);
            LayoutUtil.layoutAt(moreButton,getMeasuredWidth() - moreButton.getMeasuredWidth(),  (rowHeight2 - moreButton.getMeasuredHeight()) / 2);
            return;
        }

        // The avatar is centred vertically: at density 1, (52 − 35) / 2 = 8px from the top.
        LayoutUtil.layoutAt(groupAvatarView, left, (rowHeight - groupAvatarView.getMeasuredHeight()) / 2);

        if (levelIcon.getVisibility() == VISIBLE) {
            // The level badge overlaps the avatar's bottom-right corner, extending 3dp past it on
            // each side.
            LayoutUtil.layoutAt(levelIcon,
                    groupAvatarView.getRight() - levelIcon.getMeasuredWidth() + LayoutUtil.dp(3),
                    groupAvatarView.getBottom() - levelIcon.getMeasuredHeight() + LayoutUtil.dp(3));
        }

        // Text starts after the 16dp padding, the 35dp avatar and a 9dp gap, 60dp from the left.
        left += avatarSize + gapSmall;

        if (titleText.getVisibility() == VISIBLE) {
            // Placed against nameText's position from the previous pass, since nameText is laid
            // out only below; it is positioned again after the name.
            LayoutUtil.layoutAt(titleText, left, (nameText.getMeasuredHeight() - titleText.getMeasuredHeight()) / 2 + nameText.getTop());
            left = titleText.getRight() + LayoutUtil.dpRounded(4);
        }

        // Without a forward row the name is centred in the row; otherwise it sits at the avatar's
        // top with the forward line under it.
        if (creatorHidden || forwardIcon.getVisibility() == GONE) {
            LayoutUtil.layoutAt(nameText, left, (rowHeight - nameText.getMeasuredHeight()) / 2);
            if (auditorText.getVisibility() == VISIBLE) {
                LayoutUtil.layoutAt(auditorText, nameText.getLeft(), nameText.getBottom());
            }
        }  else if (auditorText.getVisibility() == VISIBLE) {
            // With the auditor line shown, the name moves 6dp above the avatar top to leave room
            // for three stacked lines.
            LayoutUtil.layoutAt(nameText, left, groupAvatarView.getTop() - LayoutUtil.dp(6));
            if (titleText.getVisibility() == VISIBLE) {
                // The forward icon is pulled 4dp left of the title or name so its glyph lines up
                // with the text edge.
                LayoutUtil.layoutAt(forwardIcon, titleText.getLeft() - LayoutUtil.dp(4), nameText.getBottom());
                LayoutUtil.layoutAt(auditorText, titleText.getLeft(), forwardText.getBottom());
            } else {
                LayoutUtil.layoutAt(forwardIcon, nameText.getLeft() - LayoutUtil.dp(4), nameText.getBottom());
                LayoutUtil.layoutAt(auditorText, nameText.getLeft(), forwardText.getBottom());
            }
            LayoutUtil.layoutAt(forwardText,  forwardIcon.getRight() + LayoutUtil.dp(2), forwardIcon.getTop());
        } else {
            LayoutUtil.layoutAt(nameText, left, groupAvatarView.getTop() - LayoutUtil.dp(1));
            if (titleText.getVisibility() == VISIBLE) {
                LayoutUtil.layoutAt(forwardIcon, titleText.getLeft() - LayoutUtil.dpRounded(4), nameText.getBottom());
            } else {
                LayoutUtil.layoutAt(forwardIcon, nameText.getLeft() - LayoutUtil.dpRounded(4), nameText.getBottom());
            }
            // The forward text is vertically centred on the icon, 2dp to its right.
            LayoutUtil.layoutCenterAligned(forwardText,  forwardIcon, forwardIcon.getRight() + LayoutUtil.dp(2));
        }

        if (titleText.getVisibility() == VISIBLE) {
            // Re-placed now that nameText has its final top, centred on the name and nudged 1dp
            // down.
            LayoutUtil.layoutAt(titleText, titleText.getLeft(), (nameText.getMeasuredHeight() - titleText.getMeasuredHeight()) / 2
                    + nameText.getTop() + LayoutUtil.dpRounded(1));

        }

        // The spacer and the join button share the spot 6dp right of the name; bind never leaves
        // the join button visible outside folded mode.
        left = nameText.getRight() + gapMedium;
        LayoutUtil.layoutAt(spaceText, left, nameText.getTop());
        LayoutUtil.layoutAt(joinButton, left, nameText.getTop());
        
        // The more button hugs the right edge; the time sits against it, or 16dp from the edge
        // when hideMoreButton has hidden it.
        left = getMeasuredWidth() - moreButton.getMeasuredWidth();
        LayoutUtil.layoutAt(moreButton, left, (rowHeight - moreButton.getMeasuredHeight()) / 2);

        if (moreButton.getVisibility() == VISIBLE) {
            LayoutUtil.layoutAt(timeText, moreButton.getLeft() - timeText.getMeasuredWidth(), (rowHeight - timeText.getMeasuredHeight()) / 2);
        } else {
            LayoutUtil.layoutAt(timeText, getMeasuredWidth() - LayoutUtil.dp(16) - timeText.getMeasuredWidth(),
                    (rowHeight - timeText.getMeasuredHeight()) / 2);
        }

        // Badges pack right to left starting 8dp left of the time: top, then status, then select,
        // with 4dp gaps between them.
        left = timeText.getLeft() - LayoutUtil.dp(8);
        if (topIcon.getVisibility() == VISIBLE) {
            left -= topIcon.getMeasuredWidth();
            LayoutUtil.layoutAt(topIcon, left, (rowHeight - topIcon.getMeasuredHeight()) / 2);
            left -= LayoutUtil.dp(4);
        }
        if (statusIcon.getVisibility() == VISIBLE) {
            left -= statusIcon.getMeasuredWidth();
            LayoutUtil.layoutAt(statusIcon, left, (rowHeight - statusIcon.getMeasuredHeight()) / 2);
            left -= LayoutUtil.dp(4);
        }
        if (selectIcon.getVisibility() == VISIBLE) {
            left -= selectIcon.getMeasuredWidth();
            LayoutUtil.layoutAt(selectIcon, left, (rowHeight - selectIcon.getMeasuredHeight()) / 2);
        }

        left = LayoutUtil.dp(16);
        // The creator row starts at rowHeight; its click area starts at x = 0 so the tap target
        // covers the left padding.
        if (creatorAvatar.getVisibility() == VISIBLE) {
            LayoutUtil.layoutAt(creatorAvatar, left, rowHeight);
            LayoutUtil.layoutAt(creatorName, creatorAvatar.getRight() + LayoutUtil.dp(4), creatorAvatar.getTop() + LayoutUtil.dp(2));
            LayoutUtil.layoutAt(creatorClickArea, 0,  rowHeight);
        }
    }

    /**
     * A null URL leaves the current image untouched. Any URL ending in the default avatar file
     * name is swapped for a fixed default image before loading.
     */
    private void loadAvatar(String avatarUrl, ImageView imageView) {
        if (avatarUrl == null) return;

        if (avatarUrl.endsWith("default_avatar.jpeg")) {
            avatarUrl = "http://image.media.example/avatar/avatardefault_avatar.png";
        }

        if(StringUtils.isContextInvalid(getContext()))
            return;
        avatarUrl = UrlUtils.normalize(avatarUrl);
        // Any pending request is cancelled and the image cleared before loading, so a recycled
        // view does not briefly show the previous card's avatar. The result is cropped to a circle
        // of avatarSize.
        imageView.setTag(R.id.key_tag, avatarUrl);
        ImageRequestManager.cancel(groupAvatarView);
        groupAvatarView.setImageDrawable(null);
        ImageLoader.from(getContext()).load(avatarUrl).apply(new ImageRequestOptions()
                .cache(ImageOptions.DEFAULT_CACHE)
                .transform(new CircleTransform(WaApplication.appContext, avatarSize))).into(imageView);
    }

    /**
     * Cancels any pending image request on the group avatar view.
     */
    public void cancelAvatarLoad() {
        ImageRequestManager.cancel(groupAvatarView);
    }

    /**
     * Once hidden, onLayout moves the time to 16dp from the right edge.
     */
    public void hideMoreButton() {
        moreButton.setVisibility(GONE);
    }

    /**
     * Receives the more-menu items; every view routed here must be a ShareMenuItem, or the cast
     * throws ClassCastException.
     */
    @Override
    public void onClick(View v) {
        // Matched by displayed title: "分享", "修改" and "删除" by equality, and the top, featured and
        // favourite entries by substring, so titles that toggle wording still match.
        ShareMenuItem item = (ShareMenuItem)v;
        String text = item.getTitle();
        if (text.equals("分享")) {
            // Share dispatches action 1 and then posts a share statistic.
            actionListener.dispatchAction(1, feedItem);
            postShareStats(feedItem);
        } else if (text.contains("置顶")) {
            actionListener.dispatchAction(22, feedItem);
        } else if (text.contains("精华")) {
            actionListener.dispatchAction(23, feedItem);
        } else if (text.contains("收藏")) {
            actionListener.dispatchAction(24, feedItem);
        } else if (text.equals("修改")) {
            actionListener.dispatchAction(27, feedItem);
        } else if (text.equals("删除")) {
            // Delete dispatches action 17 with the card's legoId rather than the whole card.
            actionListener.dispatchAction(17, feedItem.legoId) ;
        } else {
            DialogBuilder builder = AppController.getInstance().createDialog();
            // A null dialog builder ends handling here, including for "不再推荐", which itself needs
            // no dialog.
            if (builder == null) return;

            if (text.equals("举报")) {
                builder.setMessage("确定要举报吗？")
                        .setOnConfirm(new ErrorCallback() {
                            @Override
                            public void call(Exception e) {
                                // Report dispatches action 21 only after the user confirms.
                                actionListener.dispatchAction(21, feedItem.legoId) ;
                            }
                        }).show();

            } else if (text.equals("屏蔽该圈子")) {
                builder.setMessage("确定要屏蔽吗？屏蔽后将不会再推荐该圈子的内容")
                        .setOnConfirm(new ErrorCallback() {
                            @Override
                            public void call(Exception e) {
                                // Blocking dispatches action 26 with the origin group id, and only
                                // when the card has an origin group.
                                FansGroupModel group = feedItem.cardState.mFromGroup;
                                if (group != null) {
                                    actionListener.dispatchAction(26, group.groupId);
                                }
                            }
                        }).show();

            } else if (text.equals("不再推荐")) {
                // The not-recommended sheet opens only when the menu item carries extra data.
                if (item.extra == null) return;

                ActionSheet2 popup = new ActionSheet2(getContext());
                ArrayList<String> list = new ArrayList<String>();
                list.add("不再推荐该圈子的帖子");
                // The author option needs a creator with a nonzero uid; the leave option needs a
                // joined origin group with an id.
                if (cardState != null && cardState.mCreator != null && cardState.mCreator.mUid != 0) {
                    list.add("不再推荐该作者的帖子");
                }
                if (cardState != null && cardState.mFromGroup != null && cardState.mFromGroup.groupId != null && cardState.mFromGroup.joined) {
                    list.add("退出圈子");
                }
                popup.setList(list);
                popup.setSelectListener(new ActionSheet2.PopupSelectListener() {
                    @Override
                    public void onSelect(int i, String data) {
                       switch (data) {
                           case "不再推荐该圈子的帖子":
                               FansGroupManager.unlikeGroupRecommend(
                                   getContext(), cardState.mFromGroup.groupId);
                               break;
                           case "不再推荐该作者的帖子":
                               FansGroupManager.unlikeAuthorRecommend(getContext(),
                                    cardState.mCreator.mUid);
                               break;
                           case "退出圈子":
                               FansGroupManager.getInstance().leaveGroup(cardState.mFromGroup.groupId, new ResultCallback2() {
                                            @Override
                                            public void onResult(Object value) {
                                                // Here a non-null result counts as success, the
                                                // opposite of the join callback's convention; on
                                                // success the join button is shown again.
                                                if (value != null) {
                                                       AppController.getInstance().showToast("退出成功");
                                                       joinButton.setVisibility(VISIBLE);
                                                }
                                            }
                                        });
                               break;
                       }

                       // Every selection from the sheet also dispatches action 19 with the legoId.
                       actionListener.dispatchAction(19, feedItem.legoId);
                    }
                });
                popup.show();
            }
        }
    }

    /**
     * Sends the uid, legoId and channel with a null callback and does not wait for the response. A
     * JSONException during building is ignored, and whatever fields were already added are still
     * posted.
     */
    private void postShareStats(RecommendCard feedItem) {
       JSONObject requestJson = new JSONObject();
       try {
           requestJson.put("uid", AppPrefs.getUid());
           requestJson.put("lego_id", feedItem.legoId);
           requestJson.put("channel", UrlUtils.getChannel());
       } catch (JSONException ignored) {}
       HttpClient.post("https://chatbot.api.app.example/stats/user/session/share/post",
               requestJson.toString(), null);
    }
}
