/*
 * Builds a fixed-size share card for a fans group in a big or small variant, chosen once in the
 * constructor. It shows a header image with a dark top fade and tip, a ringed round avatar
 * overlapping the header's bottom edge, name, intro, join/enter and private-chat buttons, a grid
 * of the group's top posts and, on the big card, a logo. The constructor creates every child and
 * fixes all dimensions; setModel then applies the group's theme colours, button state, images and
 * text, and requests the top posts. onMeasure and onLayout place children at fixed dp offsets.
 * enableQrcode swaps the buttons for a QR image and must follow setModel because it reads the
 * group id.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import com.bumptech.glide.load.DataSource;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import unnamed.BitmapUtils;
import unnamed.CircleTransform;
import unnamed.ColorHelper;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestListener;
import unnamed.ImageRequestManager;
import unnamed.ImageTarget;
import unnamed.LayoutUtil;
import unnamed.LoadError;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.Transition;
import unnamed.UrlUtils;
import unnamed.UserManager;

public class WaShareUserCard extends WaBaseRecycleItem<FansGroupModel>{

    /**
     * Picks the variant for the card's whole life; every size below, the logo and chat button
     * visibility, and the whole-card click depend on it.
     */
    private boolean mIsBig;
    private int mWidth;
    private int mHeight;

    private int mHeaderBgWidth;
    private int mHeaderBgHeight;

    private int mAvatarSize;
    /**
     * How far the avatar ring hangs below the header's bottom edge; used in onLayout.
     */
    private int mAvatarOverflow;

    /**
     * Fixed top offset of the join button; the chat button, QR image and post grid are positioned
     * from the button's bounds.
     */
    private int mJoinTop;
    private int mButtonHeight;

    // 左上角标题
    private ImageView mHeaderBg;
    private View mTopMask;
    private TextView mTip;

    private View mAvatarBg;
    private ImageView mAvatar;

    private TextView mNameView;
    private TextView mDescView;
    private TextView mJoinGroup;
    private TextView mChatBtn;
    private ImageView mCodeView;

    private FansImageGridView mTopLegoView;

    private ImageView mLogoView;

    /**
     * Two button looks swapped when membership changes: a filled gradient for join and a stroked
     * outline for enter; setModel tints both from the theme.
     */
    private GradientDrawable mJoinBg;
    private GradientDrawable mEnterBg;

    /**
     * Set only by the last-resort decode path in setModel, and kept so release can recycle it.
     */
    private Bitmap mBitmap;

    /**
     * Read by the click listeners at click time, so setModel must have run before any click.
     */
    private FansGroupModel mModel;

    public WaShareUserCard(Context context, boolean mIsBig) {
        super(context);
        this.mIsBig = mIsBig;

        if(mIsBig){ // 大卡片
            mWidth = LayoutUtil.dp(300);
            mHeight = LayoutUtil.dp(465);

            mHeaderBgWidth = mWidth;
            mHeaderBgHeight = LayoutUtil.dp(144);

            mAvatarSize = LayoutUtil.dp(96);
            mAvatarOverflow = LayoutUtil.dp(20);

            mJoinTop = LayoutUtil.dp(263);
            mButtonHeight = LayoutUtil.dp(42);

        } else { // 小卡片
            mWidth = LayoutUtil.dp(216);
            mHeight = LayoutUtil.dp(288);

            mHeaderBgWidth = mWidth;
            mHeaderBgHeight = LayoutUtil.dp(100);

            mAvatarSize = LayoutUtil.dp(56);
            mAvatarOverflow = LayoutUtil.dp(12);

            mJoinTop = LayoutUtil.dp(170);
            mButtonHeight = LayoutUtil.dp(32);
        }

        // White rounded background holds until setModel repaints it in the theme colour with the
        // same 8dp radius.
        LayoutUtil.setRoundBackground(this, Color.WHITE, LayoutUtil.dp(8));

        mHeaderBg = new ImageView(getContext());
        mHeaderBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(mHeaderBg);

        mTopMask = new View(getContext());
        this.addView(mTopMask);

        GradientDrawable gradientDrawable = new GradientDrawable();
        int radius = LayoutUtil.dp(8);
        // Radii are x/y pairs for top-left, top-right, bottom-right, bottom-left, so only the top
        // corners follow the card's 8dp rounding.
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        // Fades from about 40% black (0x66 = 102 of 255) at the top to transparent, so the white
        // tip text stays readable over any header image.
        gradientDrawable.setColors(new int[]{0x66000000, 0x00000000});
        mTopMask.setBackground(gradientDrawable);

        // Tip
        mTip = new TextView(getContext());
        mTip.setTextColor(Color.WHITE);
        mTip.setTextSize(12);
        mTip.getPaint().setFakeBoldText(true);
        mTip.setShadowLayer(2, 0, 2, 0x14000000);
        this.addView(mTip);

        mAvatarBg = new View(getContext());
        // The 50dp radius is at least half of either ring's side (100dp big, 60dp small, see
        // onMeasure), so the white ring is round.
        LayoutUtil.setRoundBackground(mAvatarBg, Color.WHITE, LayoutUtil.dp(50));
        this.addView(mAvatarBg);

        mAvatar = new BorderImageView(getContext());
        this.addView(mAvatar);

        mNameView = new TextView(getContext());
        mNameView.setTextSize(26);
        mNameView.setTextColor(0xff424242);
        mNameView.getPaint().setFakeBoldText(true);
        mNameView.setSingleLine();
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(mNameView);

        // Desc
        mDescView = new TextView(getContext());
        mDescView.setTextSize(15);
        mDescView.setTextColor(0xffa6a6a6);
        mDescView.setSingleLine(true);
        mDescView.setEllipsize(TextUtils.TruncateAt.END);
        mDescView.setGravity(Gravity.CENTER);
        this.addView(mDescView);

        // join group
        mJoinGroup = new TextView(getContext());
        mJoinGroup.setTextColor(Color.WHITE);
        mJoinGroup.setTextSize(16);
        mJoinGroup.setGravity(Gravity.CENTER);
        // Login is checked first on every click; a joined group opens directly, otherwise the join
        // dialog runs and reports the outcome through its callback.
        mJoinGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                if(mModel.joined){
                    FansGroupManager.getInstance().enterGroupById(getContext(), mModel.groupId);
                } else {
                    FansGroupManager.getInstance().showJoinDialog(getContext(), mModel, new ResultCallback2<String>() {
                        @Override
                        public void onResult(String value) {
                            // A non-null value is an error text to show; null means the join
                            // succeeded.
                            if (value != null) {
                                StringUtils.showToast(getContext(), value);
                            } else {

                                AppController.getInstance().showToast("加入成功");
                                // 添加到我的圈子列表中
                                mModel.joined = true;  // 标记已加入

                                // Appends to the manager's group list only when that list is
                                // non-null.
                                ArrayList<FansGroupModel> groups = FansGroupManager.getInstance().getGroups();
                                if(groups != null){
                                    groups.add(mModel);
                                }
                                mModel.markJoined();

                                // Switch to the same enter look setModel uses for joined groups,
                                // so the next click takes the joined branch.
                                mJoinGroup.setText("进入圈子");
                                mJoinGroup.setBackground(mEnterBg);
                                mJoinGroup.setTextColor(mModel.theme.getPrimaryColor());
                            }
                        }
                    });
                }
            }
        });
        this.addView(mJoinGroup);

        // These default colours are replaced by the theme in setModel; the drawable is kept as a
        // field so setModel can recolour it in place.
        mJoinBg = new GradientDrawable();
        mJoinBg.setCornerRadius(LayoutUtil.dp(8));
        mJoinBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        mJoinBg.setColors(new int[] { 0xFF18A5FF, 0xFF117BFD });

        mEnterBg = new GradientDrawable();
        mEnterBg.setCornerRadius(LayoutUtil.dp(8));
        mEnterBg.setStroke(LayoutUtil.px(1), 0xFF117BFD);
        mJoinGroup.setBackground(mJoinBg);
        // chat group
        mChatBtn = new TextView(getContext());
        mChatBtn.setText("私聊");
        mChatBtn.setTextColor(Color.WHITE);
        mChatBtn.setTextSize(16);
        mChatBtn.setGravity(Gravity.CENTER);
        mChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkManager.getInstance().openPrivateChat(getContext(), mModel.hostUid, mModel.name, mModel.avatarUrl);
            }
        });
        this.addView(mChatBtn);

        mCodeView = new ImageView(getContext());
        this.addView(mCodeView);

        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setCornerRadius(LayoutUtil.dp(8));
        gradientDrawable2.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gradientDrawable2.setColors(new int[] { 0xFFFF7A00, 0xFFFF4742 });
        mChatBtn.setBackground(gradientDrawable2);

        // image
        mTopLegoView = new FansImageGridView(getContext(), null, false);
        mTopLegoView.setIsBig(mIsBig);
        mTopLegoView.setBackgroundColor(0x00000000);
        this.addView(mTopLegoView);

        // logo
        mLogoView = new ImageView(getContext());
        mLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mLogoView.setImageResource(R.drawable.wa_fans_share_user_logo);
        // The logo and the chat button appear only on the big card.
        if(!mIsBig){
            mLogoView.setVisibility(GONE);
        }
        this.addView(mLogoView);

        // The small card uses smaller text, hides chat, and turns the whole card into a shortcut
        // into the group; the fast-click check drops repeated taps.
        if(!mIsBig){
            mNameView.setTextSize(16);
            mDescView.setTextSize(12);

            mChatBtn.setVisibility(GONE);
            mJoinGroup.setTextSize(14);

            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick()) return;
                    FansGroupManager.getInstance().enterGroupById(getContext(), mModel.groupId);
                }
            });
        }
    }

    /**
     * requestLayout is needed because onMeasure measures the tip at its natural width, so new text
     * may change its size.
     */
    public void setTip(String tip){
        mTip.setText(tip);
        mTip.requestLayout();
    }

    @Override
    public void setModel(FansGroupModel mModel) {
        this.mModel = mModel;

        // Background, name and intro colours all derive from the theme's background colour, so
        // text contrast follows the theme.
        LayoutUtil.setRoundBackground(this, mModel.theme.getBackgroundColor(), LayoutUtil.dp(8));
        mNameView.setTextColor(ColorUtils.getTextColorFor(mModel.theme.getBackgroundColor()));
        mDescView.setTextColor(ColorUtils.getSubTextColorFor(mModel.theme.getBackgroundColor()));

        int primaryColor = mModel.theme.getPrimaryColor();
        // The join gradient runs from a darkened primary on the left to the plain primary on the
        // right; the enter outline uses the plain primary.
        int primaryColor80 = ColorHelper.darken(primaryColor);
        mJoinBg.setColors(new int[] { primaryColor80, primaryColor });
        mEnterBg.setStroke(LayoutUtil.px(1), primaryColor);

        // Button text, background and colour are set on every call from the joined flag, so a card
        // reused for another group shows that group's state.
        if(mModel.joined){
            mJoinGroup.setText("进入圈子");
            mJoinGroup.setBackground(mEnterBg);
            mJoinGroup.setTextColor(primaryColor);
        } else {
            mJoinGroup.setText("加入圈子");
            mJoinGroup.setBackground(mJoinBg);
            mJoinGroup.setTextColor(ColorUtils.getTextColorFor(primaryColor));
        }

        // Only the small card shows the model's tip; the big card's tip comes from enableQrcode.
        if(!mIsBig){
            setTip(mModel.tip);
        }

        // The header falls back to a bundled drawable when there is no background URL; both
        // requests use the same size and 8dp radius.
        if(StringUtils.isEmpty(mModel.backgroundUrl)){
            LayoutUtil.loadImage(mHeaderBg, R.drawable.avatar_default, mHeaderBgWidth, mHeaderBgHeight, LayoutUtil.dp(8), true, true, false, false);
        } else {
            LayoutUtil.loadImage(mHeaderBg, mModel.backgroundUrl, mHeaderBgWidth, mHeaderBgHeight, LayoutUtil.dp(8), true, true, false, false);
        }

        String avatarUrl = mModel.avatarUrl;
        // An empty avatar URL is replaced by a fixed default image before resolving.
        if(StringUtils.isEmpty(avatarUrl)){
            avatarUrl = "http://image.example/legoman/avatar/avatardefault_avatar.png";
        }

        avatarUrl = UrlUtils.resolve(avatarUrl);

        // The circle crop sized to the avatar is shared by the first request and by the file retry
        // below.
        final CircleTransform circleTransform = new CircleTransform(WaApplication.appContext, mAvatarSize);
        final RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(ImageOptions.DEFAULT);
        options.transform(circleTransform);

        final String finalAvatarUrl = avatarUrl;
        ImageLoader.with(getContext()).load(finalAvatarUrl).apply(options)
                .listener(new ImageRequestListener<Drawable>() {

                    // Per-request counter, so the download fallback runs at most once per setModel
                    // call, and only when the failure carries an error object.
                    int retryCount = 0;

                    @Override
                    public boolean onLoadFailed(@Nullable LoadError e, Object o, ImageTarget<Drawable> target, boolean isFirstResource) {
                        if (e != null) {
                            if(retryCount == 0){
                                retryCount++;
                                // 加载失败时先下载原文件，再自行解码成圆形头像
                                ImageLoader.with(getContext()).load(o).into(new ImageTarget<File>() {
                                    @Override
                                    public void onResourceReady(@NonNull final File file, @Nullable Transition<? super File> transition) {

                                        // Second attempt loads the downloaded file with the same
                                        // circle options into the avatar view.
                                        ImageLoader.with(getContext()).load(file).apply(options)
                                                .listener(new ImageRequestListener<Drawable>() {
                                                    @Override
                                                    public boolean onLoadFailed(@Nullable LoadError e, Object o, ImageTarget<Drawable> target, boolean isFirstResource) {

                                                        // If that fails too, the file is decoded by hand on
                                                        // a posted task: fitted to an avatarSize square,
                                                        // then rounded with a radius of half the side, which
                                                        // is a circle (a 96dp side gives 48dp on the big
                                                        // card).
                                                        AppController.getInstance().post(new DelayedTask() {
                                                            @Override
                                                            public void run() {
                                                                Bitmap bitmap = BitmapUtils.decodeFile(file.getAbsolutePath());

                                                                if (bitmap == null) return;

                                                                Bitmap suitCoverBitmap = WaBitmapUtil.getSuitCoverBitmap(bitmap, mAvatarSize, mAvatarSize);

                                                                // The result is kept in mBitmap so release can
                                                                // recycle it; the two intermediates are recycled
                                                                // once the view holds the final bitmap.
                                                                mBitmap = WaBitmapUtil.createRoundCornerIcon(suitCoverBitmap, mAvatarSize, mAvatarSize / 2, 0);

                                                                mAvatar.setImageBitmap(mBitmap);

                                                                bitmap.recycle();
                                                                suitCoverBitmap.recycle();
                                                            }
                                                        });

                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(Drawable drawable, Object o, ImageTarget<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                        return false;
                                                    }
                                                }).into(mAvatar);
                                    }
                                });
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, ImageTarget<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(mAvatar);


        // requestLayout matters because onMeasure chooses the name's text size from its measured
        // width.
        mNameView.setText(mModel.name);
        mNameView.requestLayout();

        mDescView.setText(mModel.intro);

        getTopData(mModel);
    }

    /**
     * Fetches the group's top posts and hands the array to the grid; the exception argument is not
     * checked, so the grid receives whatever array the callback passes.
     */
    private void getTopData(FansGroupModel card){
        FansGroupManager.getInstance().getTopPosts(card.groupId, new ResultCallback<JSONArray>() {
            @Override
            public void onResult(Exception e, JSONArray jsonArray) {
                mTopLegoView.setDatas(jsonArray);
            }
        });
    }

    /**
     * Recycles only the hand-built fallback avatar; images set through the loader are not touched
     * here.
     */
    @Override
    public void release() {
        super.release();

        if(mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
        }
    }

    /**
     * Turns the card into a scan-to-join card. Both buttons are hidden, and the QR view stays
     * INVISIBLE (it keeps its layout slot) until a non-empty image URL arrives; an empty answer
     * leaves it hidden. Reads mModel.groupId, so setModel must come first.
     */
    public void enableQrcode(){
        mJoinGroup.setVisibility(GONE);
        mChatBtn.setVisibility(GONE);
        mCodeView.setVisibility(INVISIBLE);
        FansGroupManager.getQrCode(mModel.groupId, new ResultCallback2<String>() {
            @Override
            public void onResult(String value) {
                if(StringUtils.isEmpty(value))return;
                mCodeView.setVisibility(VISIBLE);
                ImageLoader.with(getContext()).load(value)
                .apply(new RequestOptions().diskCacheStrategy(ImageOptions.DEFAULT)).into(mCodeView);
            }
        });
        setTip("扫码加入圈子");
    }

    /**
     * Frees the post grid's images and clears the QR image request when the card leaves the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTopLegoView.releaseImages();
        ImageRequestManager.clear(mCodeView);
    }

    /**
     * Left empty; the card is filled only through setModel.
     */
    @Override
    protected void onModelChanged(FansGroupModel model) {

    }

    /**
     * Every child size comes from the dimensions fixed in the constructor, and the card always
     * reports mWidth by mHeight whatever the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutUtil.setSize(mHeaderBg, mHeaderBgWidth, mHeaderBgHeight);
        LayoutUtil.setSize(mTopMask, mHeaderBgWidth, LayoutUtil.dp(64));
        // A 0 spec is UNSPECIFIED, so the tip takes its natural text size.
        mTip.measure(0, 0);

        // The ring is 4dp larger than the avatar, leaving a 2dp white border that onLayout relies
        // on.
        LayoutUtil.setSize(mAvatarBg, mAvatarSize + LayoutUtil.dp(4));
        LayoutUtil.setSize(mAvatar, mAvatarSize, mAvatarSize);

        // Leaves an 8dp margin on each side: the 300dp big card gives 284dp, the 216dp small card
        // gives 200dp.
        int contentWidth = mHeaderBgWidth - LayoutUtil.dp(16);

        // The base size is reset on every measure, so a name shrunk for an earlier group grows
        // back. On the small card the base is 16, so min(22,16) and min(18,16) both stay 16 and
        // only the final cut to content width can apply.
        float nameBaseSize = mIsBig ? 26 : 16;
        mNameView.setTextSize(nameBaseSize);
        mNameView.measure(0, 0);
        // If the natural width exceeds contentWidth, the name is retried at 22sp and then 18sp,
        // never above the card's base size. As
        // a last step it is forced to exactly contentWidth, so the single-line ellipsis cuts it.
        if (mNameView.getMeasuredWidth() > contentWidth) {
            mNameView.setTextSize(Math.min(22, nameBaseSize));
            mNameView.measure(0, 0);
            if (mNameView.getMeasuredWidth() > contentWidth) {
                mNameView.setTextSize(Math.min(18, nameBaseSize));
            }
            mNameView.measure(0, 0);
            if (mNameView.getMeasuredWidth() > contentWidth) {
                mNameView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
            }
        }

        // The intro is always measured at exactly the content width; its centred gravity keeps
        // short text in the middle.
        mDescView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
        if (mDescView.getMeasuredWidth() > contentWidth) {
            mDescView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
        }

        LayoutUtil.setSize(mJoinGroup, contentWidth, mButtonHeight);
        LayoutUtil.setSize(mChatBtn, contentWidth, mButtonHeight);

        LayoutUtil.setSize(mCodeView, LayoutUtil.dp(100));

        LayoutUtil.setSize(mLogoView, LayoutUtil.dp(66), LayoutUtil.dp(24));

        mTopLegoView.measure(mWidth + LayoutUtil.dp(16), 0);

        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Order matters: each child is placed from the bounds of one placed before it (header, ring,
     * name, join button).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.setPosition(mHeaderBg, 0, 0);
        LayoutUtil.setPosition(mTopMask, 0, 0);
        LayoutUtil.setPosition(mTip, LayoutUtil.dp(12), LayoutUtil.dp(8));

        // Ring top = header bottom − ring height + overflow: on the big card 144 − 100 + 20 =
        // 64dp, so the ring spans 64–164dp and hangs 20dp below the header.
        LayoutUtil.setPosition(mAvatarBg, (getMeasuredWidth() - mAvatarBg.getMeasuredWidth()) / 2, mHeaderBg.getBottom() - mAvatarBg.getMeasuredHeight() + mAvatarOverflow);
        // The 2dp inset centres the avatar inside the ring's border.
        LayoutUtil.setPosition(mAvatar, mAvatarBg.getLeft() + LayoutUtil.dp(2), mAvatarBg.getTop() + LayoutUtil.dp(2));

        LayoutUtil.setPosition(mNameView, (getMeasuredWidth() - mNameView.getMeasuredWidth()) / 2, mAvatarBg.getBottom() + LayoutUtil.dp(8));
        LayoutUtil.setPosition(mDescView, (getMeasuredWidth() - mDescView.getMeasuredWidth()) / 2, mNameView.getBottom() + LayoutUtil.dp(4));

        // The join button sits at a fixed offset rather than below the intro, so intro text cannot
        // push it down.
        LayoutUtil.setPosition(mJoinGroup, LayoutUtil.dp(8), mJoinTop);
        if(mIsBig){
            LayoutUtil.setPosition(mChatBtn, LayoutUtil.dp(8), mJoinGroup.getBottom() + LayoutUtil.dp(8));
            // The QR image is centred 6dp above the join button's top, filling the space the
            // buttons leave once enableQrcode hides them.
            LayoutUtil.setPosition(mCodeView, (getMeasuredWidth() - mCodeView.getMeasuredWidth()) / 2, mJoinGroup.getTop() - LayoutUtil.dp(6));
            // The grid's top overlaps the chat button's bottom by 8dp on the big card; on the
            // small card it uses the join button instead, since chat is hidden.
            LayoutUtil.setPosition(mTopLegoView, (getMeasuredWidth() - mTopLegoView.getMeasuredWidth()) / 2, mChatBtn.getBottom() - LayoutUtil.dp(8));
        } else {
            LayoutUtil.setPosition(mChatBtn, LayoutUtil.dp(8), mJoinGroup.getBottom() + LayoutUtil.dp(8));
            LayoutUtil.setPosition(mTopLegoView, (getMeasuredWidth() - mTopLegoView.getMeasuredWidth()) / 2, mJoinGroup.getBottom() - LayoutUtil.dp(8));
        }

        // The logo's offsets are in px, not dp, measured from the card's top-right corner.
        LayoutUtil.setPosition(mLogoView, getMeasuredWidth() - LayoutUtil.px(12) - mLogoView.getMeasuredWidth(), LayoutUtil.px(10));
    }
}
