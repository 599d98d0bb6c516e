/*
 * Shows a white panel with a search box, a divider under it and a list of face images in rows of
 * four; a tapped image's url goes to the callback from setFaceSelectListener. Each edit to the box
 * re-arms a delayed runnable, so search runs only once typing pauses. search clears the list,
 * fetches results over HTTP and passes the "result" array to populateFaces. populateFaces pulls an
 * image src out of each entry's "R" text with extractImageSrc and groups the urls into
 * FaceRowModel rows. A counter shared by search and its response callback makes sure only the
 * newest search fills the list.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatCardInfo;
import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.EventTracker;
import unnamed.HttpClient;
import unnamed.ImageActionManager;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestOptions;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class WaFaceView extends ViewGroup {

    private cn.fenbedex.talkmoment.chat.search.SearchBarView    searchBox;
    private View                                                divider;
    private WaRecycleView<FaceRowModel>                         recyclerView;
    private WaRecycleAdapter                                    adapter;
    /**
     * Each row's cell callback forwards the tapped url here with a null error; the field is read
     * at tap time, so rows built before the listener is set still use it.
     */
    private ResultCallback<String>                              faceSelectListener;

    public WaFaceView(Context context) {
        super(context);
        super.setBackgroundColor(Color.WHITE);
        searchBox = new cn.fenbedex.talkmoment.chat.search.SearchBarView(getContext());
        searchBox.setHint("搜索表情");
        searchBox.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: search only after typing pauses
                removeCallbacks(searchRunnable);
                // Removing the pending runnable first means only the last edit of a burst counts:
                // three keystrokes 100 ms apart give one search, 300 ms after the third.
                postDelayed(searchRunnable, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addView(searchBox);
        divider = new View(getContext());
        divider.setBackgroundColor(0xFFE5E5E5);
        addView(divider);
        recyclerView = new WaRecycleView<FaceRowModel>(context) {
            @Override
            protected WaBaseRecycleItem<FaceRowModel> getItemView(ViewGroup parent, int viewType) {
                return new WaFaceRow(getContext());
            }
        };
        // Kept so search can clear the list and populateFaces can append rows without going back
        // through the recycler view.
        adapter = recyclerView.getAdapter();
        addView(recyclerView);
        // Blank 16dp header and footer views pad the top and bottom of the list.
        ViewGroup.LayoutParams hp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutUtil.dpToPx(16));
        View header = new View(getContext());
        header.setLayoutParams(hp);
        recyclerView.setHeaderView(header);
        ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutUtil.dpToPx(16));
        View footer = new View(getContext());
        footer.setLayoutParams(fp);
        recyclerView.setFooterView(footer);
    }

    public void setFaceSelectListener(ResultCallback<String> callback) {
        faceSelectListener = callback;
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the box's text when the delay ends, not the text from the keystroke that
            // scheduled it.
            search(searchBox.getText().toString());
        }
    };

    /**
     * Raised by each search; a response only fills the list if its captured number still matches.
     * Example: search A takes 1 and search B takes 2, so a late answer to A compares 1 with 2 and
     * is dropped.
     */
    private int searchSeq;

    public void search(String text) {
        // Old rows go away right away, before the new request is answered.
        adapter.clear();
        final int seq = ++searchSeq;
        // Shown once per request; the callback hides it after the try block, so it is hidden even
        // when parsing throws or the response is stale.
        AppController.getInstance().showLoading();
        // The query is URL-encoded with URLEncoder's one-argument form; uid and limit are fixed,
        // asking for at most 100 results.
        HttpClient.get("https://faces.service.example/image/battle/search/by/text?text=" + URLEncoder.encode(text) + "&uid=0&limit=100",
                new HttpClient.HttpCallback() {
            @Override
            public void onResponse(Exception error, String text) {
                // A body that is not JSON or has no "result" array throws here; the empty catch
                // leaves the list as search cleared it.
                try {
                    JSONObject json = new JSONObject(text);
                    JSONArray results = json.getJSONArray("result");
                    if (seq == searchSeq) {
                        populateFaces(results);
                    }
                }catch (Exception e) {

                }
                AppController.getInstance().hideLoading();
            }
        });
    }

    private void populateFaces(JSONArray jsonArray) {
        try {
            ArrayList<String> allUrls = new ArrayList<>();
            // A missing "R" key makes getString throw, which skips addAll, so no rows appear for
            // that response.
            for(int i = 0; i < jsonArray.length(); ++i){
                JSONObject object = jsonArray.getJSONObject(i);
                String text = object.getString("R");
                String url = extractImageSrc(text);
                // Entries with no image src are dropped before grouping, so they leave no gap in a
                // row.
                if (!StringUtils.isEmpty(url)) {
                    allUrls.add(url);
                }
            }
            // Group the urls into rows of four; the last row holds what is left
            FaceRowModel row = new FaceRowModel();
            ArrayList<FaceRowModel> rowModels = new ArrayList<>();
            for(int i = 0; i < allUrls.size(); ++i) {
                String url = allUrls.get(i);
                // Index 0, 4, 8 and so on starts a fresh row.
                if (i % 4 == 0) {
                    row = new FaceRowModel();
                }
                row.urls.add(url);
                // For example, 10 urls give rows for indices 0-3, 4-7 and 8-9.
                if (i % 4 == 3 || i == allUrls.size() - 1) {
                    rowModels.add(row);
                }
            }
            // Appends to the list that search already cleared.
            adapter.addAll(rowModels);
        } catch (Exception e) {

        }
    }

    /**
     * Parses the text as a chat message and uses only the first card. That card's model must be an
     * image model whose content is JSON; a different model type makes the cast throw. Each
     * failure, no cards, or a missing "src" key gives "".
     */
    private String extractImageSrc(String text) {
        ArrayList<ChatCardInfo> allModels = ChatMessageParser.mergeNewsAndImages(text);
        if (allModels.size() >= 1) {
            try {
                CardData data = new CardData(allModels.get(0));
                FireworksImageModel model = (FireworksImageModel)data.getDataModel();
                JSONObject o = new JSONObject(model.content);
                return o.optString("src");
            } catch (Exception e) {
                DebugLog.log("jdoe: extract image fail:" + e.getLocalizedMessage());
                return "";
            }
        }
        return "";
    }

    /**
     * A single image cell: bindImage stores the url, a tap logs a tracking event and then passes
     * the url to clickCallback, and a long press passes it to ImageActionManager.
     */
    class FaceCell extends FrameLayout{

        public FaceCell(Context context) {
            super(context);
            imageView = new ImageView(getContext());
            addView(imageView);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.getInstance().trackEvent(getContext(), "input_heartbtn_search");
                    clickCallback.onResult(null, imageUrl);
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // When the url equals "action", the long press returns false and is left
                    // unconsumed.
                    if (imageUrl.equals("action")) {
                        return false;
                    }
                    // JSONObject.quote escapes the url, giving the same {"src": ...} shape that
                    // extractImageSrc reads.
                    FireworksImageModel model = new FireworksImageModel("{\"src\":" + JSONObject.quote(imageUrl) + "}");
                    ImageActionManager.getInstance().onImageLongClick(model);
                    return true;
                }
            });
        }

        private ResultCallback<String>  clickCallback;

        public void setClickCallback(ResultCallback<String> cb) {
            clickCallback = cb;
        }

        private String  imageUrl;

        public void bindImage(String url) {
            imageUrl = url;
            ImageRequestOptions options = new ImageRequestOptions().withCache(ImageOptions.DEFAULT_CACHE);
            ImageLoader.with(getContext())
                    .load(url)
                    .apply(options)
                    .into(imageView);
        }

        private ImageView imageView;
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The image is measured to fill the whole cell and laid out at its top-left corner.
            LayoutUtil.measureExact(imageView, width, height);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layoutView(imageView, 0, 0);
        }
    }

    class FaceRowModel {
        public ArrayList<String>    urls = new ArrayList<>();
    }

    /**
     * Always holds four cells, created once and rebound on recycling.
     */
    class WaFaceRow extends WaBaseRecycleItem<FaceRowModel> {

        /**
         * Creates four cells once; onModelChanged only rebinds them, so a row never adds or
         * removes child views.
         */
        public WaFaceRow(Context context) {
            super(context);
            for(int i = 0; i < 4; ++i) {
                FaceCell cell = new FaceCell(getContext());
                cell.setClickCallback(new ResultCallback<String>() {
                    @Override
                    public void onResult(Exception exception, String s) {
                        faceSelectListener.onResult(null, s);
                    }
                });
                mFaceItems.add(cell);
                addView(cell);
            }
        }

        @Override
        protected void onModelChanged(FaceRowModel model) {
            // The last row may be short: its cells without a url are hidden.
            for(int i = 0; i < mFaceItems.size(); ++i) {
                // INVISIBLE keeps those cells in place and they are not rebound: a row with 2 urls
                // shows cells 0 and 1, while cells 2 and 3 are hidden but still hold their old
                // images.
                mFaceItems.get(i).setVisibility(i < model.urls.size() ? VISIBLE : INVISIBLE);
            }
            for(int i = 0; i < model.urls.size(); ++i) {
                String url = model.urls.get(i);
                mFaceItems.get(i).bindImage(url);
            }
        }

        private ArrayList<FaceCell> mFaceItems = new ArrayList<>();
        private int mPadding = LayoutUtil.dpToPx(8);
        private int mGap = LayoutUtil.dpToPx(4);

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width minus three paddings and three gaps, split four ways. With width 1080,
            // mPadding 24 and mGap 12 in pixels: (1080 - 72 - 36) / 4 = 243.
            int cellSize = (width - 3 * mPadding - 3 * mGap) / 4;
            for(int i = 0; i < mFaceItems.size(); ++i) {
                FaceCell cell = mFaceItems.get(i);
                LayoutUtil.measureSquare(cell, cellSize);
            }
            // The extra mGap in the height is the vertical space under each row.
            setMeasuredDimension(width, cellSize + mGap);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Cells start one padding from the left and step by cell width plus gap. With the
            // numbers above they sit at 24, 279, 534 and 789, so the last ends at 1032 and leaves
            // 48 pixels, two paddings, on the right.
            int offset = mPadding;
            for(int i = 0; i < mFaceItems.size(); ++i) {
                FaceCell cell = mFaceItems.get(i);
                LayoutUtil.layoutView(cell, offset, 0);
                offset += (cell.getMeasuredWidth() + mGap);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so the box takes its own natural height.
        searchBox.measure(width, 0);
        LayoutUtil.measureExact(divider, width, LayoutUtil.dpToPx(1));
        // The list fills all of the height below the search box.
        LayoutUtil.measureExact(recyclerView, width, height - searchBox.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutView(searchBox, 0, 0);
        // The divider is placed over the bottom 1dp of the search box; it is added after the box,
        // so it is drawn on top of it.
        LayoutUtil.layoutView(divider, 0, searchBox.getMeasuredHeight() - divider.getMeasuredHeight());
        LayoutUtil.layoutView(recyclerView, 0, searchBox.getMeasuredHeight());
    }
}
