/*
 * Shows chat messages as a recycler list of CardModel items. Each model's type name is turned into
 * a numeric view type, and each view type into a card class that is built by reflection. Binding
 * gives every card the shared selection bridge and the avatar listener, and records the card so
 * its image resources can be released together, by default when the view leaves the window.
 * Touches are tracked in mIsTouched and each press is reported to AppController, while stopVideo
 * and startVideo drive the playable cards currently on screen.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ItemCheckedCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatScrollState;
import cn.fenbedex.talkmoment.framework.media.Playable;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import unnamed.FeatureSwitch;
import unnamed.GlideRecycleInterface;

/**
 * 聊天列表
 */
public class WaChatListView extends WaRecycleView<CardModel> {
    /**
     * Backing list handed to the base class through getModelList.
     */
    private ArrayList<CardModel> mList = new ArrayList<CardModel>();
    /**
     * Cards registered during binding, each kept once, whose release() is called by
     * releaseGlideRecycleInterface.
     */
    private ArrayList<GlideRecycleInterface> mGlideRecycleInterfaces;


    /**
     * When false, detaching from the window leaves registered cards unreleased, and the owner must
     * call releaseGlideRecycleInterface itself.
     */
    protected boolean mAutoRelease = true;
    /**
     * True from a down or move until up or cancel; any other action leaves it unchanged.
     */
    public boolean mIsTouched;

    public CardSelectionState mListBridge;
    private ResultCallback2<String> mOnAvatarClickListener;
    private ItemCheckedCallback<CardModel, Boolean> mOnItemCheckedChangeListener;
    private ChatScrollState mStateHandler;

    /**
     * Lookup table between type names, view type ids and card classes, filled by initTypeArray,
     * which subclasses may override to add types.
     */
    protected ArrayList<ItemType> mTotalTypes = new ArrayList<>();

    public WaChatListView(Context context, CardSelectionState listBridge) {
        super(context);

        // Runs from the constructor, so an override runs before the subclass's own field
        // initializers have run.
        initTypeArray();

        mGlideRecycleInterfaces = new ArrayList<GlideRecycleInterface>();

        // A null bridge is replaced by one that ignores every event, so cards always receive a
        // non-null bridge.
        if (listBridge == null) {
            mListBridge = new CardSelectionState() {
                @Override
                public void onBridgeEvent(int type, Object object) {

                }
            };
        } else {
            mListBridge = listBridge;
        }


        mStateHandler = new ChatScrollState();

        // Lets cards draw outside their own bounds within this list.
        setClipChildren(false);
    }

    public WaChatListView(Context context) {
        this(context, null);
    }

    /**
     * The first entry is the fallback for any unknown name or id, so it must stay first and the
     * list must not be empty, or get(0) throws. Ids need not be contiguous.
     */
    protected void initTypeArray() {
        mTotalTypes.add(new ItemType("news", 0, WaChatNewsCard.class));
        mTotalTypes.add(new ItemType("image", 1, WaImagesCard.class));
        mTotalTypes.add(new ItemType("text", 2, WaChatTextCard.class));
        mTotalTypes.add(new ItemType("video", 3, WaVideoCard.class));
        mTotalTypes.add(new ItemType("audio", 4, WaAudioCard.class));
        mTotalTypes.add(new ItemType("webview", 5, WaWebViewCard.class));
        mTotalTypes.add(new ItemType("full_webview", 6, WaFullWebViewCard.class));
        mTotalTypes.add(new ItemType("time", 7, WaTimeCard.class));
        mTotalTypes.add(new ItemType("request", 8, WaRequestCard.class));
        mTotalTypes.add(new ItemType("new_line", 9, WaNewLineCard.class));
        mTotalTypes.add(new ItemType("response", 10, WaRespondCard.class));
        mTotalTypes.add(new ItemType("wait", 11, WaWaitCard.class));
        mTotalTypes.add(new ItemType("request_image", 13, WaRequestImageCard.class));
        mTotalTypes.add(new ItemType("multi_image", 14, WaMultiImageCard.class));
        mTotalTypes.add(new ItemType("padding", 16, WaPaddingCard.class));
        mTotalTypes.add(new ItemType("notification", 17, WaNotificationCard.class));
        mTotalTypes.add(new ItemType("request_upload_image", 18, WaUploadImagesCard.class));
        mTotalTypes.add(new ItemType("free_style", 19, WaFreeStyleCard.class));
        mTotalTypes.add(new ItemType("action", 21, WaActionCard.class));
        // These entries, keyed by WaChatBasicCard constants, take ids 12, 15 and 20 and fill the
        // gaps between the literal ids above. Lookups search the whole list and take the first
        // match, so order past entry 0 matters only if a name or id repeats.
        mTotalTypes.add(new ItemType(WaChatBasicCard.TYPE_SMART_COMMENT, 12, WaSmartCommentCard.class));
        mTotalTypes.add(new ItemType(WaChatBasicCard.TYPE_TOPIC_CHANGE, 15, WaChatListChangeTopicView.class));
        mTotalTypes.add(new ItemType(WaChatBasicCard.TYPE_RECOMMEND_GROUP, 20, WaChatListRecommendGroupView.class));
    }

    @Override
    protected WaBaseRecycleItem<CardModel> getItemView(ViewGroup parent, int viewType) {
        // Second step of the mapping: the int from getViewType is turned back into its ItemType,
        // and its card class is built with a Context constructor, so viewType 3 gives a
        // WaVideoCard. If construction fails, convertToView returns null.
        ItemType type = getItemType(viewType);
        WaBaseRecycleItem item = (WaBaseRecycleItem) convertToView(type.cardClass, parent.getContext());
        return item;
    }

    @Override
    protected List<CardModel> getModelList() {
        return mList;
    }

    @Override
    protected int getViewType(int position) {
        // First step of the mapping: a model of type "video" yields 3, and an unknown name falls
        // back to the first entry, "news" with id 0.
        CardModel model = mAdapter.get(position);
        ItemType type = getItemType(model.getType());
        return type.viewType;
    }

    @Override
    protected void onBeforeBindModel(CardModel model, MHolder holder) {
        // indexOf gives the position of the first equal element, or -1 if the model is not in the
        // list.
        model.mIndex = mAdapter.indexOf(model);

        // The cast requires each bound card to be a WaChatBasicCard. Registering it again on every
        // rebind is harmless because addGlideRecycleInterface skips duplicates.
        WaChatBasicCard item = (WaChatBasicCard) holder.getItem();
        addGlideRecycleInterface(item);

        item.setListBridge(mListBridge);

        item.setOnAvatarClickListener(mOnAvatarClickListener);
    }

    public CardSelectionState getListBridge() {
        return mListBridge;
    }

    public void setOnAvatarClickListener(ResultCallback2<String> onAvatarClickListener) {
        mOnAvatarClickListener = onAvatarClickListener;
    }

    public void addGlideRecycleInterface(GlideRecycleInterface card) {
        // contains compares with equals, so a card that is already registered is kept only once.
        if (mGlideRecycleInterfaces.contains(card)) return;
        mGlideRecycleInterfaces.add(card);
    }

    public void releaseGlideRecycleInterface() {
        // Iterates over a copy, so a release() that adds to or removes from the list cannot break
        // the loop; the list is emptied afterwards.
        ArrayList<GlideRecycleInterface> tmp = new ArrayList<GlideRecycleInterface>(mGlideRecycleInterfaces);
        for (GlideRecycleInterface recycleInterface : tmp) {
            recycleInterface.release();
        }
        mGlideRecycleInterfaces.clear();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouched = true;
                break;
            case MotionEvent.ACTION_MOVE:
                mIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                break;
        }

        // Only the press that starts a gesture is reported, not each move.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            AppController.getInstance().onUserTouchDown();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!mAutoRelease) return;
        releaseGlideRecycleInterface();
    }

    /**
     * Both lookups scan linearly and return the first match, falling back to entry 0 when nothing
     * matches.
     */
    private ItemType getItemType(String typeName) {
        for (ItemType item : mTotalTypes) {
            if (item.viewName.equals(typeName)) {
                return item;
            }
        }

        return mTotalTypes.get(0);
    }

    private ItemType getItemType(int type) {
        for (ItemType item : mTotalTypes) {
            if (item.viewType == type) {
                return item;
            }
        }

        return mTotalTypes.get(0);
    }

    /**
     * Needs a public constructor that takes just a Context; any reflective failure is logged and
     * yields null.
     */
    private <T> T convertToView(Class<T> tClass, Context context) {
        T tmp = null;
        try {
            Constructor<T> constructor = tClass.getConstructor(new Class[]{Context.class});
            tmp = constructor.newInstance(context);
        } catch (InvocationTargetException e) {
            DebugLog.log("yang +++ exception " + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            DebugLog.log("yang +++ exception " + e);
            e.printStackTrace();
        } catch (InstantiationException e) {
            DebugLog.log("yang +++ exception " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            DebugLog.log("yang +++ exception " + e);
            e.printStackTrace();
        }
        return tmp;
    }

    public void stopVideo() {
        // Only children currently attached are affected, so cards scrolled out of view are neither
        // stopped nor started here.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Playable) {
                ((Playable) child).stop();
            }
        }
    }

    public void startVideo() {
        // With video autoplay switched off, nothing is started.
        if (!FeatureSwitch.getInstance().isVideoAutoPlayEnabled()) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Playable) {
                ((Playable) child).play();
            }
        }
    }


    /**
     * Non-static inner class, so each entry holds a reference to its list view.
     */
    public class ItemType {
        private final String viewName;
        private final int viewType;
        private final Class cardClass;


        public ItemType(String viewName, int viewType, Class cardClass) {
            this.viewName = viewName;
            this.viewType = viewType;
            this.cardClass = cardClass;
        }
    }
}
