/*
 * Splash view with the same first-start recording, background, logo and layout as LaunchView, plus
 * a timer. Two seconds after construction it posts "skip_to_main" to the caller's callback on the
 * main thread. Measurement fills the view with the background and gives the logo a fixed size.
 * Layout centers the logo horizontally above a bottom margin.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.ResultCallback2;
import unnamed.EventTracker;
import unnamed.LayoutUtil;
import unnamed.PrefBoolean;
import unnamed.UrlUtils;

public class SplashView extends FrameLayout {
	private ImageView backgroundView;
	private ImageView logoView;

	private int bottomMargin;
	private String appName;
	private int logoWidth;
	private int logoHeight;

	public SplashView(@NonNull final Context context, final ResultCallback2<String> callback) {
		super(context);

		// Defaults to false. Once the first run sets it true, later constructions skip the report
		// and the tracker event. LaunchView uses the same key and default.
		PrefBoolean prefBoolean = new PrefBoolean(context, "is_first_start", 3, false);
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

		// 启动页显示 2 秒后跳转到主页
		Handler handler = new Handler(Looper.getMainLooper());
		// The delay counts from construction, not from when the view is attached or drawn.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onResult("skip_to_main");
			}
		}, 2000);

	}

	private void updateLogo() {
		// Any app name other than "ppfirst" leaves the logo size at 0 by 0.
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
		LayoutUtil.layoutAt(logoView, (getMeasuredWidth() - logoView.getMeasuredWidth()) / 2,
				getMeasuredHeight() - bottomMargin - logoHeight);
	}
}
