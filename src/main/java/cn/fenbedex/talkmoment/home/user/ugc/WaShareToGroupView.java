/*
 * A full-screen overlay shown after a post: a dark mask, a success banner at the top, a fan-group
 * selection panel below it and a button pinned to the bottom. The constructor builds the children
 * at alpha 0, and playEnterAnimation adds the view to the app overlay and animates them in on a
 * staggered schedule. The two callbacks handed to FansGroupPanel both call updateDoneButton, so
 * the button reads "完成" when groups are selected and "取消" when none are. Pressing it with a
 * selection forwards the content through FansGroupManager.postMultiLego; otherwise it runs
 * dismiss, which animates everything out and removes the view.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.ShareHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.JsonUtil;
import unnamed.RequestOptions;
import unnamed.UrlUtils;
import unnamed.ViewUtils;

public class WaShareToGroupView extends FrameLayout{
    private SuccessView successView;
    private FansGroupPanel groupSelectView;
    private Button doneButton;

    private View mask;
    private int buttonHeight;
    private int spacing;
    private int padding;
    private GradientDrawable doneBackground;
    private GradientDrawable cancelBackground;
    /**
     * Defaults to -1 and is passed as the last argument of postMultiLego; the constructor replaces
     * it with a positive argument or with recommendModel.legoId.
     */
    private long groupId = -1;
    private RecommendCard recommendModel;

    private ResultCallback<Integer> forwardDoneCallback;
    /**
     * Set through setIsForward; when false, the enter sequence later swaps the success banner for
     * the "try more groups" hint.
     */
    private boolean forward = false;
    private String content;
    private int forwardType;


    public WaShareToGroupView(@NonNull Context context, String content, RecommendCard recommendModel, int forwardType, long groupId, String shareScence) {
        super(context);
        this.content = content;
        this.forwardType = forwardType;

        this.recommendModel = recommendModel;

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //拦截触摸;
            }
        });
        // The order matters because recommendModel wins: groupId 5 with a card whose legoId is 9
        // ends as 9, while groupId 0 with no card keeps -1.
        if(groupId > 0){
            this.groupId = groupId;
        }

        if(this.recommendModel != null){
            this.groupId = this.recommendModel.legoId;
        }

        buttonHeight = ViewUtils.dp(48);
        spacing = ViewUtils.dp(78);
        padding = ViewUtils.dp(36);

        mask = new View(this.getContext());
        // ARGB 0xC0 alpha on black, a roughly 75% opaque dim layer.
        mask.setBackgroundColor(0xc0000000);
        addView(mask);

        successView = new SuccessView(context);
        // Starts transparent; playEnterAnimation sets alpha back to 1 just before starting each
        // child's fade-in.
        successView.setAlpha(0);
        addView(successView);

        // Both the result and the error callback only refresh the done button, so its label
        // follows whatever selection the panel holds.
        groupSelectView = new FansGroupPanel(this.getContext(), false, shareScence, new ResultCallback<FansGroupModel>() {
            @Override
            public void onResult(Exception e, FansGroupModel result) {
                updateDoneButton();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                updateDoneButton();
            }
        });

        groupSelectView.setAlpha(0);
        addView(groupSelectView);

        doneBackground = new GradientDrawable();
        doneBackground.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        doneBackground.setColors(new int[]{0xFF18A5FF, 0xFF117BFD});
        doneButton = new Button(context);
        doneButton.setPadding(0,0,0,0);
        doneButton.setBackground(doneBackground);
        doneButton.setText("完成");
        doneButton.setTextColor(Color.WHITE);
        doneButton.setTextSize(16);
        doneButton.setGravity(Gravity.CENTER);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when JsonUtil.isFastClick() is true, so a repeated tap does
                // nothing.
                if(JsonUtil.isFastClick()){
                    return;
                }

                // With a selection the content is forwarded and the overlay stays until the
                // request answers; with none the button shows "取消" and simply closes.
                // AppController.refresh() runs in both cases.
                if (hasSelectedModels()) {
                    ArrayList<Integer> shareTos = new ArrayList<>();
                    shareToGroups(recommendModel, shareTos);
                    submitForward();
                } else {
                    dismiss();
                }

                AppController.getInstance().refresh();
            }
        });

        doneButton.setAlpha(0);
        addView(doneButton);

        cancelBackground = new GradientDrawable();
        cancelBackground.setColor(0xffA0A0A0);

        // Sets the initial label and background from the panel's current selection.
        updateDoneButton();
    }

    public void setForwardDoneCallback(ResultCallback<Integer> forwardDoneCallback){
        this.forwardDoneCallback = forwardDoneCallback;
    }

    /**
     * The flag is read inside the delayed enter task, so it has to be set before that task runs;
     * showMoreHint changes the banner only when passed true.
     */
    public void setIsForward(boolean forward){
        this.forward = forward;
        successView.showMoreHint(forward);
    }

    /**
     * Timeline: the mask fades in over 1000 ms at once; after a delay of 100 the banner pops in,
     * the panel rises 300dp while fading in over 500 ms and the button rises 100dp in 100 ms; when
     * forward is false the banner fades out after a further 1000 and, 200 later, returns as the
     * "try more" hint.
     */
    public void playEnterAnimation(){
        AppController.getInstance().overlay.addOverlay(this);

        AlphaAnimation maskAnimation = new AlphaAnimation(0,1);
        maskAnimation.setDuration(1000);
        maskAnimation.setFillAfter(true);
        mask.startAnimation(maskAnimation);


        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void run() {
                AnimationSet set = new AnimationSet(true);
                // Fill-after keeps each child at its final state once the animation ends instead
                // of snapping back; the shared-interpolator flag makes all parts of the set ease
                // alike.
                set.setFillAfter(true);
                set.setDuration(200);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
                alphaAnimation.setDuration(200);
                set.addAnimation(alphaAnimation);

                // Grows from half size to full size around the view's own center, since both
                // pivots are 0.5 relative to self.
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1, 0.5f, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(200);
                set.addAnimation(scaleAnimation);

                // View alpha must be raised from 0 first, or the view would stay invisible
                // whatever the animation does; the AlphaAnimation starting at 0 keeps it hidden at
                // the first frame.
                successView.setAlpha(1);
                successView.startAnimation(set);

                AnimationSet set1 = new AnimationSet(true);
                set1.setFillAfter(true);

                AlphaAnimation alphaAnimation1 = new AlphaAnimation(0,1);
                alphaAnimation1.setDuration(500);
                set1.addAnimation(alphaAnimation1);


                // Starts 300dp below the panel's laid-out position and eases up to it.
                TranslateAnimation animation1 = new TranslateAnimation(0, 0, ViewUtils.dp(300), 0);
                animation1.setInterpolator(new AccelerateDecelerateInterpolator());
                animation1.setDuration(500);
                set1.addAnimation(animation1);


                groupSelectView.setAlpha(1);
                groupSelectView.startAnimation(set1);

                TranslateAnimation animation2 = new TranslateAnimation(0, 0, ViewUtils.dp(100), 0);
                animation2.setDuration(100);
                animation2.setFillAfter(true);

                doneButton.setAlpha(1);
                doneButton.startAnimation(animation2);

                // In forward mode the "转到更多圈子" banner set by setIsForward stays in place, so the
                // swap is skipped.
                if(!forward) {

                    AppController.getInstance().postDelayed(new DelayedTask() {
                        @Override
                        public void run() {
                            //透明度;
                            AlphaAnimation outAnimation = new AlphaAnimation(1,0);
                            outAnimation.setDuration(200);
                            outAnimation.setFillAfter(true);
                            successView.startAnimation(outAnimation);

                            AppController.getInstance().postDelayed(new DelayedTask() {
                                @Override
                                public void run() {
                                    //标题显示;
                                    successView.showTryMoreHint(true);
                                    AnimationSet set = new AnimationSet(true);
                                    set.setFillAfter(true);
                                    set.setDuration(200);

                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
                                    alphaAnimation.setDuration(200);
                                    set.addAnimation(alphaAnimation);

                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1, 0.5f, 1,
                                            Animation.RELATIVE_TO_SELF, 0.5f,
                                            Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(200);
                                    set.addAnimation(scaleAnimation);

                                    successView.setAlpha(1);
                                    successView.startAnimation(set);
                                }
                            }, 200);
                        }
                    }, 1000);
                }
            }
        }, 100);

    }

    /**
     * Hides any loading indicator, fades the mask over 800 ms and the banner over 200 ms, drops
     * the panel 500dp while fading it over 300 ms and the button 100dp in 100 ms, then removes the
     * view after a delay of 800 matching the mask fade.
     */
    public void dismiss(){
        AppController.getInstance().hideLoading();

        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(800);
        animation.setFillAfter(true);
        mask.startAnimation(animation);

        AlphaAnimation successAnimation = new AlphaAnimation(1, 0);
        successAnimation.setDuration(200);
        successAnimation.setFillAfter(true);
        successView.startAnimation(successAnimation);

        //移动动画;
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);


        AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);

        TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, ViewUtils.dp(500));
        animation1.setInterpolator(new AccelerateDecelerateInterpolator());
        animation1.setDuration(300);
        animationSet.addAnimation(animation1);

        groupSelectView.startAnimation(animationSet);

        TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, ViewUtils.dp(100));
        animation2.setDuration(100);
        animation2.setFillAfter(true);
        doneButton.startAnimation(animation2);

        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void run() {
                ViewUtils.removeSelf(WaShareToGroupView.this);
            }
        }, 800);

        // Runs before groupSelectView.reset(), so the button reflects the selection as it stood
        // before the panel was reset.
        updateDoneButton();
        groupSelectView.reset();

    }

    /**
     * Two states only: gradient "完成" when anything is selected, grey "取消" otherwise.
     */
    public void updateDoneButton(){
        if (hasSelectedModels()) {
            doneButton.setText("完成");
            doneButton.setBackground(doneBackground);
        } else {
            doneButton.setText("取消");
            doneButton.setBackground(cancelBackground);
        }
    }

    /**
     * A null selection list counts the same as an empty one.
     */
    public boolean hasSelectedModels(){
        return groupSelectView.getSelectedModels() != null && groupSelectView.getSelectedModels().size() > 0;
    }

    private void shareToGroups(RecommendCard recommendModel, ArrayList<Integer> shareTos) {
        if(recommendModel == null){
            return;
        }
        // Builds the card link as SHARE_CARD_URL + uid + "&lego=" + legoId, e.g. uid "42" and
        // legoId 7 give the prefix followed by "42&lego=7"; the share text is the first element of
        // buildShareContent cast to String.
        String targetUrl = FansGroupManager.SHARE_CARD_URL + AppPrefs.getUid() + "&lego=" + recommendModel.legoId;
        String text = (String) ShareHelper.getInstance().buildShareContent(recommendModel).get(0);

        for(int type : shareTos) {
            // Sends one ShareSender request per share type; the cast requires that this view was
            // created with an Activity context, or it throws ClassCastException.
            ShareSender.of((Activity) getContext())
                    .send(new ShareSender.ShareRequest(type, text, targetUrl));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mask gets the full size, the banner is asked for height 0 and fixes its own 128dp,
        // and the panel gets the rest: height 2000 with a 384 banner, 144 button and 72 top inset
        // leaves 2000 - 384 - 144 - 72 - gap.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measure(mask, width, height);
        ViewUtils.measure(successView, width, 0);
        ViewUtils.measure(groupSelectView, width, height - successView.getMeasuredHeight() - buttonHeight - ViewUtils.topInset() - ViewUtils.gap());
        ViewUtils.measure(doneButton, width, buttonHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Stacks children from the top inset down: banner, then a gap, then the panel.
        int pt = ViewUtils.topInset();

        ViewUtils.layout(mask, 0, 0);

        ViewUtils.layout(successView, 0, pt);
        pt += successView.getMeasuredHeight() + ViewUtils.gap();

        ViewUtils.layout(groupSelectView, 0, pt);
        // The button is pinned to the bottom edge regardless of how tall the panel turned out.
        pt = getMeasuredHeight() - buttonHeight;

        ViewUtils.layout(doneButton, 0, pt);
    }

    /**
     * Collects the selected groups' ids, shows loading and posts the content to all of them in one
     * request. An empty selection only shows the empty tip and closes the sender.
     */
    private void submitForward() {
        ArrayList<FansGroupModel> models = groupSelectView.getSelectedModels();
        if (models.isEmpty()) {
            ShareSender sender = ShareSender.of((Activity) getContext());
            AppController.getInstance().showEmptyTip();
            sender.close();
            return;
        }

        ArrayList<String> groupIds = new ArrayList<>();
        for (FansGroupModel model : models) {
            groupIds.add(model.groupId);
        }
        AppController.getInstance().showLoading();

        // Sends the constructor's content and forwardType plus the resolved groupId.
        FansGroupManager.getInstance().postMultiLego(content, groupIds, forwardType, this.groupId, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(Exception e, JSONObject result) {
                //关闭分享功能;
                ShareSender.of((Activity) getContext()).close();

                AppController.getInstance().hideLoading();
                // A null result reports count 0 with the exception and leaves the overlay open, so
                // the user can retry or cancel.
                if (result == null) {
                    if(forwardDoneCallback != null){
                        forwardDoneCallback.onResult(e, 0);
                    }
                    return;
                }
                dismiss();

                if(forwardDoneCallback != null){
                    // Reports how many groups were targeted, e.g. 3 selected groups give 3.
                    forwardDoneCallback.onResult(null, groupIds.size());
                }
            }
        });
    }

    //成功View;
    class SuccessView extends FrameLayout {
        private ImageView icon;
        private TextView label;

        /**
         * Fixed sizes: the icon box is 104dp by 64dp and the label is measured 20dp tall.
         */
        private int iconHeight = ViewUtils.dp(64);
        private int iconWidth = ViewUtils.dp(104);
        private int textPadding = ViewUtils.dp(20);

        public SuccessView(@NonNull Context context) {
            super(context);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(R.drawable.share_success_mobile);
            addView(icon);

            label = new TextView(context);
            label.setText("—— 发布成功 ——");
            label.setTextSize(14);
            label.setTextColor(0xFFFFFFFF);
            label.setGravity(Gravity.CENTER);
            addView(label);

            // Tapping the banner closes the whole overlay through the outer dismiss.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        /**
         * Acts only on true; false leaves the current icon and text as they are.
         */
        public void showTryMoreHint(boolean show){
            if(show) {
                icon.setImageResource(R.drawable.page_moments_plus);
                label.setText("—— 试试转到更多圈子 ——");
            }
        }

        public void showMoreHint(boolean show){
            if(show) {
                icon.setImageResource(R.drawable.page_moments_plus);
                label.setText("—— 转到更多圈子 ——");
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is always 128dp, whatever height the parent offers.
            int height = ViewUtils.dp(128);

            ViewUtils.measure(icon, iconWidth, iconHeight);
            ViewUtils.measure(label, width, textPadding);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The icon sits 24dp from the top, centered horizontally, e.g. width 1080 and icon
            // width 312 give left 384; the label starts 10dp under the icon and spans the full
            // width.
            int pt = ViewUtils.dpSize(24);

            int pl = (getMeasuredWidth() - iconWidth)/2;
            ViewUtils.layout(icon, pl, pt);
            pt = pt + iconHeight + ViewUtils.dp(10);

            ViewUtils.layout(label, 0, pt);
        }
    }


    /**
     * A 60dp white list row showing an avatar, a name and a radio image. It implements Checkable:
     * a click toggles it, and every setChecked call swaps the radio image and notifies the
     * listener.
     */
    static class ShareItem extends WaBaseRecycleItem implements Checkable {
        public interface OnCheckChangedListener {
            void onCheckChanged(ShareItem item, boolean checked);
        }

        private TextView mName;
        private ImageView mAvatar;
        private ImageView mRadio;
        private boolean mChecked = false;
        private OnCheckChangedListener mListener;
        private final int mHeight = ViewUtils.dpSize(60);

        public ShareItem(@NonNull Context context) {
            super(context);

            this.setBackgroundColor(0xFFFFFFFF);

            mRadio = new ImageView(this.getContext());
            mRadio.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mRadio);

            mName = new TextView(this.getContext());
            mName.setTextSize(16);
            mName.setTextColor(0xFF424242);
            addView(mName);

            mAvatar = new ImageView(this.getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);

            // Runs before any listener can be set, so the initial unchecked state is drawn without
            // a notification.
            setChecked(false);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }

        @Override
        protected void onModelChanged(Object model) {
        }

        private void setDatas(String name, String icon) {
            mName.setText(name);

            //头像;
            String url = UrlUtils.resolveUrl(icon);
            RequestOptions options = new RequestOptions().setImageOptions(ImageOptions.CIRCLE_CROP).placeholder(R.drawable.default_tp).transform(new CircleTransform(this.getContext(), ViewUtils.dpSize(18)));
            ImageLoader.with(this.getContext()).load(url).apply(options).into(mAvatar);
        }

        private void setDatas(String name, int iconDrawable) {
            mName.setText(name);

            RequestOptions options = new RequestOptions().setImageOptions(ImageOptions.CIRCLE_CROP).placeholder(R.drawable.default_tp).transform(new CircleTransform(this.getContext(), ViewUtils.dpSize(18)));
            ImageLoader.with(this.getContext()).load(iconDrawable).apply(options).into(mAvatar);
        }

        public void setOnCheckChangedListener(OnCheckChangedListener onCheckChangedListener) {
            mListener = onCheckChangedListener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row height is always 60dp; the radio is 18dp square, the avatar 40dp square, and
            // the name is measured with zero specs, which means unspecified, so it takes its
            // natural text size.
            int width = MeasureSpec.getSize(widthMeasureSpec);

            ViewUtils.setSize(mRadio, ViewUtils.dp(18));
            mName.measure(0, 0);
            ViewUtils.setSize(mAvatar, ViewUtils.dp(40));

            setMeasuredDimension(width, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Vertical centering uses (row height - child height) / 2, e.g. 180 - 120 gives an
            // avatar top of 30; the avatar is 18dp from the left, the name 12dp right of it, and
            // the radio 20dp from the right edge.
            ViewUtils.layout(mAvatar, ViewUtils.dpSize(18), (mHeight - mAvatar.getMeasuredHeight())/2);
            ViewUtils.layout(mName, mAvatar.getRight() + ViewUtils.dpSize(12), (mHeight - mName.getMeasuredHeight())/2);

            ViewUtils.layout(mRadio, getMeasuredWidth() - ViewUtils.dpSize(20) - mRadio.getMeasuredWidth(), (mHeight - mRadio.getMeasuredHeight())/2);
        }

        @Override
        public void setChecked(boolean checked) {
            if (checked) {
                mRadio.setImageResource(R.drawable.page_topic_option_circle_selected);

            } else {
                mRadio.setImageResource(R.drawable.page_topic_option_circle_unselected);

            }
            mChecked = checked;
            if (mListener != null) {
                mListener.onCheckChanged(this, mChecked);
            }
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void toggle() {
            // Flips the state through setChecked, so a toggle also updates the image and notifies
            // the listener.
            setChecked(!mChecked);
        }
    }
}
