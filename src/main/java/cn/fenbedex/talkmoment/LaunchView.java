/*
 * Full-screen launch view that shows a center-cropped background image with a logo near the
 * bottom. On construction it records a first start, guarded by the is_first_start flag, and picks
 * the logo from the app name string. Measurement gives the background the whole view and the logo
 * a fixed size. Layout then centers the logo horizontally.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;

import unnamed.EventTracker;
import unnamed.LayoutUtil;
import unnamed.PrefBoolean;
import unnamed.UrlUtils;

public class LaunchView extends FrameLayout {
	private ImageView backgroundView;
	private ImageView logoView;

	private int bottomMargin;
	private String appName;
	private int logoWidth;
	private int logoHeight;

	public LaunchView(@NonNull final Context context) {
		super(context);

		PrefBoolean prefBoolean = new PrefBoolean(context, "is_first_start", 3, false);
		// The flag defaults to false and is set true here, so the first-start report and tracker
		// event run only while it is still false.
		if (!prefBoolean.getBoolean()) {
			UrlUtils.recordFirstStart(getResources().getString(R.string.pp_cfg_app_name));
			prefBoolean.set(true);
			EventTracker.getInstance().onFirstStart(context);
		}

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		backgroundView.setImageResource(R.drawable.pp_splash_bk);
		addView(backgroundView);

		bottomMargin = LayoutUtil.dpToPx(56);

		logoView = new ImageView(context);
		appName = getResources().getString(R.string.pp_cfg_app_name);
		updateLogo();
		addView(logoView);
	}

	private void updateLogo() {
		// Only the app name "ppfirst" sets a logo image and size; any other name leaves logoWidth
		// and logoHeight at 0.
		switch (appName) {
			case "ppfirst":
				logoView.setImageResource(R.drawable.pp_splash_logo);
				logoWidth = LayoutUtil.dpToPx(160);
				logoHeight = LayoutUtil.dpToPx(30);
				break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		LayoutUtil.measureExactly(backgroundView, width, height);

		setMeasuredDimension(width, height);

		LayoutUtil.measureExactly(logoView, logoWidth, logoHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		LayoutUtil.layoutAt(backgroundView, 0, 0);
		// Top is height minus bottomMargin minus logoHeight, so the logo's bottom sits
		// bottomMargin above the view's bottom. For example, height 2000, margin 168 and logo 90
		// give a top of 1742.
		LayoutUtil.layoutAt(logoView, (getMeasuredWidth() - logoView.getMeasuredWidth()) / 2,
				getMeasuredHeight() - bottomMargin - logoHeight);
	}
}
