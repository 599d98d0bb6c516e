/*
 * Common base for stream combination cards. It sets a white background and dp spacing values, adds
 * an avatar image and a nickname text as child views, and keeps the current CardModel in its own
 * field for subclasses to read. Subclasses supply the content view through getContent and do their
 * own measuring and layout, while release clears the avatar's image request.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.CardModel;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.LoadTask;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.UserInfo;
import unnamed.UserInfoLoader;

public abstract class WaGroupStreamCombinationBasicCard extends WaBasicCombinationCard {

    protected int mPaddingX;
    private int mAvatarSize;
    protected int mMoreImagePadding;
    protected int mNickNameLeftPadding;
    protected final int mImageIconPadding;
    /**
     * Bottom gap of 8dp that the subclasses add below their content when measuring.
     */
    protected int mGap;

    private TextView mNickName;

    protected Context mApplicationContext;

    private ImageView mAvatarView;
    /**
     * Set by onModelChanged; the image cards read it when handling taps.
     */
    protected CardModel mModel;

    public WaGroupStreamCombinationBasicCard(Context context) {
        super(context);

        setBackgroundColor(0xffffffff);

        // All spacing is converted from dp to pixels once here, so later measures reuse the pixel
        // values.
        mPaddingX = LayoutUtil.dp(16);
        mAvatarSize = LayoutUtil.dp(28);
        mMoreImagePadding = LayoutUtil.dp(1);
        mNickNameLeftPadding = LayoutUtil.dp(8);
        mImageIconPadding = LayoutUtil.dp(8);
        mGap = LayoutUtil.dp(8);

        mApplicationContext = context.getApplicationContext();
        mAvatarView = new ImageView(context);
        addView(mAvatarView);

        mNickName = new TextView(context);

        mNickName = new TextView(getContext());
        mNickName.setTextSize(12);
        mNickName.setTextColor(0xff808080);
        mNickName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mNickName.setGravity(Gravity.CENTER_VERTICAL);

        addView(mNickName);
    }

    @Override
    protected void onModelChanged(CardModel model) {
        mModel = model;
    }

    private void loadAvatarAndNickname() {
        final String from = mModel.getStateModel().getFrom();
        final String fromTemp = from;
        UserInfoLoader.getInstance(getContext()).load(from).addListener(new LoadTask.LoadListener() {
            @Override
            public String getKey() {
                return fromTemp;
            }

            @Override
            public void onLoaded(final String id, final UserInfo info) {
                post(new DelayedTask() {
                    @Override
                    public void execute() {
                        if (id != null && id.equals(from)) {
                            loadAvatar(info.getAvatar());
                            mNickName.setText(info.getNickname());
                        }
                    }
                });
            }

            @Override
            public void onFailed() {

            }
        });
    }

    private void loadAvatar(String avatarUrl) {
        String url = avatarUrl;
        if (url.endsWith("default_avatar.jpeg")) {
            url = "http://image.app.example/legoman/avatar/avatardefault_avatar.png";
        }
        if (StringUtils.isOffline(getContext())) {
            return;
        } else {
            if (mModel.getData() != null && mModel.getData().contains("-_-")) {
                ImageLoader.with(getContext()).load(url)
                        .apply(new RequestOptions().placeholder(ImageOptions.DEFAULT_PLACEHOLDER))
                        .into(mAvatarView);
            } else {
                ImageLoader.with(getContext()).load(url)
                        .apply(new RequestOptions().placeholder(ImageOptions.DEFAULT_PLACEHOLDER).transform(new CircleTransform(WaApplication.appContext, mAvatarSize)))
                        .into(mAvatarView);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the incoming spec size plus the avatar height, and the width fills the spec.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        /**avatarView*/
        LayoutUtil.setSize(mAvatarView, mAvatarSize, mAvatarSize);
        height += mAvatarSize;

        /**nickname*/
        mNickName.measure(0, MeasureSpec.makeMeasureSpec(mAvatarSize, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    /**
     * Returns the view that holds the card's main content; each subclass returns the child it
     * added.
     */
    public abstract View getContent();

    @Override
    public void release() {
        // Clears any image request bound to the avatar view. Subclasses that override release call
        // this first and then clean up their content.
        ImageRequestManager.clear(mAvatarView);
    }
}
