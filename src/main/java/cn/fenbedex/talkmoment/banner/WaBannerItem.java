/*
 * Shows one banner card in a fixed 300 by 168 dp box. The card has a rounded image, a 42 dp type
 * icon in the top-right corner and a single-line title over a shadow strip along the bottom.
 * setModel takes the icon and title from the model's target, cast to WaActivityModel. The image
 * loads either on attach or right away when the view is already attached. Tapping the image opens
 * ActivityDetailView for that target through AppController.
 */
package cn.fenbedex.talkmoment.banner;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.detail.ActivityDetailView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.RoundImageTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.RequestOptions;

public class WaBannerItem extends WaBaseRecycleItem<BannerModel> {
     /**
      * Fixed card size in pixels. onMeasure uses it no matter what the parent offers.
      */
     private int mHeight = LayoutUtil.dp(168);
     private int mWidth = LayoutUtil.dp(300);

     private ImageView mImageView;
     private ImageView mIconView;
     private TextView  mTitleView;

     public WaBannerItem(@NonNull Context context) {
          super(context);

          mImageView = new ImageView(context);

          mImageView.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                    // Rapid repeat taps, and taps before a model with a target is set, are
                    // ignored.
                    if (StringUtils.isFastClick()) return;
                    if (mModel == null || mModel.target == null) return;

                    ActivityDetailView view = new ActivityDetailView(getContext(), (WaActivityModel) mModel.target);
                    AppController.getInstance().show(view);
               }
          });

          addView(mImageView);

          mIconView  = new ImageView(context);
          addView(mIconView);

          mTitleView = new TextView(context);
          mTitleView.setTextSize(17);
          mTitleView.setTextColor(Color.WHITE);
          mTitleView.setPadding(LayoutUtil.dp(16), LayoutUtil.dp(10),LayoutUtil.dp(16), LayoutUtil.dp(8));
          mTitleView.setBackgroundResource(R.drawable.wa_activity_banner_shadow);
          mTitleView.setSingleLine();

          addView(mTitleView);
     }

     /**
      * Left empty because all binding happens in setModel.
      */
     @Override
     protected void onModelChanged(BannerModel model) {

     }

     @Override
     public void setModel(BannerModel model) {
          super.setModel(model);
          // The target must be a non-null WaActivityModel here, since it is cast and dereferenced
          // without a check.
          WaActivityModel actModel = (WaActivityModel)mModel.target;
          if (actModel.isGame()) {
               mIconView.setImageResource(R.drawable.wa_activity_banner_icon_game);
          } else {
               mIconView.setImageResource(R.drawable.wa_activity_banner_icon_show);
          }
          mTitleView.setText(actModel.mContent);
          // A non-null window token means the view is attached. Otherwise the image waits for
          // onAttachedToWindow.
          if (getWindowToken() != null) loadImage();
     }

     @Override
     protected void onAttachedToWindow() {
          super.onAttachedToWindow();
          // The image loads on attach, and again when a model is set while attached.
          loadImage();
     }

     private void loadImage() {
          if (mModel == null) return;

          RoundImageTransform.Options builder = new RoundImageTransform.Options();
          // Rounds the image corners by 8 dp.
          builder.cornerRadius = LayoutUtil.dp(8);

          ImageLoader.with(getContext())
               .load(mModel.url)
               .apply(new RequestOptions().p().diskCacheStrategy(ImageOptions.DEFAULT).transform(new RoundImageTransform(WaApplication.appContext, builder)))
               .into(mImageView);
     }

     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
          LayoutUtil.measure(mImageView, mWidth, mHeight);

          LayoutUtil.measure(mIconView, LayoutUtil.dp(42), LayoutUtil.dp(42));

          // The title is forced to the parent's width. A height spec of 0 is UNSPECIFIED, so the
          // title takes its own single-line height.
          mTitleView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), 0);

          setMeasuredDimension(mWidth, mHeight);
     }

     @Override
     protected void onLayout(boolean changed, int l, int t, int r, int b) {
          LayoutUtil.layout(mImageView,  0, 0);

          // Insets the icon by the default margin from both the right edge and the top edge.
          LayoutUtil.layout(mIconView, getMeasuredWidth() - mIconView.getMeasuredWidth() - LayoutUtil.getDefaultMargin() , LayoutUtil.getDefaultMargin());

          // Pins the title to the bottom edge of the card.
          LayoutUtil.layout(mTitleView, 0, getMeasuredHeight() - mTitleView.getMeasuredHeight());
     }
}
