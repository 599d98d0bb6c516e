/*
 * Stacks recommendation comments vertically, one MessageItemView per message, with a 4dp gap
 * between items. setData rebuilds the children from the card's messages and then its history. Each
 * item renders as one spannable line, "sender [回复 receiver]：content", with clickable name spans
 * and a clickable content span. Tapping the content opens an action sheet to copy, to delete one's
 * own message, or to reply. Delete and reply use listBridge and basicCardData, so setListBridge
 * and setBasicCardData must be called before a user taps an item.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.group.combination.ClickableSpans;
import cn.fenbedex.talkmoment.group.combination.CombinationActionParams;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.ActionSheet2;

import unnamed.DrawableUtil;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;
import unnamed.UserManager;

public class CardMessageList extends ViewGroup {
    private CardData basicCardData;
    private GroupListBridge listBridge;
    /**
     * The gap goes only between children, never before the first or after the last.
     */
    private int itemSpacing = LayoutUtil.dp2px(4);

    public CardMessageList(Context context) {
        super(context);
    }

    /**
     * Total height is the sum of the child heights plus one gap between each pair. For example,
     * three 40px children with a 6px gap measure 3*40 + 2*6 = 132px. MessageItemView reads only
     * the size from the spec, so passing the raw width gives it the full row width.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = 0;
        int c = getChildCount();
        for (int i = 0; i < c; i++) {
            if (i > 0) {
                totalHeight += itemSpacing;
            }
            View child = getChildAt(i);
            child.measure(width, 0);
            totalHeight += child.getMeasuredHeight();
        }
        setMeasuredDimension(width, totalHeight);
    }

    /**
     * Mirrors onMeasure: each child is placed at x=0, and y advances by that child's height plus
     * the gap.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalHeight = 0;
        int c = getChildCount();
        for (int i = 0; i < c; i++) {
            View child = getChildAt(i);
            LayoutUtil.layout(child, 0, totalHeight);
            totalHeight += child.getMeasuredHeight() + itemSpacing;
        }
    }

    /**
     * Old items are dropped first, so calling this again never duplicates rows. The view is made
     * visible only when at least one message exists; an empty card leaves the visibility as it
     * was.
     */
    public void setData(RecommendCard recommendCard) {
        removeAllViews();
        for (int i = 0; i < recommendCard.messages.size(); i++) {
            ChatMessage message = recommendCard.messages.get(i);
            addView(new MessageItemView(getContext(), message));
        }
        for (int i = 0; i < recommendCard.history.size(); i++) {
            ChatMessage message = recommendCard.history.get(i);
            addView(new MessageItemView(getContext(), message));
        }
        if (getChildCount() > 0) {
            setVisibility(VISIBLE);
        }
    }

    public void setListBridge(GroupListBridge listBridge) {
        this.listBridge = listBridge;
    }

    /**
     * One comment row. It wraps a single TextView whose spans carry the name and content click
     * handling.
     */
    class MessageItemView extends ViewGroup {
        private ChatMessage message;
        private TextView textView;

        public MessageItemView(Context context, final ChatMessage dataItem) {
            super(context);
            message = dataItem;

            initTextView(context);

            final WaUserInfoModel senderModel = dataItem.sender;
            // A missing sender becomes a new model. A sender id of 0 is treated as the logged-in
            // user and filled from local preferences, so the name shows and the delete option
            // applies.
            final WaUserInfoModel sender = senderModel == null ? new WaUserInfoModel() : senderModel;
            if (sender.getUserId() == 0) {
                sender.setUserId(AppPrefs.getUid());
                sender.setNickName(UserManager.getInstance().getNickname());
                sender.setAvatar(UserManager.getInstance().getAvatarUrl());
            }

            String content = message.content;
            // The first card's summary replaces the content and is written back into the message,
            // so the copy action and later rebuilds see the same text.
            if (message.cards != null && message.cards.size() > 0) {
                content = message.cards.get(0).getSummary();
                message.content = content;
            }

            SpannableStringBuilder spans = new SpannableStringBuilder("");
            // offset tracks the builder length so each span covers only the text just appended.
            // For example, sender "Ann" gives 3, "回复" brings it to 5, receiver "Bo" to 7, and the
            // content span starts at 7.
            int offset = 0;
            offset += appendUserName(sender, spans, offset);

            final WaUserInfoModel receiverModel = dataItem.receiver;
            // The reply prefix and the receiver name appear only when the receiver exists with a
            // non-zero id.
            if (receiverModel != null && receiverModel.getUserId() != 0) {
                spans.append("回复");
                offset += 2;
                offset += appendUserName(receiverModel, spans, offset);
            }

            final String contentText = content;
            OnSafeClickListener clickListener = new OnSafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Every action needs a login; a guest sees the login prompt instead of the
                    // sheet.
                    if (!AppPrefs.isLogin()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }
                    final ActionSheet2 sheet = new ActionSheet2(getContext());
                    // Position 1 means delete or reply depending on this check; onSelect repeats
                    // the same check to pick the action.
                    if (sender.getUserId() == AppPrefs.getUid()) {
                        sheet.setList(new String[]{"复制", "删除"});
                    } else {
                        sheet.setList(new String[]{"复制", "回复"});
                    }
                    sheet.setSelectListener(new ActionSheet2.PopupSelectListener() {
                        @Override
                        public void onSelect(int position, String item) {
                            switch (position) {
                                case 0://复制
                                    StringUtils.copyToClipboard(getContext(), "回复", contentText);
                                    break;
                                case 1://自己的消息删除, 否则回复
                                    if (sender.getUserId() == AppPrefs.getUid()) {
                                        // The item is removed from both lists because setData
                                        // built rows from both. It is then deleted on the server
                                        // by legoId, and the bridge is notified so the card can
                                        // redraw. This path dereferences basicCardData and
                                        // listBridge without a null check.
                                        RecommendCard card = basicCardData.recommendData;
                                        card.messages.remove(message);
                                        card.history.remove(message);
                                        FansGroupManager.deleteLegoComment(message.legoId);
                                        listBridge.notifyListener(basicCardData);
                                        basicCardData.changed = true;
                                    } else {
                                        sendReply(sender, dataItem);
                                    }
                                    break;
                            }
                        }
                    });
                    sheet.show();
                }
            };
            // The span covers the full-width colon plus the content, so a tap anywhere on the text
            // after the names opens the sheet.
            appendClickableText("：" + content, spans, offset, clickListener);

            textView.setText(spans);
            textView.setHighlightColor(0xFFE5E5E5);
            // Without LinkMovementMethod, the clickable spans would not receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Packs the row's whole displayed text, the recommendation card, the target user, the card
         * data and the replied message id into one parameter object. It then dispatches the object
         * through the bridge as action 15.
         */
        private void sendReply(WaUserInfoModel userInfoModel, ChatMessage dataItem) {
            CombinationActionParams param = new CombinationActionParams();
            param.text = StringUtils.getText(textView);
            param.card = basicCardData.recommendData;
            param.user = userInfoModel;
            param.cardData = basicCardData;
            param.referMsgId = dataItem.legoId;
            param.message = dataItem;
            listBridge.dispatchAction(15, param);
        }

        /**
         * Appends the nickname and colours it by role: an orange span for the owner or an admin of
         * the bridge's fans group, and a blue span otherwise, including when no bridge or group is
         * set. It returns the nickname length so the caller can advance offset. offset must equal
         * the builder length before the append.
         */
        private int appendUserName(final WaUserInfoModel userInfoModel, SpannableStringBuilder spans, int offset) {
            spans.append(userInfoModel.getNickName());
            if (listBridge != null && listBridge.fansGroup != null &&
                    (listBridge.fansGroup.isOwner(userInfoModel.getUserId()) || listBridge.fansGroup.isAdmin(userInfoModel.getUserId()))) {
                spans.setSpan(new ClickableSpans.OrangeUserSpan(userInfoModel.getUserId()), offset, offset + userInfoModel.getNickName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                spans.setSpan(new ClickableSpans.BlueUserSpan(userInfoModel.getUserId()), offset, offset + userInfoModel.getNickName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return userInfoModel.getNickName().length();
        }

        /**
         * Returns the appended length so the caller's offset stays in step with the builder.
         */
        private int appendClickableText(String text, SpannableStringBuilder spans, int offset, OnSafeClickListener clickListener) {
            spans.append(text);
            spans.setSpan(new ClickableSpans.CallbackSpan(clickListener), offset, offset + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return text.length();
        }

        private void initTextView(Context context) {
            textView = new TextView(context);
            textView.setTextSize(14);
            textView.setTextColor(0xff424242);
            textView.setClickable(true);
            textView.setBackgroundDrawable(DrawableUtil.createPressedDrawable(0, 0xffffff));
            addView(textView);
        }

        /**
         * The text is forced to the exact row width, and the row is as tall as the wrapped text.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            int totalHeight = textView.getMeasuredHeight();
            setMeasuredDimension(width, totalHeight);
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(textView, 0, 0);
        }
    }

    public void setBasicCardData(CardData basicCardData) {
        this.basicCardData = basicCardData;
    }
}
