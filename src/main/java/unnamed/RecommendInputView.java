/*
 * The input area under a recommend card. It starts with the CommentActionBar visible and a ChatBar
 * hidden behind it. Taps on the bar are passed to an optional outside listener first. The view
 * then updates the card's like and favorite counts locally, calls TopicApi, and refreshes the bar
 * from the model. A comment-box tap swaps to the real ChatBar and starts voice input, but first
 * sends users who have not joined the group to that group. Text sent from the real bar is
 * forwarded to the ChatInputCallback set from outside. The model must be supplied through
 * setRecommendModel before any bar tap, since the handlers read it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.TopicApi;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.lab.LabManager;

public class RecommendInputView extends FrameLayout implements ChatInputCallback {

    private CommentActionBar fakeChatBar;
    private ChatBar realChatBar;
    private int barHeight;
    private RecommendCard recommendModel;
    private ChatInputCallback chatBarListener;
    /**
     * True while the action bar is showing and the chat bar hidden. setFakeBarVisible uses it to
     * skip calls that would not change anything.
     */
    private boolean fakeBarShown = true;
    private CommentActionBar.ActionClickListener fakeActionListener;
    private boolean pendingInputClick = false;
    private int dividerHeight;
    private View divider;
    /**
     * Starts true. When false, a comment-box tap shows a toast and opens the group instead of the
     * input.
     */
    private boolean didJoin = true;

    public RecommendInputView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor(Color.WHITE);

        this.barHeight = ViewUtils.dp(48);
        this.dividerHeight = 1;

        this.fakeChatBar = new CommentActionBar(context);
        this.fakeChatBar.setActionClickListener(new CommentActionBar.ActionClickListener() {
            @Override
            public void onSelectChanged(int type, boolean selected) {
                // The outside listener is told before any local state or network call changes, so
                // it sees the type and new state only.
                if (fakeActionListener != null) {
                    fakeActionListener.onSelectChanged(type, selected);
                }

                // Reads recommendModel unguarded, so setRecommendModel must have supplied a card
                // before the bar can be tapped.
                WaBasicCardStateModel modelState = recommendModel.cardState;
                switch (type) {
                    case 1:
                        // The comment box always reports false, so this hides the action bar and
                        // shows the real chat bar.
                        setInputViewClick(selected);
                        break;
                    case 2:
                        if (selected) {
                            LabManager.getInstance().reportEvent("likeTheme", recommendModel.legoId);
                            // Updates the count locally right away: a like on 10 shows 11 without
                            // waiting for the server.
                            modelState.setLikeNum(modelState.getLikeNum() + 1);
                            modelState.setLiked(true);
                        } else {
                            modelState.setLikeNum(modelState.getLikeNum() - 1);
                            modelState.setLiked(false);
                        }
                        modelState.updateState();
                        // Passes !selected, the state before this tap, alongside the card id.
                        TopicApi.getInstance().toggleLike(recommendModel.legoId, !selected);
                        break;
                    case 3:
                        if (selected) {
                            LabManager.getInstance().reportEvent("favorite", recommendModel.legoId);
                            modelState.setFavoriteNum(modelState.getFavoriteNum() + 1);
                            modelState.setFavorite(true);
                        } else {
                            modelState.setFavoriteNum(modelState.getFavoriteNum() - 1);
                            modelState.setFavorite(false);
                        }
                        modelState.updateState();
                        TopicApi.getInstance().toggleFavorite(recommendModel.legoId, !selected, new ResultCallback2() {
                                    @Override
                                    public void onResult(Object result) {
                                        // The toast appears once the server took it (TopicApi
                                        // answers null on failure), on both favoriting and
                                        // unfavoriting.
                                        if (result != null) {
                                            AppController.getInstance().showToast("收藏成功");
                                        }
                                    }
                                });
                        break;
                    case 4:
                        if (selected) {
                            LabManager.getInstance().reportEvent("share", recommendModel.legoId);
                        }
                        break;
                }

                // Re-reads the updated counts and flags into the bar, so the labels follow the
                // local changes made above.
                fakeChatBar.setModel(recommendModel);
            }
        });
        this.addView(this.fakeChatBar);

        // The chat bar starts hidden; setFakeBarVisible(false) is what reveals it.
        this.realChatBar = new ChatBar(context, 1);
        this.realChatBar.setVoiceVisible(true);
        this.realChatBar.setChatBarInterface(new ChatInputCallback() {
            @Override
            public void sendWithText(ChatMessage msg) {
                if (chatBarListener != null) {
                    chatBarListener.sendWithText(msg);
                }
            }

            @Override
            public boolean onImageSelectClicked() {
                return chatBarListener.onImageSelectClicked();
            }

			@Override
			public void sendWithTip(Object tip) {
			}
        });
        this.realChatBar.setVisibility(GONE);
        this.addView(this.realChatBar);

        this.divider = new View(context);
        this.divider.setBackgroundColor(0xFFE5E5E5);
        this.addView(this.divider);
    }

    /**
     * The join check comes first; until it passes, no other step here runs. Once joined, recommend
     * handling is disabled, the card id is set as the room id in string form, and the bars are
     * swapped.
     */
    public void setInputViewClick(boolean focusInput) {
        if (didJoin == false) {
            JsonUtil.showToast(getContext(), "请先加入该圈子");
            FansGroupManager.getInstance().enterGroupById(getContext(), recommendModel.fansGroup.groupId);
            return;
        }
        RecommendManager.getInstance().setEnabled(false);
        LabManager.getInstance().reportEvent("typing", recommendModel.legoId);
        RecommendManager.getInstance().setRoomId(recommendModel.legoId +"");
        this.setFakeBarVisible(focusInput);
    }

    public CommentActionBar getFakeChatBar() {
        return this.fakeChatBar;
    }

    public ChatBar getRealChatBar() {
        return this.realChatBar;
    }

    public void setChatBarInterface(ChatInputCallback chatBarCallback) {
        this.chatBarListener = chatBarCallback;
    }

    public void setRecommendModel(RecommendCard recommendModel) {
        // A null card hides the whole input view and leaves the previous model in place.
        if (recommendModel == null) {
            this.setVisibility(GONE);
            return;
        }
        this.setVisibility(VISIBLE);
        this.recommendModel = recommendModel;
        this.fakeChatBar.setModel(this.recommendModel);
        // A flagged input request is replayed now that a model exists, then cleared so it runs
        // once.
        if (this.pendingInputClick) {
            this.setInputViewClick(false);
            this.pendingInputClick = false;
        }
    }

    public void setFakeBarVisible(boolean shown) {
        // Returning early when nothing changes keeps startVoiceInput from being triggered again
        // while the chat bar is already up.
        if (this.fakeBarShown == shown) {
            return;
        }
        this.fakeBarShown = shown;
        if (this.fakeBarShown) {
            this.fakeChatBar.setVisibility(VISIBLE);
            this.realChatBar.setVisibility(GONE);
        } else {
            this.fakeChatBar.setVisibility(GONE);
            this.realChatBar.setVisibility(VISIBLE);
            this.realChatBar.startVoiceInput();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Both bars get the parent's specs even though one is GONE, so switching between them
        // needs no new measure pass for sizing.
        this.fakeChatBar.measure(widthMeasureSpec, heightMeasureSpec);
        this.realChatBar.measure(widthMeasureSpec, heightMeasureSpec);
        ViewUtils.measure(this.divider, w, this.dividerHeight);
        // The height ignores the spec and stays at barHeight (48 dp); the divider is 1 px tall.
        this.setMeasuredDimension(w, this.barHeight);
    }

    public void clearInput() {
        this.realChatBar.hideVoiceRecord();
    }

    public void setHint(String hint) {
        this.realChatBar.setHint(hint);
    }

    public void setFakeAcitionInterface(CommentActionBar.ActionClickListener listener) {
        this.fakeActionListener = listener;
    }

    public void setDidJoin(boolean joined) {
        this.didJoin = joined;
    }

	@Override
	public void sendWithText(ChatMessage msg) {
	}

	public void sendMessage(ChatMessage msg) {
	}

	@Override
	public boolean onImageSelectClicked() {
		return false;
	}

	@Override
	public void sendWithTip(Object tip) {
		// The tip is cast to ChatMessage, so passing any other type throws ClassCastException.
		sendMessage((ChatMessage) tip);
	}
}
