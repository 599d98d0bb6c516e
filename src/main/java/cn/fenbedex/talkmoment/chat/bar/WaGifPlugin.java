/*
 * A GIF picker panel. A search posts the word to a neighbours service, turns each result into an
 * image URL, and shows the URLs as rows of three square tiles inside a LoadingView. Each result
 * set starts with an "action" tile that shows a loading drawable instead of an image. Tapping a
 * tile passes its URL, or "action", to the listener from setGifSelectListener, and a long press
 * previews the image. searchSeq ties each response to the latest search.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatCardInfo;
import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.EventTracker;
import unnamed.HttpClient;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImagePreviewManager;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.RequestOptions;
import unnamed.StringUtils;

public class WaGifPlugin extends ViewGroup {

    private ResultCallback<String> gifSelectListener;
    private LoadingView recyclerView;
    private WaRecycleAdapter adapter;
    private GifItemView activeItem;
    private int searchSeq;

    public void search(String word) {
        adapter.clear();
        // Each search takes a new number; a response whose number is no longer current is dropped.
        final int seq = ++searchSeq;

        recyclerView.showLoading();

            try {
                JSONObject data = new JSONObject();
                data.put("brick_id", 18762);

                JSONArray array = new JSONArray();
                array.put(word);
                // "C" holds the word as the text of a one-element JSON array.
                data.put("C", array.toString());
                data.put("size", 15);
                data.put("threshold", 0.3);


                HttpClient.post("https://chatbot.api.example/lego/engine/neighbors",
                        data.toString(), new HttpClient.ResponseCallback() {
                            @Override
                            public void onResponse(Exception error, String response) {
                                // A stale response leaves the spinner on for the newer search. The
                                // error argument is not checked: a failed response fails parsing
                                // inside parseResults, which adds nothing, and the spinner is
                                // still hidden.
                                if (seq != searchSeq) {
                                    return;
                                }
                                parseResults(response);

                                recyclerView.hideLoading();
                            }
                        }

                );

            } catch (Exception e) {

            }

    }

    /**
     * Runs the drawable choice again on the action tile bound last, if there is one.
     */
    public void stopActiveItem() {
        if (activeItem != null) {
            activeItem.animateLoading();
        }
    }

    private void parseResults(String response) {
        try {
            ArrayList<String> list = new ArrayList<>();

            // "action" goes first, so it is always the first tile of the first row.
            list.add("action");

            JSONObject jsonObject = new JSONObject(response);
            JSONArray array = jsonObject.getJSONArray("result");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                String imageResult = extractImageSrc(json.getString("R"));
                if (!StringUtils.isEmpty(imageResult)) {
                    list.add(imageResult);
                }
            }

            // Caps the list at 18 entries, which is six full rows.
            while (list.size() > 18) {
                list.remove(list.size() - 1);
            }

            // three images per row; a trailing partial row is not added
            ArrayList<GifRowData> rows = new ArrayList<>();
            GifRowData rowData = new GifRowData();
            // For example, 8 entries give two rows (entries 0-2 and 3-5), and entries 6 and 7 are
            // not shown.
            for (int i = 0; i < list.size(); i++) {
                String src = list.get(i);

                int pos = i % 3;
                if (pos == 0) {
                    rowData = new GifRowData();
                }

                rowData.urls.add(src);

                if (pos == 2) {
                    rows.add(rowData);
                }
            }

            adapter.addAll(rows);
        } catch (Exception e) {

        }
    }

    /**
     * The second card info parsed from the result text is taken as the image. Fewer than two
     * infos, or any failure, gives "", which parseResults skips.
     */
    private String extractImageSrc(String message) {
        ArrayList<ChatCardInfo> infos = ChatMessageParser.mergeNewsAndImages(message);
        if (infos.size() < 2) {
            return "";
        }

        try {
            ChatCardInfo info = infos.get(1);
            CardData cardData = new CardData(info);
            FireworksImageModel imageModel = (FireworksImageModel) cardData.getDataModel();
            JSONObject imageData = new JSONObject(imageModel.content);

            return imageData.optString("src");
        } catch (Exception e) {
            DebugLog.error("sam: extract image fail:" + e.getLocalizedMessage());
            return "";
        }
    }

    public void setGifSelectListener(ResultCallback<String> gifSelectListener) {
        this.gifSelectListener = gifSelectListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        DebugLog.debug("sam: height:" + height);
        // The LoadingView takes the panel's whole size.
        LayoutUtil.measure(recyclerView, width, height);
        DebugLog.debug("sam: recycleview height:" + recyclerView.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(recyclerView, 0, 0);
    }

    protected WaGifPlugin() {
        super(null);
    }

    /** The results are a list of rows, with a spinner over it while a search runs. */
    public WaGifPlugin(Context context) {
        super(context);
        WaRecycleView<GifRowData> list = new WaRecycleView<GifRowData>(context) {
            @Override
            protected WaBaseRecycleItem<GifRowData> getItemView(ViewGroup parent, int viewType) {
                return new WaGifRow(getContext());
            }
        };
        adapter = list.getAdapter();
        recyclerView = new LoadingView(context);
        recyclerView.setContent(list);
        addView(recyclerView);
    }

    class GifRowData {
        public ArrayList<String> urls = new ArrayList<>();
    }

    /**
     * Holds three tiles created once; rebinding a recycled row only changes their keywords and
     * images.
     */
    class WaGifRow extends WaBaseRecycleItem {

        private ArrayList<GifItemView> mGifItems = new ArrayList<>();
        private int mPadding = LayoutUtil.dp(8);
        private int mGap = LayoutUtil.dp(4);

        public WaGifRow(Context context) {
            super(context);

            for (int i = 0; i < 3; i++) {
                GifItemView gifItem = new GifItemView(getContext());
                gifItem.setSelectListener(new ResultCallback<String>() {
                    @Override
                    public void onResult(Exception error, String success) {
                        // Reads the plugin's listener at tap time, so it must be set before any
                        // tap.
                        gifSelectListener.onResult(null, success);
                    }
                });
                mGifItems.add(gifItem);
                addView(gifItem);
            }
        }

        @Override
        protected void onModelChanged(Object model) {
            GifRowData rowData = (GifRowData) model;
            // Rows are always full, so all three tiles are rebound.
            for (int i = 0; i < rowData.urls.size(); i++) {
                String url = rowData.urls.get(i);
                GifItemView gifItem = mGifItems.get(i);
                gifItem.bind(url);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Tile side is the width minus two paddings and two gaps, divided by three. For
            // example, with width 360, padding 16 and gap 8, the side is (360-32-16)/3 = 104. The
            // row adds one gap below the tiles.
            int height = (width - mPadding * 2 - mGap * 2) / 3;

            for (int i = 0; i < mGifItems.size(); i++) {
                GifItemView gifItem = mGifItems.get(i);
                LayoutUtil.measureSquare(gifItem, height);
            }

            setMeasuredDimension(width, height + mGap);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Tiles start after the left padding and are placed one side plus one gap apart.
            int left = mPadding;
            for (int i = 0; i < mGifItems.size(); i++) {
                GifItemView gifItem = mGifItems.get(i);
                LayoutUtil.layout(gifItem, left, 0);
                left += gifItem.getMeasuredWidth() + mGap;
            }
        }

    }

    class GifItemView extends FrameLayout {
        private ImageView imageView;
        /**
         * The image URL, or "action" for the loading tile; it is null until bind runs.
         */
        private String keyword;
        private ResultCallback<String> selectListener;

        public GifItemView(Context context) {
            super(context);

            imageView = new ImageView(getContext());
            // The translucent fill shows until an image loads.
            imageView.setBackgroundColor(0x33000000);
            addView(imageView);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.getInstance().track(getContext(), "input_GIFbtn_search");

                    selectListener.onResult(null, keyword);

                    if (keyword.equals("action")) {
                        animateLoading();
                    }
                }
            });

            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on the action tile is not consumed. Otherwise the URL is quoted
                    // into a {"src": ...} JSON string for the preview.
                    if (keyword.equals("action")) {
                        return false;
                    }

                    FireworksImageModel imageModel = new FireworksImageModel("{\"src\":" + JSONObject.quote(keyword) + "}");
                    ImagePreviewManager.getInstance().preview(imageModel);

                    return true;
                }
            });
        }

        private void animateLoading() {
            if (keyword.equals("action")) {
                // After 100 ms the drawable is chosen from the tile's top on screen: at 0, or at
                // 240 dp or more, the far drawable; otherwise the near one.
                AppController.getInstance().postDelayed(new DelayedTask() {
                    @Override
                    public void execute() {
                        if (LayoutUtil.getTopOnScreen(GifItemView.this) == 0 || LayoutUtil.getTopOnScreen(GifItemView.this) >= LayoutUtil.dp(240)) {
                            imageView.setImageResource(R.drawable.gif_loading_far);
                        } else {
                            imageView.setImageResource(R.drawable.gif_loading_near);
                        }
                    }
                }, 100);
            }
        }

        public void setSelectListener(ResultCallback<String> selectListener) {
            this.selectListener = selectListener;
        }

        public void bind(String url) {
            this.keyword = url;
            if (url.equals("action")) {
                // The action tile becomes the one stopActiveItem refers to.
                activeItem = GifItemView.this;
                animateLoading();
            } else {
                ImageLoader.with(getContext())
                        .load(url)
                        .apply(new RequestOptions()
                                .setOption(ImageOptions.centerCrop)
                                .build()
                        )
                        .into(imageView);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            LayoutUtil.measure(imageView, width, height);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(imageView, 0, 0);
        }
    }
}
