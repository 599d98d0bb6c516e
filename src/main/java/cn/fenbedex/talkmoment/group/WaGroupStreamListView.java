/*
 * Lists the group stream's cards and maps each CardData's priority to a card class: 0 is the
 * combination card, 1 the recommend group view, 2 the banner. Each card is created through its
 * Context constructor by reflection. Before a bind, the list stores the item's adapter index,
 * records the card for later release and hands it the shared GroupListBridge. It also tracks
 * whether the user is touching, starts or stops media on attached Playable children, and on
 * detach, unless auto-release is off, releases the recorded cards and all media.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ResultCallback3;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatScrollState;
import cn.fenbedex.talkmoment.framework.media.MediaManager;
import cn.fenbedex.talkmoment.framework.media.Playable;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.FeatureSwitch;
import unnamed.GlideRecycleInterface;

public class WaGroupStreamListView extends WaRecycleView<CardData>

{
    /**
     * When false, onDetachedFromWindow skips both the card release and MediaManager.releaseAll.
     */
    protected  boolean mAutoRelease = true;
    /**
     * Set to true on down and move, and to false on up and cancel.
     */
    public  boolean mIsTouched; //用户是否正在触摸
    private ChatScrollState mStateHandler;

    /**
     * Filled by addGlideRecycleInterface without duplicates, and emptied by
     * releaseGlideRecycleInterface.
     */
    private ArrayList<GlideRecycleInterface> mGlideRecycleInterfaces;
    /**
     * Maps each view type to a card class. initTypeArray fills it, and subclasses can override
     * that method to change the mapping.
     */
    private HashMap<Integer,  Class > mTypeMap = new HashMap<>();
    public GroupListBridge mListBridge;

    private ArrayList<CardData> mList = new ArrayList<>();

    public   WaGroupStreamListView(Context context) {
        this(context, null);
    }

    public WaGroupStreamListView(Context context, GroupListBridge listBridge) {
        super(context);
        initTypeArray();
        mGlideRecycleInterfaces = new ArrayList<>();
        // Without a bridge, a no-op one is used, so cards can always call mListBridge.
        if (listBridge == null) {
            mListBridge = new GroupListBridge() {
                @Override
                public void dispatchAction(int id, Object object) {

                }
            };
        } else {
            mListBridge = listBridge;
        }

        mStateHandler = new ChatScrollState();

        setClipChildren(false);
    }

    protected  void initTypeArray(){
        mTypeMap.put(0, WaGroupStreamCombinationCard.class);
        mTypeMap.put(1, WaGroupStreamRecommendGroupView.class);
        mTypeMap.put(2, WaGroupStreamBannerCard.class);
    }

    @Override
    protected WaBaseRecycleItem<CardData> getItemView(ViewGroup parent, int type) {
        Class targetClass = mTypeMap.get(type);
        if(targetClass == null){
            // An unmapped view type gives no item view.
            return null;
        }
        return (WaBaseRecycleItem) convertToView(targetClass,parent.getContext());
    }

    @Override
    protected List<CardData> getModelList() {
        return  mList;
    }

    @Override
    protected int getViewType(int position) {
        // The item's priority is its view type. Example: priority 2 maps to
        // WaGroupStreamBannerCard.
        return mAdapter.get(position).priority;
    }

    @Override
    protected void onBeforeBindModel(CardData item, MHolder holder) {
        item.index = mAdapter.indexOf(item);

        // The cast requires every view created from mTypeMap to be a WaGroupStreamBasicCard.
        WaGroupStreamBasicCard streamBasicCard = (WaGroupStreamBasicCard) holder.getItem();
        addGlideRecycleInterface(streamBasicCard);
        streamBasicCard.setStreamListBridge(mListBridge);
    }

    public GroupListBridge getListBridge() {
        return mListBridge;
    }

    private ResultCallback2<String> mOnAvatarClickListener;
    private ResultCallback3<CardData, Boolean> mOnItemCheckedChangeListener;



    public void setOnAvatarClickListener(ResultCallback2<String> listener) {
        mOnAvatarClickListener = listener;
    }

    public void addGlideRecycleInterface(GlideRecycleInterface glideRecycleInterface) {
        // A recycled card is bound many times but is recorded only once.
        if(mGlideRecycleInterfaces.contains(glideRecycleInterface)){
            return;
        }
        mGlideRecycleInterfaces.add(glideRecycleInterface);
    }

    public void releaseGlideRecycleInterface() {
        // The loop runs over a snapshot, so a release() call that adds to mGlideRecycleInterfaces
        // does not disturb it.
        for (final GlideRecycleInterface glideRecycleInterface: new ArrayList<>(mGlideRecycleInterfaces)) {
            glideRecycleInterface.release();
        }
        mGlideRecycleInterfaces.clear();
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                break;
        }
        // Every ACTION_DOWN notifies AppController before the event is dispatched to the list.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            AppController.getInstance().onGlobalTouchDown();
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!mAutoRelease) return;
        releaseGlideRecycleInterface();
        MediaManager.getInstance().releaseAll();
    }


    /**
     * Calls the class's public constructor that takes a Context. Each listed reflection failure is
     * logged and yields null, the same result as an unmapped type.
     */
    private <T> T convertToView(Class<T> goTargetClass, Context context) {

        T resultView = null ;

        Constructor targetConstructor = null;

        try {
            targetConstructor = goTargetClass.getConstructor(Context.class);
            resultView = (T)targetConstructor.newInstance(context);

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

        return  resultView;

    }

    /**
     * Stops every attached child that implements Playable.
     */
    public void stopVideo() {
        for (int i = 0; i < getChildCount(); i++) {
            View targetView = getChildAt(i);
            if(targetView instanceof Playable){
                Playable targetPlayable = (Playable) targetView;
                targetPlayable.stop();
            }
        }
    }

    public void startVideo() {

        // Does nothing while the feature switch disables autoplay. Otherwise it plays every
        // attached Playable child.
        if (!FeatureSwitch.getInstance().isAutoPlayEnabled())  return;
        for (int i = 0; i < getChildCount(); i++) {
            View targetView = getChildAt(i);
            if(targetView instanceof Playable){
                Playable targetPlayable = (Playable) targetView;
                targetPlayable.play();
            }
        }
    }
}
