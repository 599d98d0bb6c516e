/*
 * A full-screen form for creating a new fans group, or editing one when a FansGroupModel is passed
 * in. The outer layout stacks a header background image, a transparent title bar, a picture
 * button, a scroll view holding GroupEditContent (avatar header over GroupFormView) and a bottom
 * submit button. Text watchers and toggles write into shared outer fields such as groupName,
 * isPublic and the agreement flags, then call refreshSubmitState to turn the submit button blue
 * and enabled, or grey and disabled. Picked pictures arrive through the message bus while the view
 * is attached; each is compressed and uploaded, and the returned url becomes the avatar or the
 * background. Submit calls updateGroup when groupData is set, and createGroup otherwise.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageEvent;
import unnamed.MessageEventListener;
import unnamed.MessageEventBus;
import unnamed.CircleTransform;
import unnamed.CompressCallback;
import unnamed.ImageCompressBuilder;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.QiniuUploader;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.UserManager;

public class FansGroupEditView extends FrameLayout implements MessageEventListener {

	/**
	 * All three flags start true, so the submit gate waits only on the name until the user turns
	 * one of them off; edit mode hides their controls, so they stay true there.
	 */
	private boolean isPublic = true;
	private boolean agreedUserAgreement = true;
	private boolean agreedPrivacy = true;

	/**
	 * Pixel sizes are converted from dp once per instance; the measure and layout passes of the
	 * outer view and both inner views share them.
	 */
	private int horizontalPadding = LayoutUtil.dpToPx(16);
	 private int headerHeight = LayoutUtil.dpToPx(180);
	private int smallSpacing = LayoutUtil.dpToPx(32);
	private int avatarSize = LayoutUtil.dpToPx(70);
	private int avatarDotSize = LayoutUtil.dpToPx(30);
	private int pictureButtonWidth = LayoutUtil.dpToPx(56);
	private int pictureButtonHeight = LayoutUtil.dpToPx(26);
	private int textRowHeight = LayoutUtil.dpToPx(20);
	private int nameRowHeight = LayoutUtil.dpToPx(36);
	private int introHeight = LayoutUtil.dpToPx(100);
	private int agreeRowHeight = LayoutUtil.dpToPx(18);
	private int privacyRowHeight = LayoutUtil.dpToPx(18);
	private int disclaimerHeight = LayoutUtil.dpToPx(50);
	private int submitHeight = LayoutUtil.dpToPx(48);


	private TitleBar2 titleBar;
	private ImageView backgroundImage;
	private ScrollView scrollView;
	/**
	 * Created in initViews; its constructor also assigns avatarView and formView below, so those
	 * two are null until contentView exists.
	 */
	private GroupEditContent contentView;
	private View pictureButton;
	private Button submitButton;


	private GroupAvatarView avatarView;
	private GroupFormView formView;

	/**
	 * The name watcher keeps groupName current; createGroup and updateGroup read all three text
	 * values from the form again before sending.
	 */
	private String groupName;
	private String groupIntro;
	/**
	 * Set only by setGroupBackground, so in create mode it stays null until a background picture
	 * has been uploaded.
	 */
	private String groupBackgroundUrl;
	private String secretCode;

	/**
	 * A non-null model switches the view to edit mode; the submit click checks this field to
	 * choose updateGroup or createGroup.
	 */
	private FansGroupModel groupData;

	/**
	 * Builds every child view in create mode; the edit constructor runs this first and then
	 * adjusts the result.
	 */
	public FansGroupEditView(@NonNull Context context) {
		super(context);
		initViews(context);
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * A null group leaves the view in create mode; otherwise the title, fields, avatar, button
	 * text and background are switched to the existing group's values.
	 */
	public FansGroupEditView(Context context, FansGroupModel group) {
		this(context);
		groupData = group;
		if (groupData != null) {
			titleBar.setTitle("修改圈子资料");
			contentView.bindGroup(groupData);
			submitButton.setText("修改");
			setGroupBackground(groupData.backgroundUrl);
		}
	}

	/**
	 * Registration is paired with onDetachedFromWindow, so picture events are handled only while
	 * the view is on screen.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MessageEventBus.getInstance().register(this);
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MessageEventBus.getInstance().unregister(this);
	}

	/**
	 * Children are drawn in the order they are added, so the background image sits beneath the
	 * title bar, picture button, scroll view and submit button.
	 */
	private void initViews(Context context) {

		backgroundImage = new ImageView(context);
		backgroundImage.setImageResource(R.mipmap.create_group_bg);
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(backgroundImage);

		titleBar = new TitleBar2(context);
		titleBar.setTitle("创建圈子");
		titleBar.setBgAlpha(0);
		titleBar.setWhiteBackArrow(true);
		titleBar.setTitleColor(Color.WHITE);
		addView(titleBar);

		pictureButton = new View(context);
		pictureButton.setBackgroundResource(R.mipmap.face);
		pictureButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Only the camera grant is checked, though storage is requested with it. The click
				// returns after requesting, so the user has to tap again once permission is
				// granted.
				if (!hasPermission(Manifest.permission.CAMERA)) {
					// The cast requires the view to be created with an Activity context; any other
					// Context throws ClassCastException here.
					ActivityCompat.requestPermissions((Activity) getContext(), new String[]{
							Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 8);
					return;
				}

				Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
				// REQUEST_SHARE_IMAGE marks the pick as a background, which messageEventBack
				// routes to setGroupBackground.
				intent.putExtra("type", WaPictureSelectActivity.REQUEST_SHARE_IMAGE);
				((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_SHARE_IMAGE);
			}
		});
		addView(pictureButton);

		scrollView = new ScrollView(context);
		addView(scrollView);

		contentView = new GroupEditContent(context);
		scrollView.addView(contentView);

		submitButton = new Button(context);
		submitButton.setText("创建");
		// The button starts grey but still enabled until refreshSubmitState first runs;
		// createGroup's empty-name check covers a tap before any input.
		submitButton.setBackgroundColor(0xffE5E5E5);
		submitButton.setTextColor(Color.WHITE);
		submitButton.setTextSize(16);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (groupData != null) {
					updateGroup();
				} else {
					createGroup();
				}
			}
		});
		addView(submitButton);
	}

	/**
	 * The url is stored before loading, so it is the url that gets submitted even if loading fails
	 * and the group_bg error image is shown instead.
	 */
	public void setGroupBackground(String url) {
		groupBackgroundUrl = url;
		RequestOptions options = new RequestOptions().setError(R.mipmap.group_bg).diskCacheStrategy(ImageOptions.DEFAULT);
		ImageLoader.with(getContext()).load(url).apply(options).into(backgroundImage);
	}

	/**
	 * The name comes from the cached groupName field, while the secret is read live from the form.
	 * Example: name "abc", both agreements on, private and secret "  ": the trimmed secret is
	 * empty, so the button goes grey and disabled. Making the group public again turns it blue.
	 */
	private void refreshSubmitState() {
		if (!StringUtils.isEmpty(groupName) && agreedUserAgreement && agreedPrivacy) {
			if (!isPublic && formView.getSecretCode().trim().isEmpty()) {
				submitButton.setBackgroundColor(0xffE5E5E5);
				submitButton.setEnabled(false);
				return;
			}
			submitButton.setBackgroundColor(0xff117BFD);
			submitButton.setEnabled(true);
		} else {
			submitButton.setBackgroundColor(0xffE5E5E5);
			submitButton.setEnabled(false);
		}
	}

	/**
	 * Setting the text fires the name watcher, which updates groupName and refreshes the submit
	 * state.
	 */
	public void setFansGroupName(String name) {
		formView.setGroupName(name);
	}

	/**
	 * Inner class that reads and writes the outer view's fields directly, so it cannot exist apart
	 * from a FansGroupEditView.
	 */
	class GroupFormView extends FrameLayout {
		private EditText nameInput;
		private EditText introInput;

		private View publicToggle;
		private TextView publicLabel;
		private EditText secretInput;

		private View userAgreementToggle;
		private TextView userAgreementText;
		private View privacyToggle;
		private TextView privacyText;
		private TextView disclaimerText;

		public GroupFormView(@NonNull Context context) {
			super(context);

			nameInput = new EditText(context);
			nameInput.setHint("设置圈子名称");
			nameInput.setBackground(null);
			nameInput.setBackgroundResource(R.mipmap.group_input_bg);
			nameInput.setHintTextColor(0xffa6a6a6);
			nameInput.setSingleLine(true);
			nameInput.setPadding(
					horizontalPadding / 2,
					horizontalPadding / 2,
					horizontalPadding / 2,
					horizontalPadding / 2);
			nameInput.setTextSize(14);
			nameInput.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				// The name is cached before the refresh because refreshSubmitState reads
				// groupName, not the input.
				@Override public void afterTextChanged(Editable s) {
					groupName = s.toString();
					refreshSubmitState();
				}
			});
			addView(nameInput);

			introInput = new EditText(context);
			introInput.setHint("圈子介绍");
			introInput.setBackground(null);
			introInput.setBackgroundResource(R.mipmap.group_input_bg);
			introInput.setHintTextColor(0xffa6a6a6);
			introInput.setGravity(Gravity.TOP);
			introInput.setMinLines(5);
			introInput.setPadding(
					horizontalPadding / 2,
					horizontalPadding / 2,
					horizontalPadding / 2,
					horizontalPadding / 2);
			introInput.setTextSize(14);
			addView(introInput);

			publicToggle = new View(context);
			publicToggle.setBackgroundResource(R.mipmap.agreeced);
			// Each tap flips isPublic and shows the secret input only while the group is private.
			// The visibility change makes onMeasure and onLayout add or drop the secret row.
			publicToggle.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {

					if (isPublic) {
						publicToggle.setBackgroundResource(R.mipmap.disagree);
						isPublic = false;
						secretInput.setVisibility(View.VISIBLE);
					} else {
						publicToggle.setBackgroundResource(R.mipmap.agreeced);
						isPublic = true;
						secretInput.setVisibility(View.GONE);
					}

					refreshSubmitState();
				}
			});
			addView(publicToggle);

			publicLabel = new TextView(context);
			publicLabel.setText("设为公开");
			publicLabel.setTextSize(14);
			publicLabel.setTextColor(0xff808080);
			publicLabel.setPadding(0, 0, 0, 0);
			// The label repeats the toggle's logic, so tapping either one flips visibility the
			// same way.
			publicLabel.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					if (isPublic) {
						publicToggle.setBackgroundResource(R.mipmap.disagree);
						isPublic = false;
						secretInput.setVisibility(View.VISIBLE);
					} else {
						publicToggle.setBackgroundResource(R.mipmap.agreeced);
						isPublic = true;
						secretInput.setVisibility(View.GONE);
					}

					refreshSubmitState();
				}
			});
			addView(publicLabel);

			secretInput = new EditText(context);
			secretInput.setHint("设置暗号（必填）");
			secretInput.setBackground(null);
			secretInput.setBackgroundResource(R.mipmap.group_input_bg);
			secretInput.setHintTextColor(0xffa6a6a6);
			secretInput.setSingleLine(true);
			secretInput.setPadding(
					horizontalPadding / 2,
					horizontalPadding / 2,
					horizontalPadding / 2,
					horizontalPadding / 2);
			secretInput.setTextSize(14);
			// Hidden at first because isPublic starts true.
			secretInput.setVisibility(View.GONE);
			secretInput.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				// onTextChanged runs after the text has already changed, so getSecretCode inside
				// refreshSubmitState sees the new value.
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					refreshSubmitState();
				}

				@Override public void afterTextChanged(Editable s) {

				}
			});
			addView(secretInput);

			userAgreementToggle = new View(context);
			userAgreementToggle.setBackgroundResource(R.mipmap.agreeced_small);
			// Each tap flips agreedUserAgreement and swaps the icon; submit stays disabled while
			// this is off.
			userAgreementToggle.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					if (agreedUserAgreement) {
						userAgreementToggle.setBackgroundResource(R.mipmap.create_group_agree);
						agreedUserAgreement = false;
					} else {
						userAgreementToggle.setBackgroundResource(R.mipmap.agreeced_small);
						agreedUserAgreement = true;
					}

					refreshSubmitState();
				}
			});
			addView(userAgreementToggle);

			userAgreementText = new TextView(context);
			// The text is 14 characters long; the link and its colour cover indices 10 to 13, the
			// last four characters.
			SpannableString agreementText = new SpannableString("我已经阅读并同意聊点用户协议");
			agreementText.setSpan(new ClickableSpan() {
				@Override public void onClick(View widget) {
					openUrl("http://www.site.example/clause/userAgreement.html");
				}
			}, 10, agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			agreementText.setSpan(new ForegroundColorSpan(0xff6182ac), 10, agreementText.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			// This subclass overrides updateDrawState to turn underlining off over indices 7 to
			// 14, a range that covers the link.
			agreementText.setSpan(new UnderlineSpan() {
				@Override public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(false);
				}
			}, 7, agreementText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			userAgreementText.setText(agreementText);
			userAgreementText.setTextSize(12);
			userAgreementText.setTextColor(0xff808080);
			userAgreementText.setPadding(0, 0, 0, 0);
			// LinkMovementMethod is what passes taps on to the ClickableSpans; without it the
			// links would not respond.
			userAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
			addView(userAgreementText);

			privacyToggle = new View(context);
			privacyToggle.setBackgroundResource(R.mipmap.agreeced_small);
			privacyToggle.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					if (agreedPrivacy) {
						privacyToggle.setBackgroundResource(R.mipmap.create_group_agree);
						agreedPrivacy = false;
					} else {
						privacyToggle.setBackgroundResource(R.mipmap.agreeced_small);
						agreedPrivacy = true;
					}

					refreshSubmitState();
				}
			});
			addView(privacyToggle);

			privacyText = new TextView(context);
			// The text is 24 characters long. Links cover indices 7 to 11, 13 to 18 and 20 to 23,
			// so the separators at 12 and 19 are not clickable.
			SpannableString privacyString = new SpannableString("我已经阅读聊点隐私权声明、知识产权声明、免责声明");
			// index equals the full length, 24, which ends the third link.
			int index = privacyString.length();
			privacyString.setSpan(new ClickableSpan() {
				@Override public void onClick(View widget) {
					openUrl("http://www.site.example/clause/privacyRight.html");
				}
			}, 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			privacyString.setSpan(new ClickableSpan() {
				@Override public void onClick(View widget) {
					openUrl("http://www.site.example/clause/userAgreement.html");
				}
			}, 13, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			privacyString.setSpan(new ClickableSpan() {
				@Override public void onClick(View widget) {
					openUrl("http://www.site.example/clause/disclaimer.html");
				}
			}, 20, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// One colour span covers all three links and both separators, from index 7 to the end.
			privacyString.setSpan(new ForegroundColorSpan(0xff6182ac), 7, privacyString.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			privacyString.setSpan(new UnderlineSpan() {
				@Override public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(false);

				}
			}, 7, privacyString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			privacyText.setText(privacyString);
			privacyText.setTextSize(12);
			privacyText.setTextColor(0xff808080);
			privacyText.setPadding(0, 0, 0, 0);
			privacyText.setMovementMethod(LinkMovementMethod.getInstance());
			addView(privacyText);

			disclaimerText = new TextView(context);
			disclaimerText.setText("包含时政、新闻、盗版、低俗、色情、封建迷信等内容的圈子，将会被封停圈子和账号。");
			disclaimerText.setTextSize(12);
			disclaimerText.setTextColor(0xffa6a6a6);
			disclaimerText.setMinLines(2);
			disclaimerText.setBackground(null);
			disclaimerText.setBackgroundResource(R.mipmap.create_group_text);
			disclaimerText.setPadding(
					horizontalPadding,
					horizontalPadding / 2,
					horizontalPadding,
					horizontalPadding / 2);
			addView(disclaimerText);

			setBackgroundColor(0xffffffff);
		}

		/**
		 * Passes the url straight to AppController with a null second argument, whatever page the
		 * caller names.
		 */
		private void openUrl(String userAgreementUrl) {
			AppController.getInstance().openWebPage(userAgreementUrl, null);
		}

		public void setGroupName(String name) {
			nameInput.setText(name);
		}

		/**
		 * The getters return the current text as a String; callers check or trim it themselves.
		 */
		public String getGroupName() {
			return String.valueOf(nameInput.getText());
		}

		public String getGroupIntro() {
			return String.valueOf(introInput.getText());
		}

		public String getSecretCode() {
			return String.valueOf(secretInput.getText());
		}

		/**
		 * In edit mode the visibility, secret and agreement controls are hidden. isPublic and both
		 * agreement flags therefore keep their initial true. The submit gate then depends on the
		 * name alone, and updateGroup sends the group's own visibility with an empty secret.
		 */
		public void bindGroup(FansGroupModel group) {
			// Setting the name here fires the name watcher, so groupName is filled and the submit
			// state refreshes without any typing.
			if (group != null) {
				this.nameInput.setText(group.name);
				this.introInput.setText(group.intro);
				publicToggle.setVisibility(View.GONE);
				publicLabel.setVisibility(View.GONE);
				secretInput.setVisibility(View.GONE);
				userAgreementToggle.setVisibility(View.GONE);
				userAgreementText.setVisibility(View.GONE);
				privacyToggle.setVisibility(View.GONE);
				privacyText.setVisibility(View.GONE);
				disclaimerText.setVisibility(View.GONE);
			}
		}

		/**
		 * The height ignores the incoming spec and adds the rows up. In dp: 7×16 + 36 + 100 + 16 +
		 * 50 + 18 + 18 = 350, or 402 once the 36dp secret row and its 16dp gap are shown. Rows
		 * hidden by bindGroup still count, so edit mode keeps the same height.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);

			int height = horizontalPadding * 7;
			height += nameRowHeight;
			height += introHeight;
			height += horizontalPadding;

			height += disclaimerHeight;
			height += agreeRowHeight;
			height += privacyRowHeight;

			int itemWidth = width - horizontalPadding * 2;
			LayoutUtil.measureView(nameInput, itemWidth, nameRowHeight);

			LayoutUtil.measureView(introInput, itemWidth, introHeight);

			LayoutUtil.measureView(publicToggle, agreeRowHeight, agreeRowHeight);
			LayoutUtil.measureView(publicLabel, itemWidth - horizontalPadding * 2, textRowHeight);

			if (secretInput.getVisibility() == View.VISIBLE) {
				LayoutUtil.measureView(secretInput, itemWidth, nameRowHeight);
				height += nameRowHeight + horizontalPadding;
			} else {
				// A hidden secret input is measured at zero, so the y step in onLayout that adds
				// its measured height adds nothing.
				LayoutUtil.measureView(secretInput, 0, 0);
			}

			LayoutUtil.measureView(disclaimerText, itemWidth - horizontalPadding, disclaimerHeight);

			LayoutUtil.measureView(userAgreementToggle, horizontalPadding, horizontalPadding);
			LayoutUtil.measureView(userAgreementText, itemWidth - horizontalPadding * 2, agreeRowHeight);

			LayoutUtil.measureView(privacyToggle, horizontalPadding, horizontalPadding);
			LayoutUtil.measureView(privacyText, itemWidth - horizontalPadding * 2, privacyRowHeight);

			setMeasuredDimension(width, height);
		}

		/**
		 * A cursor steps down the form. In dp: name at y 16, intro at 68 (16 + 36 + 16), the
		 * public toggle at 184 with x 24, and the label at x 48 (24 + 8 + 16).
		 */
		@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int x = horizontalPadding;
			int y = horizontalPadding;
			LayoutUtil.layoutView(nameInput, x, y);

			y += nameRowHeight + horizontalPadding;
			LayoutUtil.layoutView(introInput, x, y);

			x += horizontalPadding / 2;
			y += introHeight + horizontalPadding;
			LayoutUtil.layoutView(publicToggle, x, y);

			x += horizontalPadding / 2 + horizontalPadding;
			LayoutUtil.layoutView(publicLabel, x, y);

			if (secretInput.getVisibility() == View.VISIBLE) {
				x = horizontalPadding;
				// With the secret shown, the cursor moves past the label and a 16dp gap; the step
				// after the if then adds the secret's own height.
				y += publicLabel.getMeasuredHeight() + horizontalPadding;
				LayoutUtil.layoutView(secretInput, x, y);
			} else {
				y += publicLabel.getMeasuredHeight();
			}

			x = horizontalPadding + horizontalPadding / 2;
			// The disclaimer, and the agreement rows below it, are indented 24dp, half a padding
			// deeper than the inputs.
			y += secretInput.getMeasuredHeight() + horizontalPadding + horizontalPadding / 2;
			LayoutUtil.layoutView(disclaimerText, x, y);

			y += disclaimerHeight + horizontalPadding;
			LayoutUtil.layoutView(userAgreementToggle, x, y);
			// The agreement text starts half a padding to the right of its toggle.
			x += userAgreementToggle.getWidth() + horizontalPadding / 2;
			LayoutUtil.layoutView(userAgreementText, x, y);

			x = horizontalPadding + horizontalPadding / 2;
			y += horizontalPadding + agreeRowHeight;
			LayoutUtil.layoutView(privacyToggle, x, y);
			x += privacyToggle.getWidth() + horizontalPadding / 2;
			LayoutUtil.layoutView(privacyText, x, y);
		}
	}

	/**
	 * Header area: a cover image fills it, the circular avatar is centred in it, and a small badge
	 * overlaps the avatar's lower right corner. Tapping the cover picks a background, and tapping
	 * the avatar picks an avatar.
	 */
	class GroupAvatarView extends FrameLayout {
		private ImageView coverImage;
		private ImageView avatarImage;
		private View avatarBorder;

		private String avatarUrl;

		public GroupAvatarView(@NonNull Context context) {
			super(context);

			coverImage = new ImageView(context);
			coverImage.setBackground(null);
			coverImage.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {

					if (!hasPermission(Manifest.permission.CAMERA)) {
						ActivityCompat.requestPermissions((Activity) getContext(), new String[]{
								Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, 8);
						return;
					}

					Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
					intent.putExtra("type", WaPictureSelectActivity.REQUEST_SHARE_IMAGE);
					((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_SHARE_IMAGE);
				}
			});
			addView(coverImage);

			avatarImage = new ImageView(context);
			avatarImage.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					if (!hasPermission(Manifest.permission.CAMERA)) {
						ActivityCompat.requestPermissions((Activity) getContext(), new String[]{
								Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, 8);
						return;
					}

					Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
					// REQUEST_GROUP_AVATAR routes the uploaded picture to setAvatarUrl rather than
					// to the background.
					intent.putExtra("type", WaPictureSelectActivity.REQUEST_GROUP_AVATAR);
					((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_GROUP_AVATAR);
				}
			});

			// A numbered default url is set at construction, so a new group always has an avatar
			// url to submit, even without an upload; bindGroup replaces it in edit mode.
			String defaultUrl = "https://image.cdn.example/default_group_avatar_" + StringUtils.randomInt(1, 5) + ".png";
			setAvatarUrl(defaultUrl);
			addView(avatarImage);

			avatarBorder = new View(context);
			avatarBorder.setBackgroundResource(R.mipmap.face_plus);
			addView(avatarBorder);
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}

		/**
		 * As with the background, the url is stored before loading, so a failed load shows
		 * default_group_avatar while the stored url is still submitted.
		 */
		public void setAvatarUrl(String url) {
			avatarUrl = url;

			CircleTransform circleTransform = new CircleTransform(WaApplication.appContext, avatarSize);
			RequestOptions options = new RequestOptions().
					setError(R.mipmap.default_group_avatar).
					diskCacheStrategy(ImageOptions.DEFAULT).
					transform(circleTransform);
			ImageLoader.with(getContext()).load(url).apply(options).into(avatarImage);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			LayoutUtil.measureView(coverImage, width, height);
			LayoutUtil.measureView(avatarImage, avatarSize, avatarSize);
			LayoutUtil.measureView(avatarBorder, avatarDotSize, avatarDotSize);

			setMeasuredDimension(width, height);
		}

		@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			LayoutUtil.layoutView(coverImage, 0, 0);

			// Centres the avatar. For a header 360 pixels wide with a 70-pixel avatar, x = (360 −
			// 70) / 2 = 145.
			int x = (getMeasuredWidth() - avatarSize) / 2;
			int y = (getMeasuredHeight() - avatarSize) / 2;
			LayoutUtil.layoutView(avatarImage, x, y);

			// Shifting by avatarSize − avatarDotSize (40dp) aligns the badge's lower right corner
			// with the avatar's.
			x += avatarSize - avatarDotSize;
			y += avatarSize - avatarDotSize;
			LayoutUtil.layoutView(avatarBorder, x, y);
		}
	}

	/**
	 * Stacks the avatar header above the form, so the scroll view can scroll both as one piece.
	 */
	class GroupEditContent extends FrameLayout {
		public GroupEditContent(@NonNull Context context) {
			super(context);

			// These assignments fill the outer fields, which refreshSubmitState and the event
			// handler rely on.
			avatarView = new GroupAvatarView(context);
			addView(avatarView);

			formView = new GroupFormView(context);
			addView(formView);
		}

		public String getAvatarUrl() {
			return avatarView.getAvatarUrl();
		}

		/**
		 * A null group changes nothing. Otherwise the avatar and then the form are filled.
		 */
		public void bindGroup(FansGroupModel group) {
			if (group != null) {
				avatarView.setAvatarUrl(group.avatarUrl);
				formView.bindGroup(group);
			}
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The title bar must already be measured, and the outer onMeasure does that first. The
			// header takes what is left of the 180dp header height below the title bar.
			LayoutUtil.measureView(avatarView, width, headerHeight - titleBar.getMeasuredHeight());
			// The height passed is 0 because GroupFormView works out its own height and ignores
			// the spec.
			LayoutUtil.measureView(formView, width, 0);

			int height = avatarView.getMeasuredHeight() + formView.getMeasuredHeight();
			setMeasuredDimension(width, height);
		}

		@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int y = 0;
			LayoutUtil.layoutView(avatarView, 0, y);
			y += avatarView.getMeasuredHeight();

			LayoutUtil.layoutView(formView, 0, y);
		}
	}

	/**
	 * The title bar is measured first because the scroll view's height, and the content header's
	 * height, are derived from its measured height.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		LayoutUtil.measureView(titleBar, width, 0);
		LayoutUtil.measureView(pictureButton, pictureButtonWidth, pictureButtonHeight);
		LayoutUtil.measureView(backgroundImage, width, headerHeight + LayoutUtil.getStatusBarHeight());
		// The scroll view height is the total minus the submit button and the title bar, so it
		// fills exactly the space between them.
		LayoutUtil.measureView(scrollView, width, height - submitHeight - titleBar.getMeasuredHeight());
		LayoutUtil.measureView(submitButton, width, submitHeight);

		setMeasuredDimension(width, height);
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		LayoutUtil.layoutView(titleBar, 0, 0);
		LayoutUtil.layoutView(backgroundImage, 0, 0);

		// centre the picture button vertically in the title bar area below the status bar
		int x = getMeasuredWidth() - horizontalPadding - pictureButtonWidth;
		// Example with assumed pixel values: title bar 72, status bar 24, button 26. (72 − 24 −
		// 26) / 2 = 11, so y = 72 − 11 − 26 = 35, leaving 11 above (from 24) and 11 below.
		int y = titleBar.getMeasuredHeight() - (titleBar.getMeasuredHeight() - LayoutUtil.getStatusBarHeight() - pictureButtonHeight) / 2 - pictureButtonHeight;
		LayoutUtil.layoutView(pictureButton, x, y);

		y = titleBar.getMeasuredHeight();
		LayoutUtil.layoutView(scrollView, 0, y);

		// Pins the submit button to the bottom edge, below the scroll view.
		y = getMeasuredHeight() - submitHeight;
		LayoutUtil.layoutView(submitButton, 0, y);
	}

	/**
	 * The secret is read and sent even when the group is public. An empty name returns with no
	 * message.
	 */
	private void createGroup() {
		groupName = formView.getGroupName();
		groupIntro = formView.getGroupIntro();
		secretCode = formView.getSecretCode();

		if (StringUtils.isEmpty(groupName)) {
			return;
		}

		FansGroupManager.getInstance().createGroup(
				contentView.getAvatarUrl(),
				groupBackgroundUrl,
				groupName,
				groupIntro,
				isPublic,
				secretCode,
				new ResultCallback2() {

					// A null result shows a retry toast, and a String is shown as the server's
					// message. A FansGroupModel counts as created, and any other object is treated
					// as an application still waiting to be reviewed.
					@Override public void onResult(Object result) {
						if (result == null) {
							StringUtils.showToast(getContext(), "创建失败，稍后重试");
						} else if (result instanceof String) {
							StringUtils.showToast(getContext(), (String) result);
						} else {
							if (result.getClass().equals(FansGroupModel.class)) {
								AppController.getInstance().goBack();
								// Congratulated while nothing loads, before the new group is fetched.
								UserManager.getInstance().showFansGroupCongrats(getContext());
								// The group is entered 500 ms later through its id, after goBack
								// has been issued and the congrats shown.
								AppController.getInstance().postDelayed(new DelayedTask() {
									@Override public void execute() {
										FansGroupModel group = (FansGroupModel) result;
										FansGroupManager.getInstance().enterGroupById(getContext(), group.groupId);
									}
								}, 500);
							} else {
								StringUtils.showToast(getContext(), "申请已提交");
							}
						}
					}

				});
	}

	/**
	 * The secret is cleared unless isPublic is false. Visibility is sent from
	 * groupData.isPrivate(), not from the form.
	 */
	private void updateGroup() {
		groupName = formView.getGroupName();
		groupIntro = formView.getGroupIntro();
		secretCode = "";
		if (isPublic == false) {
			secretCode = formView.getSecretCode();
		}

		if (StringUtils.isEmpty(groupName)) {
			return;
		}

		FansGroupManager.getInstance().updateGroup(
				groupData.groupId,
				contentView.getAvatarUrl(),
				groupBackgroundUrl,
				groupName,
				groupIntro,
				!groupData.isPrivate(),
				secretCode,
				new ResultCallback2<JSONObject>() {
					// The reply must carry err_code; 0 means success, and any other code shows
					// err_msg. A missing key throws JSONException, which is only printed, so the
					// user sees no toast.
					@Override public void onResult(JSONObject object) {
						if (object == null) {
							StringUtils.showToast(getContext(), "修改失败，稍后重试");
							return;
						}

						try {
							int code = object.getInt("err_code");

							if (code == 0) {
								// The model is updated in place, so any other code holding the
								// same instance sees the new values without reloading.
								groupData.name = groupName;
								groupData.intro = groupIntro;
								groupData.avatarUrl = contentView.getAvatarUrl();
								groupData.backgroundUrl = groupBackgroundUrl;

								StringUtils.showToast(getContext(), "修改成功");

								AppController.getInstance().goBack();
								AppController.getInstance().mainActivity.getMainView().refresh();
								FansGroupManager.getInstance().refreshGroupList();

								// The header view is optional, and the update is skipped when none
								// was set.
								if (headerView != null) {
									headerView.updateModel(groupData);
								}
							} else {
								String msg = object.getString("err_msg");
								StringUtils.showToast(getContext(), msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Shared by all three picture tap handlers.
	 */
	private boolean hasPermission(@NonNull String permission) {
		return ActivityCompat.checkSelfPermission(getContext(), permission) ==
				PackageManager.PERMISSION_GRANTED;
	}

	// compresses the picked picture, uploads it and applies the resulting url as avatar or background
	@Override public void messageEventBack(Object obj) {
		// Every delivered object is cast to MessageEvent. The type is copied into a final local so
		// the nested upload callback can route on it.
		final MessageEvent event = (MessageEvent) obj;
		final int requestType = event.type;
		ImageCompressBuilder.with(getContext())
				.load(event.path)
				.setTargetDir(StoragePaths.getDataPath())
				.setCompressListener(new CompressCallback() {
					@Override public void onSuccess(File file, int width, int height) {
						QiniuUploader.getInstance().enqueueImageUpload(file.getAbsolutePath(),
								new QiniuUploader.UploadProgressCallback() {
									// Upload and compression failures are ignored, leaving the
									// current avatar or background url as it was.
									@Override public void onFailure() {

									}

									@Override public void onSuccess(String s) {

										// Avatar picks update the avatar, and background picks
										// reload and store the background; any other type is
										// compressed and uploaded but not applied.
										if (requestType == WaPictureSelectActivity.REQUEST_GROUP_AVATAR) {
											avatarView.setAvatarUrl(s);
										} else if (requestType == WaPictureSelectActivity.REQUEST_SHARE_IMAGE) {
											setGroupBackground(s);
										}
									}

									@Override public void onProgress(double v, String s) {

									}
								});
					}

					@Override public void onStart() {

					}

					@Override public void onError(Throwable error) {

					}
				}).launch();
	}

	/**
	 * Optional header view that updateGroup refreshes after a successful edit.
	 */
	private WaFansGroupHeaderView headerView;

	public void setFansGroupHeaderView(WaFansGroupHeaderView headerView) {
		this.headerView = headerView;
	}
}
