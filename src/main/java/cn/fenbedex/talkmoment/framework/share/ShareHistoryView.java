/*
 * Lists share history under a title bar, with a header card laid over the top of the list. getData
 * requests per-share counts for the current user, stores them in shareNumMap by id, and then calls
 * bindShareNumbers. bindShareNumbers writes each count as JSON into the matching list model, saves
 * the model, and refreshes the adapter. Measuring gives the list all the height left below the
 * title bar.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.chat.data.WaShareHistoryNumModel;
import cn.fenbedex.talkmoment.chat.list.WaNewLineCard;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.Logger2;
import unnamed.UserManager;

public class ShareHistoryView extends FrameLayout {

    private TitleBar2 titleBar;
    private WaRecycleAdapter adapter;
    private WaPullRecycleView recyclerView;
    private WaNewLineCard headerCard;

    /**
     * Keyed by the count model's id, matched against each list item's mShareId. A later response
     * overwrites entries with the same id, and entries are kept from one fetch to the next.
     */
    private HashMap<Long, WaShareHistoryNumModel> shareNumMap = new HashMap<>();
    private int topOffset;
    protected ShareHistoryView(){
        super(null);
    }

    private void getData(){

        try {
            JSONObject params = new JSONObject();
            Logger2.log("avatar request avatarHat data="+params.toString());
            HttpClient.get("https://chatbot.api.example/share/dialog/list?uid=" + UserManager.getInstance().getUid(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String s) {
                    // A null body returns without any change. A nonzero err_no skips the rebind. A
                    // parse error is swallowed, keeping any entries already put and skipping the
                    // rebind.
                    if( s==null) {
                        return;
                    }

                    try{
                        JSONObject jsonObject = new JSONObject(s);
                        int code = jsonObject.getInt("err_no");
                        if(  code==0){
                            JSONArray array = jsonObject.getJSONArray("result");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                WaShareHistoryNumModel model = JsonMapper.fromJson(WaShareHistoryNumModel.class, item.toString());
                                shareNumMap.put(model.id, model);
                            }

                            bindShareNumbers();
                        }
                    }catch (Exception err){

                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void bindShareNumbers(){
        // An item whose share id has no entry gets the JSON form of null as its mNumData.
        for (WaShareHistoryModel item: (WaRecycleAdapter<WaShareHistoryModel,?>)adapter){
            item.mNumData = JsonMapper.toJson(shareNumMap.get(item.mShareId));
            // Each model is saved through update one by one, and the adapter is refreshed once at
            // the end.
            WaShareHistoryModel.update(item);
        }

        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The title bar is measured with a 0 height spec. The list receives the remaining height
        // below getTitleBarHeight().
        LayoutUtil.measure(titleBar, width, 0);
        LayoutUtil.measure(recyclerView, width, height - titleBar.getTitleBarHeight());
        headerCard.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        LayoutUtil.layout(titleBar, 0, 0);
        top = titleBar.getTitleBarHeight();

        LayoutUtil.layout(recyclerView, 0, top);
        // The header card is centered horizontally, topOffset below the title bar, so it overlaps
        // the top of the list.
        LayoutUtil.layout(headerCard, (getMeasuredWidth()-headerCard.getMeasuredWidth())/2, top + topOffset);
    }
}
