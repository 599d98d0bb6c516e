/*
 * Full-screen page for redeeming a collected reward. Under a transparent title bar it shows the
 * reward's round icon, its name with an owned/required count, and a scrolling grid with one slot
 * per required fragment, lit for each owned one. The constructor builds everything from the passed
 * RankItem, then refreshItem fetches the server copy; for the logged-in user it relabels the
 * title, updates the grid and button, and replaces rankItem. A tap on the enabled button
 * screenshots the page, uploads it as a PNG and posts its URL. The success dialog then sends the
 * exchange request; on success this opens a private chat carrying that URL and closes the page.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.PageManager;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.chatbean.RewardItemManager;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.topic.rank.RankItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardExchangeView extends FrameLayout{

    private TitleBar2 titleBar;
    private ScrollView scrollView;
    private SlotGrid slotGrid;
    private TextView tipText;
    private Button exchangeButton;
    /**
     * Height of the exchange button. Together with margin, it also sets how far the button sits
     * above the page bottom.
     */
    private  int bottomSpace;

    private  int margin;
    private int contentWidth;
    private int contentHeight;

    private int footerHeight;
    /**
     * Height in px over which roundedGradientBackground blends its two colours. With CLAMP,
     * anything below that height is filled with the end colour.
     */
    private int gradientHeight;

    // 奖励自己的头像、姓名和是否集齐
    private ImageView iconView;
    private TextView titleText;
    private  int imageSize;

    /**
     * Used as a spacing unit. Whole and half multiples separate the title bar, icon, title and
     * grid, and half of it is added to every grid row.
     */
    private  int statusBarHeight ;
    /**
     * Side length of each square slot in the grid.
     */
    private  int cellSize;
    /**
     * Vertical gap between grid rows in onLayout.
     */
    private  int cellGap;
    /**
     * Horizontal gap between slots and the left inset of each row. Each border rectangle is also
     * padded by it above and below the cells.
     */
    private  int cellMargin;

    /**
     * Starts as the item passed in and is replaced by refreshItem with the server copy. The click
     * check and exchangeItem read it, and each SlotView loads its chip icon from it when
     * constructed.
     */
    private RankItem  rankItem;

    public RewardExchangeView(@NonNull Context context, RankItem rankItem) {
        super(context);
        this.rankItem = rankItem;
        // Every dp size is converted here, before any child is built, because the child
        // constructors and the measure and layout code read these fields.
        imageSize = ViewUtils.dp(70);
        margin = ViewUtils.dp(20) ;
        contentWidth = ViewUtils.dp(298);
        contentHeight = ViewUtils.dp(288);
        cellSize = ViewUtils.dp(52);
        cellGap = ViewUtils.dp(22);
        cellMargin = ViewUtils.dp(6);
        bottomSpace = ViewUtils.dp(48);
        footerHeight = ViewUtils.dp(160);
        gradientHeight = ViewUtils.dp(32);
        statusBarHeight = ViewUtils.getStatusBarHeight();

        titleBar = new  TitleBar2(context);
        titleBar.setTitle("奖品兑换");
        titleBar.setBgAlpha(0);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        addView(titleBar);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.disover_sips);
        CircleTransform circleTransform = new CircleTransform(WaApplication.appContext, imageSize);
        // The reward icon is loaded from the item's icon URL with a placeholder and cropped to a
        // circle sized imageSize.
        ImageLoader.with(getContext()).load(rankItem.icon).apply(new RequestOptions()
                .placeholder(R.drawable.placeholder_prize).setImageOptions(ImageOptions.CIRCLE_CROP).setTransform(circleTransform))
                .into(iconView);
        addView(iconView);

        titleText = new TextView(context);
        // Shown as name(owned/required). For example, 3 of 10 fragments reads name(3/10).
        // refreshItem rewrites this text with the server values.
        titleText.setText(this.rankItem.name + "("+this.rankItem.owned+"/"+this.rankItem.required+")");
        titleText.setTextSize(14);
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setGravity(Gravity.CENTER);
        addView(titleText);

        scrollView = new ScrollView(context);
        addView(scrollView);

        // The grid is the scroll view's only child, so rows taller than the measured scroll height
        // can be scrolled.
        slotGrid = new SlotGrid(context, rankItem);
        scrollView.addView(slotGrid);

        tipText = new TextView(context);
        tipText.setText("恭喜你! 已经集齐碎片");
        tipText.setTextSize(14);
        tipText.setTextColor(0xFFFF7A00);
        tipText.setGravity(Gravity.CENTER);
        tipText.setBackground(roundedGradientBackground(8, 0x5A3E2DC9, 0x5A2C46E0));
        // Starts hidden. refreshItem is the only code shown that makes it visible, and only when
        // the server copy reports the set as complete.
        tipText.setVisibility(View.GONE);
        addView(tipText);

        exchangeButton = new Button(context);
        exchangeButton.setText("立即兑换>");
        exchangeButton.setGravity(Gravity.CENTER);
        exchangeButton.setTextSize(16);
        exchangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares the current rankItem, so after refreshItem the server counts decide
                // whether the button works.
                if(RewardExchangeView.this.rankItem.owned < RewardExchangeView.this.rankItem.required ) {
                    JsonUtil.showToast(context, "暂未集齐" + RewardExchangeView.this.rankItem.name + "碎片");
                } else {   // 可以兑换

                    // Disabled before the asynchronous upload starts so repeated taps cannot start
                    // a second upload. It is re-enabled in showSuccessDialog once the post
                    // succeeds, or when the post fails.
                    disableExchange();

                    // Captures the whole view at screen size. The bitmap is compressed to PNG, a
                    // lossless format that ignores the quality value of 100, and the bytes are
                    // handed to the uploader.
                    Bitmap bitmap = WaBitmapUtil.getViewScreenShot(RewardExchangeView.this, null, ViewUtils.getScreenWidth(), ViewUtils.getScreenHeight());

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                    QiniuUploader.getInstance().uploadImageBytes(bos.toByteArray(),
                            new QiniuUploader.ResultCallback() {
                                @Override
                                public void onResult(final String resUrl) {
                                    // The uploaded URL is wrapped as {"src": url} and posted
                                    // together with one fixed tag. On an error the button is
                                    // re-enabled and a toast is shown. On success the same URL
                                    // goes to showSuccessDialog.
                                    String content = "{\"src\": \"" + resUrl + "\"}";
                                    ArrayList<String> tags = new ArrayList<>();

                                    tags.add("7cdea53cf357d0cb9a246580818fa804");

                                    FansGroupManager.getInstance().postMultiLego(
                                            content,
                                            tags,
                                            2,
                                            -1,
                                            new ResultCallback<JSONObject>() {
                                                @Override
                                                public void onResult(Exception e, JSONObject error) {
                                                    if(e != null){
                                                        enableExchange();
                                                        JsonUtil.showToast(context, "晒奖品失败");
                                                        return;
                                                    }
                                                    showSuccessDialog(resUrl);
                                                }
                                            }
                                    );
                                }
                            }
                    );
                }
            }
        });
        addView(exchangeButton);

        // The initial button state follows the counts that were passed in. refreshItem may change
        // it once the server answers.
        if(this.rankItem.owned < this.rankItem.required ) {
            disableExchange();
        }else {
            enableExchange();
        }

        this.setBackgroundColor(0xFF170E47);
        // Requests the server copy of this reward, keyed by the item's name.
        refreshItem(rankItem.name);
    }

    private void refreshItem(String type) {
        RewardItemManager.getInstance().queryItem(type, new ResultCallback2<JSONObject>() {
            @Override
            public void onResult(JSONObject obj) {
                // A null response leaves the page as it was built from the passed item.
                if(null == obj) return;

                try {
                    RankItem tmp = null;
                    JSONObject my = obj;
                    // A record is applied only when its uid equals the logged-in user's; any other
                    // record is ignored. Every field is read before any view changes, so a missing
                    // key throws JSONException into the catch and leaves the title, button, grid
                    // and rankItem untouched.
                    if(UserManager.getInstance().getUid() == my.getInt("uid")) {
                        tmp = new  RankItem();
                        tmp.type = my.getString("type");
                        tmp.order = my.getInt("order");
                        tmp.name = my.getString("name");
                        tmp.owned = my.getInt("owned");   // owned
                        tmp.required = my.getInt("required");  // required
                        tmp.icon = my.getString("icon");
                        tmp.chipIcon = my.getString("chip_icon");

                        titleText.setText(tmp.name + "("+ tmp.owned+"/"+tmp.required+")");
                        // An incomplete set disables the button. A complete set enables it and
                        // shows the congratulation tip.
                        if(tmp.owned < tmp.required) {
                            disableExchange();
                        } else {
                            enableExchange();
                            tipText.setVisibility(View.VISIBLE);
                        }

                        // The grid is updated before rankItem is replaced, so inside updateSlots
                        // the outer rankItem field still holds the previous item.
                        slotGrid.updateSlots(tmp);
                        rankItem = tmp;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return;
            }
        });

    }

    /**
     * Grid of SlotViews, five per row, with a rounded border drawn around each full row. The
     * number of slots is fixed at construction to the item's required count.
     */
    class SlotGrid extends FrameLayout {
        private int requiredCount;
        private int ownedCount;
        private Paint borderPaint;
        private float cornerRadius; // 圆角半径
        private int borderWidth;    // 边框宽度

        public SlotGrid(@NonNull Context context, RankItem rankItem) {
            super(context);
            setWillNotDraw(false); // 确保 onDraw 被调用

            this.ownedCount = rankItem.owned;
            this.requiredCount = rankItem.required;

            // 按所需数量创建slot
            for (int i = 0; i < requiredCount; i++) {
                // Slots are created in order, so only the first ownedCount slots show a chip icon
                // and the rest show just their background. For example, owned 3 of required 5
                // lights slots 0 to 2.
                SlotView slot = new SlotView(context);
                // 使用传入的ownedCount决定是否显示icon
                if (i < ownedCount) {
                    slot.setIconVisibility(VISIBLE); // 显示icon
                }
                addView(slot);
            }

            // 初始化边框绘制用的Paint
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(0xFF322B5E); // 边框颜色
            borderPaint.setStyle(Paint.Style.STROKE);
            // The stroke is 2 dp wide while the rectangles in onDraw are inset by borderWidth (1
            // dp), half the stroke. Because a stroke is centred on its path, the outer edge of
            // each line lands on the view's edge.
            borderPaint.setStrokeWidth(ViewUtils.dp(2)); // 边框宽度

            cornerRadius = ViewUtils.dp(12); // 圆角半径
            borderWidth = ViewUtils.dp(1);
        }

        public void updateSlots(RankItem item) {
            boolean isLoadIcon = false;

            // The counts are refreshed and new icons are loaded only when the outer rankItem's
            // chipIcon is null. Otherwise the loop lights slots using the counts from construction
            // and leaves the icons as they are.
            if(rankItem.chipIcon ==null) {
                this.requiredCount = item.required;
                this.ownedCount = item.owned;
                isLoadIcon = true;
            }

            // Bounding the loop by getChildCount keeps a larger required count from indexing past
            // the slots built in the constructor. No slots are added or removed here, and icons
            // are only ever switched on.
            for (int i = 0; i < requiredCount && i < getChildCount(); i++) {
                SlotView slot = (SlotView) getChildAt(i);
                if (i < ownedCount) {
                    slot.setIconVisibility(VISIBLE); // 显示icon
                    if(isLoadIcon) {
                        slot.loadIcon(item);
                    }
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = contentWidth;
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                // Every child is measured as a cellSize square. The width is always contentWidth,
                // whatever the parent's spec.
                ViewUtils.measure(child, cellSize, cellSize);

                // Height grows once for each row of five that is started, by 66 dp plus half the
                // status bar. For example, 7 children start rows at indices 0 and 5, giving 2 ×
                // (66 dp + sb/2).
                if (i % 5 == 0) {
                    height += ViewUtils.dp(56 + 10) + statusBarHeight/2;
                }
            }

            setMeasuredDimension(maxWidth, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int left = cellMargin;
            int top = ViewUtils.dp(7);

            // The 1-based counter makes every fifth slot end a row. Within a row, left advances by
            // cellSize + cellMargin, so slots start at 6, 64, 122, 180 and 238 dp, and the last
            // one ends at 290 dp inside the 298 dp width. After slots 5, 10 and so on, left resets
            // and top moves down by cellSize + cellGap.
            for (int i = 1; i <= getChildCount(); i++) {
                View child = getChildAt(i-1);
                ViewUtils.layout(child, left, top);

                if (i % 5 == 0) {
                    left = cellMargin;
                    top += cellSize +  cellGap;
                } else {
                    left += cellSize + cellMargin;
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float top = borderWidth;
            // One rectangle is drawn per full row of five, using integer division. For example, 12
            // required slots draw 2 rectangles.
            for (int row = 0; row < (requiredCount / 5); row++) {
                // 每行绘制一个圆角矩形边框
                RectF rectF = new RectF(
                        borderWidth,
                        top,
                        contentWidth - borderWidth,
                        cellMargin*2 + top + cellSize
                );
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, borderPaint);

                // Each rectangle is cellSize + 2·cellMargin = 64 dp tall. The next one starts
                // 2·borderWidth + 64 dp + sb/2 lower, which is the same 66 dp plus half the status
                // bar that onMeasure adds per row.
                top += (float) (borderWidth*2 + cellSize + cellMargin*2 + statusBarHeight/2);
            }
        }
    }

    /**
     * One square cell: a translucent white rounded background with the chip icon on top, both
     * cellSize square. The icon starts GONE, and SlotGrid decides when to show it.
     */
    class SlotView extends FrameLayout{
        private View bgView;
        private ImageView chipIcon;

        public SlotView(@NonNull Context context) {
            super(context);

            bgView = new View(context);
            bgView.setBackground(roundedBackground());
            addView(bgView);

            chipIcon = new ImageView(context);
            chipIcon.setVisibility(GONE);

            // Each slot loads the outer rankItem's chip icon while it is built, so every slot
            // already holds the image and only its visibility decides whether it appears.
            DebugLog.log( "debug","icon:"+rankItem.chipIcon);
            loadIcon(rankItem);

            addView(chipIcon);
        }

        public void setIconVisibility(int visibility) {
            chipIcon.setVisibility(visibility);
        }

        /**
         * Loads the given item's chip icon, cropped to a circle. updateSlots calls this when it
         * refreshes the counts.
         */
        public void loadIcon(RankItem item) {
            ImageLoader.with(getContext()).load(item.chipIcon).apply(new RequestOptions().setImageOptions(ImageOptions.CIRCLE_CROP))
                    .into(chipIcon);
        }

        private Drawable roundedBackground() {
            int radius = ViewUtils.dp(5);
            // RoundRectShape takes eight values, an x and a y radius for each corner, so all four
            // corners are rounded by 5 dp.
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
            shapeDrawable.getPaint().setColor(0x26FFFFFF);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
            return shapeDrawable;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = cellSize;
            ViewUtils.measure(bgView, size, size);
            ViewUtils.measure(chipIcon,  size, size);
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            ViewUtils.layout(bgView, 0,  0);
            ViewUtils.layout(chipIcon, 0,  0);
        }
    }

    private Drawable roundedGradientBackground(int radius, int startColor, int endColor) {
        // The radius arrives in dp and is converted to px here. enableExchange passes 0 for square
        // corners, and tipText passes 8.
        radius = ViewUtils.dp(radius);
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        // The gradient runs vertically from startColor at y = 0 to endColor at gradientHeight.
        // Taller views continue in endColor.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, gradientHeight,
                new int[]{startColor, endColor},
                null, Shader.TileMode.CLAMP);
        shapeDrawable.getPaint().setShader(linearGradient);

        return shapeDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measure(titleBar, widthSize, 0);
        ViewUtils.measure(iconView, imageSize, imageSize);
        ViewUtils.measure(titleText, widthSize, margin);
        // The given height is used here, because getMeasuredHeight() would return the value
        // stored by the previous pass. The amount subtracted equals the space onLayout puts
        // above the scroll view: title bar + sb + image + sb/2 + margin + sb.
        ViewUtils.measure(scrollView,  contentWidth, heightSize - margin - imageSize -titleBar.getMeasuredHeight() - statusBarHeight*2 - (statusBarHeight/2));
        // The button is measured contentWidth by bottomSpace, 298 × 48 dp.
        ViewUtils.measure(exchangeButton, contentWidth, bottomSpace);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getMeasuredWidth();

        ViewUtils.layout(titleBar, 0, 0);

        // 奖励自己的头像、姓名和碎片数
        int x = (w - imageSize)/2;
        // The icon is centred horizontally and placed one status-bar height below the title bar.
        int y = titleBar.getMeasuredHeight() + statusBarHeight;
        ViewUtils.layout(iconView, x, y);

        x = 0;
        // The title line starts half a status bar below the icon and spans the full width, so its
        // CENTER gravity centres the text.
        y = y+ (imageSize + statusBarHeight/2);
        ViewUtils.layout(titleText, x, y);

        // The scroll view and the button share the centred content column. For example, a 1080 px
        // view with an 894 px column gives x = 93.
        x = (w - contentWidth)/2;
        y += (margin + statusBarHeight * 1);
        ViewUtils.layout(scrollView, x, y);
        // The exchange button sits at the foot of the page, over the end of the slot list.
        ViewUtils.layout(exchangeButton, x, getMeasuredHeight() - bottomSpace - margin);
    }

    //----------------------------------------------------------------


    private void disableExchange() {
        // setEnabled(false) is what blocks clicks. The dark flat fill and nearly transparent text
        // only mark the state visually.
        exchangeButton.setEnabled(false);
        exchangeButton.setBackgroundColor(0xFF322B5E);
        exchangeButton.setTextColor(0x18FFFFFF);
    }

    private void enableExchange() {
        // Restores clicks and white text and sets a blue gradient with square corners. Each call
        // builds a new drawable.
        exchangeButton.setEnabled(true);
        exchangeButton.setTextColor(0xFFFFFFFF);
        exchangeButton.setBackground(roundedGradientBackground(0, 0xFF117BFD , 0xFF18A5FF));
    }

    private void showSuccessDialog(final String url) {
        // Reached only after the image post succeeds. It re-enables the button, then shows a
        // dialog whose action button calls exchangeItem with the uploaded URL. The dialog is shown
        // through PageManager with a null listener.
        enableExchange();

        DialogBuilder dialogBuilder = new DialogBuilder(getContext());
        dialogBuilder.setActionText("好的");
        dialogBuilder.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exchangeItem(url);
            }
        });

        final TextView dialogView = new TextView(getContext());
        dialogView.setText("已帮你晒过奖品啦\n现在帮你转接NPC小姐姐");
        dialogView.setTextSize(18);
        dialogView.setGravity(Gravity.CENTER);
        dialogView.setPadding(0, ViewLayoutUtils.dp(getContext(), 16), 0, ViewLayoutUtils.dp(getContext(), 16));
        dialogView.setTextColor(getResources().getColor(R.color.black_87));

        dialogBuilder.setContentView(dialogView);

        PageManager.getInstance().showDialog(dialogBuilder, null);
    }

    private void exchangeItem(final String url) {
        JSONObject exchange;
        try {
            // The request is built from the current rankItem with a count of 1 and the logged-in
            // uid. A JSONException while building it skips the request entirely.
            exchange = new JSONObject();
            exchange.put("uid", UserManager.getInstance().getUid());
            exchange.put("type", rankItem.type);
            exchange.put("order", rankItem.order);
            exchange.put("name", rankItem.name);
            exchange.put("count", 1);


            RewardItemManager.getInstance().exchange(exchange, new ResultCallback2<JSONObject>() {
                @Override
                public void onResult(JSONObject obj) {
                    try {
                        // The loading indicator is hidden first, on every response, before the
                        // result is examined.
                        PageManager.getInstance().hideLoading();

                        if (null != obj) {
                            JSONObject msg = obj.getJSONObject("error");
                            int error = msg.getInt("err_code");
                            // A null response does nothing more. A non-zero err_code shows err_msg
                            // as a toast. A zero err_code continues only if the response holds an
                            // int owned field; otherwise getInt throws, the catch runs, and
                            // postShareCard is skipped.
                            if (0 != error) {
                                JsonUtil.showToast(getContext(), msg.getString("err_msg"));
                            } else {
                                // 返回中须带有 owned 字段
                                obj.getInt("owned");

                                //   自动向NPC小姐姐发送图片
                                postShareCard(url);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postShareCard(String url) {
        try {
            JSONObject send = new JSONObject();
            // The same uid is written into the extra JSON and passed to openPrivateChat. The URL
            // travels only in that extra JSON, which is set before the chat opens.
            send.put("uid", 101357);
            send.put("url", url);

            TalkManager.getInstance().setExtraJson(send);
            TalkManager.getInstance()
                    .openPrivateChat(
                            getContext(),
                            101357,
                            "小太阳☀",
                            "http://image.example/user/avatar/073b436f"
                                    + "75ceecf2eb9bbaf559242f97"
                    );

            // Runs after openPrivateChat. If building the JSON throws, the chat does not open and
            // the page does not close.
            PageManager.getInstance().finishCurrentPage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
