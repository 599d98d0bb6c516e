/*
 * Full-screen white panel where the user picks a hot topic or searches for one: text typed in the
 * input bar drives onQueryChanged, which refills the list either from HotTopicManager or from a
 * keyword-suggestion request. Tapping a row sends a topic tip or a plain keyword to the chat panel
 * from ChatRoomController and hides the panel. onSizeChanged infers whether the soft keyboard is
 * open, and onMeasure and onLayout use that to stack the title bar, list, input bar and suggestion
 * view. The input bar's send target is looked up by retrying once a second until the chat room
 * view exists.
 */
package cn.fenbedex.talkmoment.topic;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.ChatRoomView;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.list.ChatListContainer;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.TopicTabView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class HotTopicPanel extends FrameLayout {

    private TitleBar2 titleBar;
    private WaRecycleView<WaHotTopicModel> topicList;
    private WaRecycleAdapter adapter;

    private TopicTabView suggestView;
    private TopicInputBar inputBar;
    /**
     * Set by onSizeChanged; true when the last height change was not a growth, which is read as
     * the soft keyboard being open.
     */
    private boolean keyboardShown;
    /**
     * Becomes true once a keyword or topic tip is sent; from then on the back handler stops
     * holding the panel open.
     */
    private boolean sentTip = false;
    /**
     * Set after the delayed chat-bar lookup in showHotTopic finds the chat room view, so later
     * shows skip that lookup.
     */
    private boolean topicsLoaded = false;
    /**
     * Height the panel lost when the keyboard last opened, used as the suggestion view's height;
     * -1 until then, which selects the 180dp default.
     */
    private int fixedHeight = -1;
    private boolean searching = false;

    private int panelHeight;
    private int statusBarHeight;

    public HotTopicPanel(@NonNull Context context) {
        super(context);
        setClickable(true);

        panelHeight = LayoutUtil.dp(194);
        statusBarHeight = LayoutUtil.getStatusBarHeight();

        // Views must exist before loadHotTopics, which clears and fills the adapter created in
        // initViews.
        initViews(context);

        setBackgroundColor(Color.WHITE);
        loadHotTopics();
    }

    /**
     * Children are added in drawing order, so the title bar, added last, draws over the list,
     * input bar and suggestion view where they overlap.
     */
    private void initViews(Context context) {
        suggestView = new TopicTabView(context);
        suggestView.setOnItemClickListener(new TopicTabView.OnItemClickListener() {
        });
        addView(suggestView);

        topicList = new WaRecycleView<WaHotTopicModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaHotTopicModel> getItemView(ViewGroup parent, int viewType) {
                // Every row, hot topic or suggestion, uses the same item view whatever the view
                // type.
                return new WaHotTopicSearchItem(context);
            }
        };
        topicList.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View child) {
                if (item instanceof WaHotTopicModel) {
                    WaHotTopicModel topic = (WaHotTopicModel) item;
                    // Suggestion rows carry the typed prefix in mSelectStr and go out as plain
                    // text; rows without one are hot topics, wrapped as "#name#" here and stripped
                    // back to "name" in sendTopicTip.
                    if (topic.mSelectStr == null || topic.mSelectStr.equals("")) {
                        sendTopicTip("#" + topic.mName + "#");
                    } else {
                        sendKeyword(topic.mName);
                    }

                }
            }
        });
        topicList.addItemDecoration(new TopicItemDecoration(context));
        adapter = topicList.getAdapter();
        // The list stays hidden until showList runs on the first non-empty result.
        topicList.setVisibility(GONE);
        topicList.setBackgroundColor(Color.WHITE);
        addView(topicList);

        inputBar = new TopicInputBar(context);
        // The bar calls this after every send attempt, even one that sent nothing, so the panel
        // always closes.
        inputBar.setOnSendListener(new ErrorCallback() {
            @Override
            public void onResult(Exception e) {
                hidePanel();
            }
        });
        inputBar.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke, including clearing the field, reruns the query.
                onQueryChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        addView(inputBar);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("热门话题");
        titleBar.setBackAction(new DelayedTask() {
            @Override
            public void execute() {
                hidePanel();
            }
        });
        addView(titleBar);

        loadChatBar();
    }

    private void onQueryChanged(CharSequence query) {
        // Concatenating with an empty string turns the CharSequence into a String for the
        // emptiness check.
        searching = query != null && !"".equals(query + "");
        if (searching) {
            titleBar.setTitle("你是在想...");
            fetchSuggestions(query.toString());
        } else {
            titleBar.setTitle("热门话题");
            // An emptied field returns to the hot topics list.
            loadHotTopics();
        }
    }

    /**
     * Keeps rescheduling itself every 1000 ms until ChatRoomController has a chat root view, then
     * gives its multi-chat container to the input bar as the send target.
     */
    private void loadChatBar() {
        ChatRoomView chatRoomView = (ChatRoomView) ChatRoomController.getInstance().getChatRootView();
        if (chatRoomView == null) {
            AppController.getInstance().postDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    loadChatBar();
                }
            }, 1000);
            return;
        }

        ChatListContainer multiChatView = chatRoomView.getMultiChatView();
        inputBar.setChatBarInterface(multiChatView);
    }

    private void loadHotTopics() {
        // Clearing first means a registration that delivers nothing leaves the list empty rather
        // than showing stale suggestions.
        adapter.clear();
        // register replays any held topics to this callback straight away; a null or empty
        // delivery is ignored, leaving the list empty and its visibility unchanged.
        HotTopicManager.getInstance().register(new HotTopicManager.TopicsCallback() {
            @Override
            public void onTopicsReceived(ArrayList<WaHotTopicModel> topicModels) {
                if (topicModels == null || topicModels.isEmpty())
                    return;
                adapter.addAll(topicModels);
                showList();
            }
        });
    }

    private void fetchSuggestions(final String keyword) {
        // The keyword is URI-encoded so spaces and non-ASCII characters survive in the query
        // string.
        String url = "https://api.topics.example/topic/lego/keywords/suggest?prefix=" +
                Uri.encode(keyword) +
                "&limit=10";
        // Rows from the previous query are cleared before the request, so the list is empty while
        // it is in flight.
        adapter.clear();
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception exception, String result) {
                // A network failure, a missing body and a non-zero err_no all end the callback
                // with nothing shown.
                if (exception != null || result == null) {
                    return;
                }

                try {
                    JSONObject wrapper = new JSONObject(result);
                    int errorCode = wrapper.getInt("err_no");
                    if (errorCode != 0)
                        return;

                    JSONObject content = wrapper.getJSONObject("result");
                    String prefix = content.getString("prefix");
                    // Drops a response whose echoed prefix differs from the keyword this request
                    // sent, or whose keyword no longer matches the current input.
                    if (!keyword.equals(prefix) || !keyword.equals(inputBar.getEditText().getText().toString()))
                        return;
                    // optJSONArray gives null when keywords_list is absent or not an array, so
                    // such a response adds nothing.
                    JSONArray keywordArray = content.optJSONArray("keywords_list");
                    if (keywordArray == null)
                        return;
                    ArrayList<WaHotTopicModel> keywords = new ArrayList<>();
                    for (int i = 0; i < keywordArray.length(); i++) {
                        WaHotTopicModel model = new WaHotTopicModel();
                        model.mName = keywordArray.getString(i);
                        // Storing the typed keyword in mSelectStr is what routes a click on this
                        // row to sendKeyword.
                        model.mSelectStr = keyword;
                        keywords.add(model);
                    }
                    adapter.addAll(keywords);
                    showList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 开始显示
    public void showHotTopic(WaHotTopicModel topicModel) {
        // Without a topic the bar shows a tap target that switches to edit mode; with one it opens
        // straight in edit mode with the topic name as hint.
        if (topicModel == null) {
            inputBar.setHotTopicModel(null);
            inputBar.showTouchOverlay();
        } else {
            inputBar.setHotTopicModel(topicModel);
            inputBar.showEditMode();
        }

        // A delayed chat-bar lookup runs on each show until one succeeds; topicsLoaded is set only
        // when the chat room view exists, so a failed attempt is repeated on the next show.
        if (!topicsLoaded) {
            AppController.getInstance().postDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    ChatRoomView chatRoomView = (ChatRoomView) ChatRoomController.getInstance().getChatRootView();
                    if (chatRoomView != null) {
                        ChatListContainer multiChatView = chatRoomView.getMultiChatView();
                        inputBar.setChatBarInterface(multiChatView);

                        topicsLoaded = true;
                    }
                }
            }, 1000);
        }


        setVisibility(VISIBLE);
        // The status bar style is switched while the panel is up; hidePanel and the feature
        // callback's onHide switch it back.
        AppController.getInstance().getMainView().setIphoneStatusBarDark(true);
    }

    /**
     * Reached from the back action, the input bar's send listener and both send paths, so every
     * way out of the panel runs the same teardown.
     */
    public void hidePanel() {
        AppController.getInstance().hideKeyboard();
        setVisibility(GONE);
        AppController.getInstance().getMainView().setIphoneStatusBarDark(false);
        ChatRoomController.getInstance().popLoading();
    }

    private void showList() {
        topicList.setVisibility(VISIBLE);

    }

    private void sendKeyword(String keyword) {
        // sentTip is set before hiding so the back handler no longer keeps the panel open; the
        // message is dropped without notice when no chat panel is available.
        sentTip = true;
        hidePanel();
        ChatInputCallback inputCallback = ChatRoomController.getInstance().getChatPanel();
        if (inputCallback != null) {
            ChatMessage message = new ChatMessage();
            message.content = keyword;
            inputCallback.sendWithText(message);
        }
    }

    private void sendTopicTip(String tipStr) {
        sentTip = true;
        AppController.getInstance().hideKeyboard();
        hidePanel();

        if (tipStr != null) {
            // Every '#' is removed, so "#food#" becomes "food"; a name made only of '#' becomes
            // empty and nothing is sent, though the panel is already hidden.
            tipStr = tipStr.replaceAll("#", "");
        }

        if (StringUtils.isEmpty(tipStr))
            return;

        ChatInputCallback inputCallback = ChatRoomController.getInstance().getChatPanel();
        if (inputCallback != null) {
            // The stripped text serves as both arguments of the tip model.
            WaTopicTipModel tipModel = new WaTopicTipModel(tipStr, tipStr);
            tipModel.setFrom("user_hot_topic");
            // The keyword is recorded as selected only when a chat panel exists to send the tip
            // through.
            HotTopicManager.getInstance().onKeywordSelected(tipStr);
            inputCallback.sendWithTip(tipModel);
        }
    }

    public ActivityRouter.FeatureCallback getFeatureCallback() {
        return new ActivityRouter.SimpleFeatureCallback() {
            @Override
            public boolean onTouch(boolean down, MotionEvent event, View topView) {
                return false;
            }

            @Override
            public void onDestroy() {

            }

            @Override
            public boolean onBackPressed() {
                // While the list is visible and nothing has been sent, back is consumed and the
                // panel stays; otherwise the default handling runs.
                if (!sentTip && topicList.getVisibility() == View.VISIBLE)
                    return true;
                return super.onBackPressed();
            }

            @Override
            public void onShow() {
                super.onShow();
                AppController.getInstance().getMainView().setIphoneStatusBarDark(true);
            }

            @Override
            public void onHide() {
                super.onHide();
                AppController.getInstance().getMainView().setIphoneStatusBarDark(false);
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, height);

        // Height 0 is passed because the input bar sets its own height to its icon size whatever
        // the spec says.
        LayoutUtil.measure(inputBar, width, 0);
        // Space between the title bar and the input bar, taken from this pass's height.
        int h = height - titleBar.getTitleBarHeight() - inputBar.getMeasuredHeight();
        // Before the keyboard has ever opened the suggestion view gets 180dp; afterwards it takes
        // the keyboard's height, so it fills that same space when the keyboard closes.
        if (fixedHeight == -1) {
            LayoutUtil.measure(suggestView, width, LayoutUtil.dp(180));
        } else {
            LayoutUtil.measure(suggestView, width, fixedHeight);
        }

        // With the keyboard open the suggestion view sits below the visible area, so the list
        // takes all of h; e.g. height 1000, title 100, input 96 and suggestions 360 give h 804 and
        // a list of 804 open or 444 closed.
        int listHeight = keyboardShown ? h : h - suggestView.getMeasuredHeight();
        LayoutUtil.measure(topicList, width, listHeight);
        setMeasuredDimension(width, height);
    }

    /**
     * A taller size is read as the keyboard closing and any other change as it opening; the first
     * call has oldh 0 so it counts as closed, and an unchanged height takes the open branch with
     * fixedHeight 0. E.g. 1800 to 1100 records fixedHeight 700.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (h > oldh) {//键盘关闭
            keyboardShown = false;
        } else {//键盘打开
            keyboardShown = true;
            fixedHeight = oldh - h;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        // The list starts right under the title bar and runs for the height measured in onMeasure.
        LayoutUtil.layout(topicList, 0, titleBar.getTitleBarHeight());
        // With the keyboard open the bar sits at the bottom edge; closed, it sits above the
        // suggestion view, which is then placed directly under it so both end at the panel bottom.
        if (keyboardShown) {
            int y = getMeasuredHeight() - inputBar.getMeasuredHeight();
            LayoutUtil.layout(inputBar, 0, y);
        } else {
            int y = getMeasuredHeight() - inputBar.getMeasuredHeight() - suggestView.getMeasuredHeight();
            LayoutUtil.layout(inputBar, 0, y);
        }

        LayoutUtil.layout(suggestView, 0, inputBar.getBottom());
    }

}
