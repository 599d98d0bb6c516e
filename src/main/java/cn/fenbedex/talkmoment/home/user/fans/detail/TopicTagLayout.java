/*
 * Lays out topic tags as wrapping rows of chips, followed by an element that either adds a topic
 * or takes typed input. In admin mode it holds an EditText whose text is kept in inputText and
 * forwarded to a TopicTextListener, and tapping a tag hands that tag to the remove listener.
 * Otherwise it shows an add button that opens AddTopicPage and fires the back callback on close.
 * In that mode, tapping a tag fetches the topic and opens its rank page only when the topic has
 * more than three groups. updateTopics rebuilds every child on each call, and onMeasure and
 * onLayout then wrap those children into rows using padding-based steps.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.TextMeasureUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.topic.rank.GroupRankView;
import cn.fenbedex.talkmoment.topic.rank.TopicRankItem;
import unnamed.ActivityRouter;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;

public class TopicTagLayout extends FrameLayout {

    private View addButton;
    private EditText inputField;
    /**
     * The list instance last given to updateTopics; the same instance is passed to AddTopicPage.
     */
    private ArrayList<TopicRankItem> topics;
    private int addButtonSize;
    /**
     * Limits how many tag chips are built. It is also the size at which the add button shows its
     * disabled image and input mode shows the full-list toast.
     */
    private int maxChildCount = 3;
    private TopicTextListener textListener;
    private BackFromAddTopicListener backCallback;
    private boolean inputLocked = false;
    private boolean inputMode = false;
    /**
     * When true, onMeasure treats a last child that is the add button or the input field as the
     * trailing control.
     */
    private boolean showAddButton = false;
    /**
     * The last text typed into the input field; it decides the field's measured width.
     */
    private String inputText = "";
    private TopicTagItemView.TopicRemoveListener removeListener;
    private int padding;
    private FansGroupModel groupModel;

    public TopicTagLayout(@NonNull final Context context, boolean isAdminerPage) {
        super(context);
        inputMode = isAdminerPage;

        padding = LayoutUtil.dp(16);
        addButtonSize = LayoutUtil.dp(28);
        // In admin mode only inputField is created and addButton stays null; in the other mode the
        // reverse holds.
        if(inputMode){
            inputField = new EditText(context);
            inputField.setHint("添加标签...");
            inputField.setPadding(0,0,0,0);
            inputField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            inputField.setBackground(null);
            inputField.setTextSize(15f);
            inputField.setSingleLine(true);
            inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A done action, or an unspecified one, closes the top page and consumes the
                    // event.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        AppController.getInstance().closeTopPage();
                        return true;
                    }
                    return false;
                }
            });
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    inputText = String.valueOf(s);
                    if(textListener != null){
                        textListener.onTopicTextChanged(inputText);
                    }
                    // Relayout runs on every change because the field's measured width follows the
                    // text.
                    requestLayout();
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            addView(inputField);
        }
        else {
            addButton = new View(context);
            addButton.setBackgroundResource(R.drawable.ic_group_add_topic);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens with the current list instance. On close, backCallback runs if one is
                    // set, which lets the owner redraw.
                    AddTopicPage page = new AddTopicPage(context, groupModel, topics);
                    AppController.getInstance().openPage(page, new ActivityRouter.OnCloseListener(){
                        @Override
                        public void onClose() {
                            super.onClose();
                            if(backCallback != null){
                                backCallback.onBackFromAddTopic();
                            }
                        }
                    });
                }
            });
            addView(addButton);
        }
    }

    public void setGroupModel(FansGroupModel model){
        this.groupModel = model;
    }

    public void setOnInputTopicTextChangedListener(TopicTextListener listener){
        textListener = listener;
    }

    public void setOnRemoveTopicClickListener(TopicTagItemView.TopicRemoveListener listener){
        removeListener = listener;
    }

    public void setOnBackFromAddTopicViewCallBack(BackFromAddTopicListener listener){
        backCallback = listener;
    }

    /**
     * Clears all children and builds at most maxChildCount tag views; for example, five topics
     * with a cap of 3 gives three tags. If needAdd is true it then re-appends the add button, or,
     * in input mode, either toasts that the list is full or clears, re-adds and focuses the input
     * with the keyboard shown.
     */
    public void updateTopics(final ArrayList<TopicRankItem> topics, boolean needAdd){
        this.topics = topics;
        this.showAddButton = needAdd;
        removeAllViews();

        if(this.topics != null && this.topics.size() > 0){
            for(int i = 0; i < Math.min(maxChildCount, topics.size()); i++){
                final TopicRankItem item = topics.get(i);
                TopicTagItemView tagView = new TopicTagItemView(getContext(), item, inputMode);
                if(inputMode){
                    tagView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (removeListener != null){
                                removeListener.onRemove(item);
                            }
                        }
                    });
                    // The remove listener is copied in now, so a listener set later reaches only
                    // tags built afterwards. The click handler above, by contrast, reads the field
                    // at click time.
                    tagView.setOnRemoveTopicClickListener(removeListener);
                }else{
                    tagView.setOnClickListener(new OnSafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            // The rank page opens, and the topic's score is added, only when the
                            // response's groups array has more than three entries; otherwise a
                            // toast is shown. Any exception in this callback is swallowed.
                            FansGroupManager.getInstance().getTopic(item.id, new ResultCallback2<JSONObject>() {
                                @Override
                                public void onResult(JSONObject res) {
                                    try {
                                        if(res == null){
                                            StringUtils.showToast(getContext(), "该标签榜单成员未达到3人以上");
                                        }

                                        if(res.getJSONArray("groups").length() > 3) {
                                            GroupRankView groupRankView = new GroupRankView(getContext(), item);
                                            AppController.getInstance().openPage(groupRankView, new ActivityRouter.OnCloseListener());
                                            FansGroupManager.getInstance().addTopicScore(item.id, new ResultCallback2() {
                                                @Override
                                                public void onResult(Object o) {

                                                }
                                            });
                                        }else {
                                            StringUtils.showToast(getContext(), "该标签榜单成员未达到3人以上");
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        }
                    });
                }

                addView(tagView);
            }
        }

        if(needAdd){
            if (!inputMode){
                // addView rejects a view that still has a parent, so the button is detached before
                // it is appended again.
                LayoutUtil.removeFromParent(addButton);
                addView(addButton);
                if (topics.size() >= maxChildCount){
                    addButton.setBackgroundResource(R.drawable.ic_group_add_topic_disable);
                }else{
                    addButton.setBackgroundResource(R.drawable.ic_group_add_topic);
                }
            }else{
                if ((topics != null && topics.size() >= maxChildCount)){
                    StringUtils.showToast(AppController.TOPIC_FULL_TIP);
                }else {
                    // The input is cleared and moved to the end, after the rebuilt tags.
                    inputField.setText("");
                    LayoutUtil.removeFromParent(inputField);
                    addView(inputField);
                    inputField.requestFocus();
                    StringUtils.showKeyboard(inputField);
                }
            }
        }
    }

    public void setMaxChildCount(int maxCount){
        // Non-positive values are ignored, and the previous cap is kept.
        if(maxCount > 0){
            maxChildCount = maxCount;
        }
    }

    public void hideAddButton(){
        addButton.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures chips at their natural size and the trailing control separately. It then
        // simulates row wrapping from a left offset of two paddings to total up the height.
        int overallHeight = 0;

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int x = padding * 2;

        for (int i = 0; i < getChildCount(); i++){
            View child = getChildAt(i);

            // The last child is the add button or the input field
            if(showAddButton && i == getChildCount() - 1 && (child == addButton || child == inputField)){
                if(!inputMode){
                    LayoutUtil.measure(child, addButtonSize, addButtonSize);
                }else if(!inputLocked){
                    // The width follows the typed text only when the text has more characters than
                    // the hint; for example, a 3-character entry against a longer hint keeps the
                    // hint's width.
                    if(!TextUtils.isEmpty(inputText) && inputText.length() > inputField.getHint().toString().length()){
                        LayoutUtil.measure(child,
                                TextMeasureUtils.measureTextWidth(LayoutUtil.dp(15), inputText),
                                addButtonSize);
                    }else {
                        LayoutUtil.measure(child,
                                TextMeasureUtils.measureTextWidth(LayoutUtil.dp(15), inputField.getHint().toString()),
                                addButtonSize);
                    }
                }
            }else{
                LayoutUtil.measure(child, 0, 0);
            }

            // The height grows by the first child's height, and by child height plus half a
            // padding at each wrap. For example, with width 1080, padding 48 and chips 300 wide by
            // 90 tall, chips end at 396, 720 and 1044 on one row, and a fourth chip wraps, giving
            // 204 before the bottom padding.
            int childRight = x + child.getMeasuredWidth();
            if(childRight < width){
                if(i == 0) {
                    overallHeight += child.getMeasuredHeight();
                }
                x = childRight + padding/2;
            }else{
                overallHeight += child.getMeasuredHeight() + padding/2;
                x = padding * 2 + child.getMeasuredWidth() + padding/2;
            }
        }

        // Adds one padding of bottom space.
        overallHeight += padding;
        setMeasuredDimension(width, overallHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows start one padding from the left. Outside input mode, half a padding is left above
        // the first row.
        int x = padding , y = inputMode ? 0 : padding/2;

        for(int i = 0; i < getChildCount(); i++){
            View child = getChildAt(i);

            // Wrap to the next row when the child does not fit
            if(x + child.getMeasuredWidth() > getMeasuredWidth() - padding){
                // Each row steps down by the wrapping child's height, plus half a padding outside
                // input mode.
                x = padding ;
                if (inputMode) {
                    y += child.getMeasuredHeight();
                } else {
                    y += child.getMeasuredHeight() + padding / 2;
                }
            }

            LayoutUtil.layout(child, x, y);
            x += child.getMeasuredWidth() + padding / 2;
        }

        // In input mode, while there is room for more tags, the input field is shifted down 9dp
        // (half of dp(18)) from where the loop placed it.
        if(topics != null && topics.size() < maxChildCount && inputMode){
            LayoutUtil.layout(inputField, inputField.getLeft(), inputField.getTop() + LayoutUtil.dp(18)/2);
        }
    }

    /**
     * Fired from the add-topic page's close listener.
     */
    interface BackFromAddTopicListener{
        void onBackFromAddTopic();
    }

    /**
     * Receives every text change from the input field in admin mode.
     */
    interface TopicTextListener{
        void onTopicTextChanged(String text);
    }
}
