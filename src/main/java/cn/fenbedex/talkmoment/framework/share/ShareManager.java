/*
 * Shares links, text and images from the app to WeChat, QQ, Qzone, Weibo, the clipboard or any app
 * that accepts a send intent. A caller first fills the shared fields (title, url, content, bitmap,
 * imageBytes, imagePath) and the mode in shareType, through shareLink, shareText, shareBitmap,
 * shareLocalImage, shareWebImage or shareImageFromUrl. showShareDialog then builds one menu item
 * per installed target, and a tap comes back through onClick to handleShareClick, which dispatches
 * on the item id to a per-target sender. Every sender reads those same fields, so they must be set
 * before the dialog opens or handleShareClick runs. When UserManager reports isBigBang, some link
 * shares are handed to shareDispatcher instead of being built here.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;

import cn.fenbedex.corelib.core.BaseComponent;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.SettingType;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.widget.ActionSheet;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.FileUtils;
import unnamed.ImageDownloader;
import unnamed.ImageLoader;
import unnamed.ImageRequestManager;
import unnamed.ImageTarget;
import unnamed.Logger2;
import unnamed.Setting;
import unnamed.StringUtils;
import unnamed.Transition;
import unnamed.UserManager;

/**
 * A process-wide holder of the current share. It is also the click listener for every menu item it
 * creates, so one instance both shows the menu and handles the tap.
 */
public class ShareManager extends BaseComponent implements View.OnClickListener {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference whose
	 * construction another thread has not yet finished.
	 */
	private static volatile ShareManager sInstance;
	/**
	 * Image URLs from shareWebImage. The first entry, when present, becomes the image for QQ and
	 * Qzone link shares; otherwise the bitmap is cached through shareDispatcher instead.
	 */
	private ArrayList<String> imageUrls;

	/**
	 * The image for the current share. handleShareClick and shareImageFromUrl may recycle it, and
	 * the WeChat image path falls back to decoding imageBytes when it is null.
	 */
	protected Bitmap bitmap;
	/**
	 * Filled once in getInstance from the "setting_enable_share_to_news" setting, which defaults
	 * to true.
	 */
	protected boolean shareToNewsEnabled;
	/**
	 * Package names of installed apps, rebuilt by loadInstalledPackages and searched by
	 * isAppInstalled.
	 */
	private List<String> installedPackages;
	protected String title;
	protected String content;
	protected String url;
	/**
	 * The URL of the image download in flight. shareImageFromUrl uses it to refuse a second
	 * request for the same URL.
	 */
	private String lastImageUrl;
	/**
	 * Encoded bytes of the current share image. The WeChat image path decodes its thumbnails from
	 * these bytes rather than from bitmap.
	 */
	private byte[] imageBytes;
	/**
	 * When true, WeChat image shares go out as emoji objects. shareImageFromUrl sets it to false.
	 */
	private boolean fromRemoteUrl;
	private ArrayList<CardModel> shareCards = new ArrayList<>();
	/**
	 * Path of the image file on disk. Send intents, QQ image shares and WeChat image objects all
	 * read it, so it must match imageBytes.
	 */
	protected String imagePath;
	protected IWXAPI wxApi;
	private ActionSheet shareDialog;
	/**
	 * getInstance swaps this for the setting keyed "setting_enable_share_to_news" before reading
	 * shareToNewsEnabled.
	 */
	private Setting pullRefreshSetting = new Setting(SettingType.BOOLEAN,
			"setting_pull_refresh", false);

	/**
	 * Field initializers run before this body, so weiboShareApi already exists when it is
	 * registered. shareDispatcher receives the same Weibo and QQ clients that this class uses.
	 */
	public ShareManager() {
		weiboShareApi.registerApp();
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", appContext);
		shareDispatcher = new ShareManager2(currentContext, weiboShareApi, tencent);
	}

	/**
	 * The settings are read only when the instance is first created. Later calls return the cached
	 * instance until release clears it.
	 */
	public static ShareManager getInstance() {
		if (sInstance == null) {
			synchronized (ShareManager.class) {
				if (sInstance == null) {
					sInstance = new ShareManager();
					sInstance.pullRefreshSetting = new Setting(
							SettingType.BOOLEAN, "setting_enable_share_to_news",
							true);
					sInstance.shareToNewsEnabled = sInstance.pullRefreshSetting
							.getBoolean();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Detaches the WeChat client and frees the QQ client, then nulls both. Nulling wxApi lets
	 * initWxApi create and register a new one later.
	 */
	private void releaseSdks() {

		if (wxApi != null) {
			wxApi.detach();
		}

		if (tencent != null) {
			tencent.releaseResource();
		}

		tencent = null;
		wxApi = null;

	}





	/**
	 * After this call the next getInstance builds a fresh manager and registers the SDKs again.
	 * Doing nothing when there is no instance makes repeated calls harmless.
	 */
	public static void release() {
		if (sInstance == null) {
			return;
		}

		sInstance.releaseSdks();

		sInstance = null;
	}

	/**
	 * The download currently running for shareImageFromUrl. Its callback checks this field for
	 * null to drop results that arrive after cancelDownload.
	 */
	ImageDownloader downloader;

	/**
	 * Share mode. 0 is a link, 2 is an image and 3 is text; the WeChat sender also handles 1 as
	 * plain text. The mode decides which menu items appear and what payload each sender builds.
	 */
	int shareType;

    /**
     * Each call starts a new empty list, so the size check always passes. Every installed package
     * name is then copied in, and the returned list is the one kept in installedPackages.
     */
    public List<String> loadInstalledPackages() {
		installedPackages = new ArrayList<String>();
		if (installedPackages != null && installedPackages.size() == 0) {
			PackageManager pManager = currentContext.getPackageManager();
			List<PackageInfo> paklist = pManager.getInstalledPackages(0);

			if (paklist != null) {
				for (int i = 0; i < paklist.size(); i++) {
					PackageInfo pak = paklist.get(i);
					String pkName = pak.packageName;
					installedPackages.add(pkName);
				}
			}
		}
		return installedPackages;
	}

	/**
	 * Matches whole names, ignoring case. When the list is empty, this call only loads it and
	 * returns false, which is why showShareDialog loads the list before checking.
	 */
	public boolean isAppInstalled(String pkgName) {
		if (installedPackages != null) {
			if (installedPackages.size() == 0) {
				loadInstalledPackages();
			} else {
				for (int i = 0; i < installedPackages.size(); ++i) {
					if (installedPackages.get(i).equalsIgnoreCase(pkgName))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * 创建一个拥有分享功能的外部的展示窗口
	 */
    public void shareLink(String title, final String url, View anchorView, String content) {
        // Link mode. This adds the copy-link and Qzone items to the menu and routes QQ, Qzone and
        // WeChat to their link payloads.
        shareType = 0;

        this.title = title;
        this.url = url;
        this.anchorView = anchorView;
        // A null content is built from url and title. An empty string is kept as it is.
        this.content = content == null ? buildShareText(url, title) : content;


        showShareDialog(false, null);
    }

	/**
	 * Lines are joined with newlines and end with the footer string. For example, title "Hi" with
	 * an empty url gives "Hi", a newline, then the footer; a non-empty url adds a line of its own
	 * between them.
	 */
	protected String buildShareText(String url, String title) {
		if (TextUtils.isEmpty(url)) {
			return title + "\n"
					+ currentContext.getResources().getString(R.string.share_foot_tips);
		} else {
			return title + "\n"
					+ url + "\n"
					+ currentContext.getResources().getString(R.string.share_foot_tips);
		}
	}


	/**** 分享功能相关方法 **********************************************************************************************************************************************/

	protected View anchorView;

	/**
	 * 分享一张bitmap
	 */
	public void shareBitmap(Bitmap bitmap) {
		// Image mode. Send intents will attach the file at imagePath instead of text.
		shareType = 2;

		this.bitmap = bitmap;
		imageBytes = WaBitmapUtil.bitmapToBytes(bitmap);

		// The cache path takes the current milliseconds, so each call writes a new file. bitmap,
		// imageBytes and imagePath all describe the same image after this.
		imagePath = FileUtils.getCacheRoot() + "/share/" + "img_"
				+ System.currentTimeMillis() + ".jpg";
		FileUtils.writeBytes(imageBytes, imagePath);

		// No menu is shown here. The caller must still open showShareDialog or call
		// handleShareClick.
		initWxApi();
	}

	/**
	 * 分享从网络直接获取的图片
	 */
	public void shareWebImage(final String title, final String url,
			final String content, final String imageUrl,
			ArrayList<String> imageUrls) {
		// downloadType 0 means the share menu is shown once the image has loaded.
		shareWebImage(title, url, content, imageUrl, imageUrls, 0);
	}


	/**
	 * A non-zero downloadType is treated as a menu item id and passed straight to
	 * handleShareClick, which skips the menu.
	 */
	public void shareWebImage(final String title, final String url,
			final String content, final String imageUrl,
			ArrayList<String> imageUrls, final int downloadType) {
        this.imageUrls = imageUrls;
		bitmap = null;

		ImageRequestManager.checkImageExists(currentContext, imageUrl,
				new ResultCallback2<Boolean>() {
					@Override
					public void onResult(Boolean isExistsImage) {
						// If the image loads here, the share goes ahead. A failed load still
						// reaches prepareShare, without an image.
						if(isExistsImage) {
							ImageLoader.with(currentContext).load(imageUrl)
									.into(new ImageTarget<File>() {
										@Override
										public void onResourceReady(
												@NonNull File resource,
												@Nullable Transition<? super File> transition) {
											// The loaded file is decoded into bitmap, which the
											// later senders use as the thumbnail or the cached
											// image.
											bitmap = FileUtils.decodeBitmap(resource
													.getAbsolutePath());
											imageReady = true;
											prepareShare();
										}

										@Override
										public void onLoadFailed(@Nullable Drawable errorDrawable) {
											super.onLoadFailed(errorDrawable);
											imageReady = false;
											prepareShare();
										}
									});
						}else {
							ImageLoader.with(currentContext).load(imageUrl)
									.into(new ImageTarget<File>() {
										@Override
										public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
											bitmap = FileUtils.decodeBitmap(resource.getAbsolutePath());
											imageReady = true;
											prepareShare();
										}

										@Override
										public void onLoadFailed(@Nullable Drawable errorDrawable) {
											super.onLoadFailed(errorDrawable);
											imageReady = false;
											prepareShare();
										}
									});
						}

					}

					// Link mode is set whether the image loaded or not. title must not be null,
					// because isEmpty is called on it.
					private void prepareShare() {
						shareType = 0;
						ShareManager.this.title = title;
						if(ShareManager.this.title.isEmpty()) {
							ShareManager.this.title = "这篇帖子太有意思了";
						}
						ShareManager.this.url = url;
						// The built text uses the title parameter, not the fallback. An empty
						// title therefore gives content that starts with an empty line.
						ShareManager.this.content = content == null ? buildShareText(url, title) : content;

						// 展示待分享内容
						if (downloadType == 0) {
							showShareDialog(true, null);
						}else {
							// Without the menu, the WeChat client and the package list that
							// showShareDialog would prepare are set up here.
							initWxApi();
							loadInstalledPackages();
							handleShareClick(downloadType);
						}
					}
				});
	}

	public void shareText(String title, String url, String content) {
		// Text mode. The menu gets no copy-link item but keeps Qzone, and WeChat sends its text
		// template.
		shareType = 3;

		this.title = title;
		// title must not be null here either. An empty title is replaced by the fixed fallback.
		if(this.title.isEmpty()) {
			this.title = "这篇帖子太有意思了";
		}
		this.url = url;
		// As in prepareShare, the built content uses the original title argument.
		this.content = content == null ? buildShareText(url, title) : content;

		// 展示待分享内容
		showShareDialog(false, null);
	}


	/**
	 * bitmap is decoded from the chosen file. Image targets here read imageBytes and
	 * imagePath.
	 */
	public void shareLocalImage(String imagePath) {
		this.imagePath = imagePath;
		shareType = 2;
		// The file is read whole into memory and then decoded. Image targets, intents and WeChat
		// thumbnails all rely on both results.
		imageBytes = FileUtils.readBytes(imagePath);
		bitmap = WaBitmapUtil.bytesToBitmap(imageBytes);

		// 展示待分享内容
		showShareDialog(false, null);
	}

	// 微博
	private WbShareHandler weiboShareApi = new WbShareHandler((Activity)currentContext);
	/**
	 * QQ client created in the constructor. releaseSdks nulls it, and it is only created again
	 * with a new instance.
	 */
	private Tencent tencent;

	/**
	 * When true, handleShareClick reports first-time shares of app share links to the server.
	 */
	private Setting weiboSyncSetting = new Setting(SettingType.BOOLEAN, "share_sync_weibo", false);
	/**
	 * Ids already reported to the server, stored as concatenated "|id|" tags. For example, ids 5
	 * and 12 give "|5||12|".
	 */
	private Setting syncShareIds = new Setting(SettingType.STRING, "sync_share_ids", "");

	/**
	 * Set by the shareWebImage callbacks to record whether the image loaded.
	 */
	boolean imageReady = false;


	/**
	 * 展示分享的对话窗口
	 */
	public void showShareDialog(boolean form, String dialogTitle) {
		// Both calls must run before the isAppInstalled checks and the WeChat API level check
		// below.
		initWxApi();
		loadInstalledPackages();
		// A new sheet is made on each call and kept in shareDialog, so handleShareClick and
		// copyToClipboard can dismiss it.
		shareDialog = new ActionSheet(currentContext);
		ShareDialog dialog =  new ShareDialog(currentContext);
		if(dialogTitle != null) {
			dialog.setTitle(dialogTitle);
		}
		// Cancel only closes the sheet; the shared fields keep their values.
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
			}
		});

		// 条目 id 与 handleShareClick 中的 case 对应
		if (isAppInstalled("com.tencent.mm")) {
			dialog.addShareItem(createShareItem(3, R.string.share_wechat_friend, R.drawable.share_wechat_mm));
		}
		if (isAppInstalled("com.tencent.mm")
				&& wxApi.getWXAppSupportAPI() > 0x21020001) {
			dialog.addShareItem(createShareItem(2,
					R.string.share_wechat_timeline,
					R.drawable.share_wechat_timeline));
		}
		if (isAppInstalled("com.tencent.mobileqq")) {
			dialog.addShareItem(createShareItem(8, R.string.share_qq_title,
					R.drawable.share_qq_title));
			// Qzone is offered for link and text modes, but not for images.
			if (shareType == 0 || shareType == 1 || shareType == 3) {
				dialog.addShareItem(createShareItem(6, R.string.share_qzone,
						R.drawable.share_qzone));
			}
		}
		if (isAppInstalled("com.sina.weibo")) {
			dialog.addShareItem(createShareItem(1, R.string.share_weibo, R.drawable.share_weibo));
		}
		if(shareType == 0) {
			dialog.addShareItem(createShareItem(11, R.string.copy_url, R.drawable.share_copy_link));
		}
		// The "other" item is always added, so the list is never empty.
		dialog.addShareItem(createShareItem(0, R.string.share_to_other_service, R.drawable.share_more));

		// More than one item means at least one direct target besides "other". Otherwise the sheet
		// is skipped: with no WeChat, QQ or Weibo in text mode, only item 0 exists and
		// shareWithChooser runs at once.
		if (dialog.getShareItems().size() > 1) {
			shareDialog.setContentView(dialog);
			shareDialog.show();
		} else {
			if (shareType == 2) {
				shareImageIntent(bitmap);
			} else {
				shareWithChooser(content);
			}
		}
	}



	/**
	 * The intent has no component, so the system resolves the target. It carries imagePath as
	 * EXTRA_STREAM only when that file exists.
	 */
	private void shareImageIntent(Bitmap bm) {
		Intent intent = buildShareIntent(content, "image/jpg");
		appContext.startActivity(intent);
	}


	/**
	 * Items default to landscape layout.
	 */
	protected ShareMenuItem createShareItem(int value, int title, int imageResId) {
		return createShareItem(value, title, imageResId, true);
	}

	/**
	 * The id doubles as the action code that handleShareClick switches on. A zero title or icon
	 * resource leaves that part unset.
	 */
	protected ShareMenuItem createShareItem(int value, int title, int imageResId, boolean isLandscape) {
		ShareMenuItem item = new ShareMenuItem(currentContext, isLandscape);

		item.setId(value);

		if (title != 0)
			item.setTitle(title);

		if (imageResId != 0)
			item.setIcon(imageResId);

		item.setOnClickListener(this);

		return item;
	}


	/**** 分享应用的点击操作 **********************************************************************************************************************************************/

	/**
	 * 根据按钮点击执行相应的事件
	 */
	@Override
	public void onClick(View v) {
		// Every tap reaches handleShareClick with the item id.
		if(shareType == 0 && (url==null || !url.equals(""))) {
			handleShareClick(v.getId());
		}else {
			handleShareClick(v.getId());
		}
	}


	/**
	 * 根据按钮处理对应的行为
	 */
	protected void handleShareClick(int id) {

		// Runs only when sync is on and url starts with the app's share prefix. For
		// "...?id=42&x=1", idText is "42&x=1", idEnd is 2 and the id is 42. A non-numeric id makes
		// Long.valueOf throw before any share happens.
		if(isWeiboSyncEnabled() && url != null && url.startsWith("http://app.example/share/?id=")) {
			String idText = url.substring(url.indexOf("id=")+3);
			int idEnd = idText.indexOf('&');
			long idValue = Long.valueOf(idEnd >= 0 ? idText.substring(0, idEnd) : idText);

			// The id is recorded before the request is sent, so each id is posted at most once,
			// even if the request fails.
			if(!isShared(idValue)) {
				recordSharedId(idValue);
				try {
					JSONObject postParams = new JSONObject();
					postParams.put("uid",  UserManager.getInstance().getUserId());
					postParams.put("shared_dialog_id", idValue);

					// The response is only logged. Failures while building the JSON body are
					// swallowed, and the share goes on.
					HttpClient.post("https://chatbot.api.app.example/share/shared_weibo/post", postParams.toString(), new HttpClient.ResponseCallback() {

						@Override
						public void onResponse(Exception exception, String response_text) {
							Logger2.d("dev share to weibo sync " + response_text);
						}
					});
				}catch (Exception ignored) {

				}

			}
		}

		// The sheet is closed before dispatch, so it does not stay over the target app.
		if (shareDialog != null) {
			shareDialog.dismiss();
		}

		// For this one fixed title, the current bitmap is recycled and replaced by the bundled
		// share icon, which then serves as thumbnail or image.
		if("聊点拼抽抽".equals(title)) {
			if(bitmap!=null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			bitmap = BitmapFactory.decodeResource(currentContext.getResources(), R.drawable.share_share_icon);
		}

		// Ids match those given in showShareDialog. Ids 4, 5 and 7 are never added to the menu
		// there, but a downloadType from shareWebImage can reach them. An unknown id does nothing.
		switch (id) {
        case 11:
            copyToClipboard(url);
            break;
		case 0:
			if (shareType == 2) {
				shareImageIntent(bitmap);
			} else {
				shareWithChooser(content);
			}
			break;
		case 1:
			shareToWeibo(title, url, bitmap);
			break;
		case 2:
			// Scene 1 is used for the timeline item and scene 0 for the friend item.
			shareToWeChat(title, url, bitmap, 1);
			break;
		case 3:
			shareToWeChat(title, url, bitmap, 0);
			break;
		case 6:
			shareToQzone(title, url, bitmap);
			break;
		case 8:
			shareToQQ(title, url, bitmap);
			break;
		case 4:
			shareViaPackage(content, bitmap, "com.renren.mobile.android");
			break;
		case 5:
			shareViaPackage(content, bitmap, "com.evernote");
			break;
		case 7:
			shareViaPackage(content, bitmap, "com.tencent.WBlog");
			break;
		}
	}

	private void recordSharedId(long id) {
		// Appends one tag, such as "|42|", to the stored string.
		this.syncShareIds.set(this.syncShareIds.getString() + formatIdTag(id));
	}

	private boolean isShared(long id) {
				// The pipes on both sides stop partial matches: "|12|" is not found inside
				// "|112|".
				if(this.syncShareIds.getString().contains(formatIdTag(id))) {
					return true;
				}else {
					return false;
				}
	}

	private String formatIdTag(long id) {
		return "|" + id + "|";
	}

	/**
	 * 分享到qzone
	 */
	private void shareToQzone(String title, String url, Bitmap bitmap) {
            // In non-link modes the Qzone request goes out at once with an empty image list.
            if(shareType != 0) {
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", title);
                // content must not be null here; an empty content is replaced by the fixed
                // summary.
                if (content.isEmpty()) {
                    params.putString("summary", "快来聊点APP加入圈子给大佬打榜");
                } else {
                    params.putString("summary", content);
                }
                params.putString("targetUrl", url);

                params.putStringArrayList("imageUrl", new ArrayList<String>());
                tencent.shareToQzone((Activity) currentContext, params, null);
            }else {
                // When UserManager reports isBigBang, the dispatcher gets the stored title, url
                // and image URLs rather than the arguments.
                if (UserManager.getInstance().isBigBang()) {
                    shareDispatcher.shareToQzone(this.title, this.url, imageUrls);
                }else {
                    final Bundle params = new Bundle();
                    params.putInt("req_type", 1);
                    params.putString("title", title);
                    if (content.isEmpty()) {
                        params.putString("summary", "快来聊点APP加入圈子给大佬打榜");
                    } else {
                        params.putString("summary", content);
                    }
                    params.putString("targetUrl", url);
                    final ArrayList<String> urls = new ArrayList<>();
                    // Only the first URL is used. Without one, the bitmap is cached through the
                    // dispatcher, and the share is sent later from its callback; params and urls
                    // are final because that callback captures them.
                    if(imageUrls != null && imageUrls.size() > 0) {
                        urls.add(imageUrls.get(0));
                        params.putStringArrayList("imageUrl", urls);
                        tencent.shareToQzone((Activity) currentContext, params, null);
                        return;
                    }
                    shareDispatcher.cacheShareBitmap(url, this.bitmap, new ResultCallback2<String>(){

                        @Override
                        public void onResult(String cacheUrl) {
                            urls.add(cacheUrl);
                            params.putStringArrayList("imageUrl", urls);
                            tencent.shareToQzone((Activity) currentContext, params, null);
                        }
                    });
                }
            }
	}

	/**
	 * Built in the constructor with the same Weibo and QQ clients as this class. It handles the
	 * isBigBang paths and bitmap caching.
	 */
	private ShareManager2 shareDispatcher;
	/**
	 * 分享到qq
	 */
	public void shareToQQ(String title, String url, Bitmap bitmap) {
		// In image mode, a local image request with imagePath is sent first. Every non-link mode
		// then also opens a text intent aimed at the QQ package.
		if (shareType != 0){
			if(shareType == 2) {
				Bundle params = new Bundle();
				params.putInt("req_type", 5);
				params.putString("imageLocalUrl", imagePath);
				params.putInt("cflag", 2);

				tencent.shareToQQ((Activity) currentContext, params, null);
			}
			shareTextViaPackage(content, "com.tencent.mobileqq");
		} else {
			final Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			// An empty content is replaced in the field itself, so later shares also see the
			// fallback summary.
			if(StringUtils.isEmpty(content)) {
				content = "快来聊点APP加入圈子给大佬打榜";
			}
			params.putString("summary", content);
			params.putString("targetUrl", url);

			// As with Qzone, the first web image URL wins; otherwise the cached bitmap's URL is
			// used once caching finishes.
			if(imageUrls != null && imageUrls.size() > 0) {
				params.putString("imageUrl", imageUrls.get(0));
				tencent.shareToQQ((Activity) currentContext, params, null);
				return;
			}
			shareDispatcher.cacheShareBitmap(url, this.bitmap, new ResultCallback2<String>() {
				@Override
				public void onResult(String cacheUrl) {
					params.putString("imageUrl", cacheUrl);
					tencent.shareToQQ((Activity) currentContext, params, null);
				}
			});
		}
	}


	/**** 分享动作的通用方法 **********************************************************************************************************************************************/

	/**
	 * 分享到微博
	 *
	 */
	public void shareToWeibo(String title, String url, Bitmap bitmap) {
		// In image mode, the Weibo message carries a 200x200 thumbnail and imagePath with a fixed
		// mention. Every non-link mode then also opens a text intent aimed at the Weibo package.
		if (shareType != 0) {
			if(shareType == 2) {
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				ImageObject imageObject = new ImageObject();

				Bitmap scaleBitmap = bitmap;
				// A null or recycled bitmap is passed on unscaled, and the byte conversion gets it
				// as it is.
				if (bitmap != null && !bitmap.isRecycled()) {
					scaleBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200,
							false);
				}

				imageObject.imageData = WaBitmapUtil.bitmapToBytes(scaleBitmap);
				imageObject.imagePath = imagePath;
				weiboMessage.imageObject = imageObject;

				TextObject text = new TextObject();
				text.text = "@示例账号";
				weiboMessage.textObject = text;
				weiboShareApi.shareMessage(weiboMessage, true);
			}
			shareTextViaPackage(content, "com.sina.weibo");
		} else {

            // When isBigBang is reported, the dispatcher handles the share with the stored fields
            // and image URLs.
            if (UserManager.getInstance().isBigBang()) {
                shareDispatcher.shareToWeibo(this.title, this.url, imageUrls);
            }else {
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();    // 初始化微博的分享消息

                ImageObject imageObject = new ImageObject();

                Bitmap scaleBitmap = bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    scaleBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200,
                            false);
                }

                imageObject.imageData = WaBitmapUtil.bitmapToBytes(scaleBitmap);
                weiboMessage.imageObject = imageObject;

                TextObject text = new TextObject();
                // The message text joins the tag, title, url and mention, separated by spaces.
                text.text = "#示例账号# " + title + " "+ url + " @示例账号";
                weiboMessage.textObject = text;

                weiboShareApi.shareMessage(weiboMessage, true);
            }
		}
	}

	/**
	 * 复制内容到剪切板
	 */
	@SuppressWarnings("deprecation")
	public void copyToClipboard(String content) {
		// Uses the older android.text ClipboardManager, hence the deprecation suppression.
		ClipboardManager clipboardManager = (ClipboardManager) appContext
				.getSystemService(Context.CLIPBOARD_SERVICE);

		clipboardManager.setText(content);

		// shareDialog must exist, which means this works only after showShareDialog has run at
		// least once.
		shareDialog.dismiss();


		AppController.getInstance().showTip("已复制到黏贴板");

	}


	/**
	 * 转发给其他应用
	 */
	public void shareWithChooser(String content) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// Only text is sent, even in image mode.
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			// If no app can handle the intent, the user gets a toast instead of a crash.
			appContext
					.startActivity(Intent.createChooser(
							sendIntent,
							currentContext.getText(R.string.share_to_whom)));
		} catch (ActivityNotFoundException e) {
			// 没有可处理分享的应用
			ObjectUtils.showToast(currentContext, R.string.share_no_app);
		}
	}

	/********* 指定包发送 **************************************************************************************/

	/**
	 * 分享到指定的包名应用
	 */
	protected boolean shareViaPackage(String content, Bitmap bm, String packageName) {
		// Image mode switches to the image MIME type, so only image handlers are listed.
		String mimeType = "text/plain";
		if (shareType == 2) {
			mimeType = "image/jpg";
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);

		PackageManager pm = currentContext.getPackageManager();

		// Handlers are found with a bare send intent. The first one whose package name contains
		// packageName is started with a full intent from buildShareIntent. It returns false when
		// none matches.
		List<ResolveInfo> lract = pm.queryIntentActivities(intent, 0);
		if (!lract.isEmpty()) {
			for (ResolveInfo ra : lract) {
				ActivityInfo activityInfo = ra.activityInfo;
				if (activityInfo.packageName.contains(packageName)) {
					Intent sendIntent = buildShareIntent(content, mimeType);
					sendIntent.setComponent(new ComponentName(activityInfo.packageName, ra.activityInfo.name));
					appContext.startActivity(sendIntent);
					return true;
				}
			}
		}

		return false;
	}

	@NonNull
	private Intent buildShareIntent(String content, String mimeType) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType(mimeType);

		if (shareType == 2) {
			// In image mode the stream is attached only when the file exists and is a regular
			// file; otherwise the intent carries neither text nor image.
			File file = new File(imagePath);

			if (null != file && file.exists() && file.isFile()) {
				Uri uri = Uri.fromFile(file);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		} else {
			sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		}

		// A new task is needed because callers start this intent from the application context.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return sendIntent;
	}


	/**
	 * Always text, whatever the mode. Package matching is by substring, and the first match wins.
	 */
	protected boolean shareTextViaPackage(String content, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		PackageManager pm = currentContext.getPackageManager();

		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

		if (activities.isEmpty()) {
			return false;
		}

		for (ResolveInfo ra : activities) {
			ActivityInfo ai = ra.activityInfo;
			if (ai.packageName.contains(packageName)) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				sendIntent.setComponent(new ComponentName(ai.packageName,
						ai.name));

				appContext.startActivity(sendIntent);
				return true;
			}
		}
		return false;
	}

	/*************** 发送到朋友圈 ***************************************************************************************/

	public void initWxApi() {

		// The client is created and registered once. After releaseSdks nulls it, the next call
		// builds a new one.
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(currentContext, null);
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}
	}

	/**
	 * A null prefix gives just the milliseconds; prefix "emoji" at 1000 ms gives "emoji1000".
	 */
	private String timestampId(String prefix) {
		String id = null;

		if(prefix == null) {
			id = String.valueOf(System.currentTimeMillis());
		}else {
			id = prefix + System.currentTimeMillis();
		}

		return id;
	}

	/**
	 * 分享到微信
	 */
	public void shareToWeChat(String title, String url, Bitmap bitmap,
			int scene) {
		// Link mode. An empty url ends the share silently unless the isBigBang timeline path has
		// already handed it to the dispatcher.
		if (shareType == 0) {
            if(scene == 1) {
                if (UserManager.getInstance().isBigBang()) {

                    shareDispatcher.shareToWeChatMoments(this.title, this.url, imageUrls);
                    return;
                }
            }
			if(StringUtils.isEmpty(url)) {
				return;
			}
			final WXMediaMessage wxMediaMessage = new WXMediaMessage();

			if(!url.equals("")) {
				WXWebpageObject wxWebObject = new WXWebpageObject();
				wxWebObject.webpageUrl = url;
				wxMediaMessage.mediaObject = wxWebObject;
				wxMediaMessage.title = title;

				// The thumbnail is stretched to 200x200 without keeping the aspect ratio, and is
				// left out when the bitmap is missing or recycled.
				if (bitmap != null && !bitmap.isRecycled()) {
					wxMediaMessage.setThumbImage(Bitmap.createScaledBitmap(
                            bitmap, 200, 200, false));
				}
			}else {
				WXTextObject text = new WXTextObject();
				text.text = title;
				wxMediaMessage.mediaObject = text;
			}

			wxMediaMessage.description = content;

			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current milliseconds act as the request's transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = wxMediaMessage;
			req.scene = scene;
			wxApi.sendReq(req);

		} else if (shareType == 2) {

			// A bitmap recycled earlier by shareImageFromUrl is null here, so it is decoded again
			// from imageBytes.
			if (bitmap == null) {
				bitmap = WaBitmapUtil.bytesToBitmap(imageBytes);
			}

			int thumbnailWidth = 200;
			int thumbnailHeight = 200;

			// Keeps the aspect ratio with the longer side at 200. An 800x400 image gives scale
			// 0.25, so 200x100; a 300x600 image gives scale 1/3, so 100x200.
			if (bitmap.getWidth() > bitmap.getHeight()) {
				thumbnailWidth = 200;
				float scale = thumbnailWidth * 1.0f / bitmap.getWidth();
				thumbnailHeight = Math.round(bitmap.getHeight() * scale);
			} else {
				thumbnailHeight = 200;
				float scale = thumbnailHeight * 1.0f / bitmap.getHeight();
				thumbnailWidth = Math.round(bitmap.getWidth() * scale);
			}

			// Local images that are not GIFs go out as an image object read from imagePath. Remote
			// images and GIFs go out as an emoji object. Both thumbnails are decoded afresh from
			// imageBytes and scaled with filtering.
			if (!fromRemoteUrl && !imagePath.endsWith(".gif")) {
				WXMediaMessage wxMediaMessage = new WXMediaMessage();

				WXImageObject wxImage = new WXImageObject();
				wxImage.imagePath = imagePath;
				wxMediaMessage.mediaObject = wxImage;

				Bitmap bitmap2 = WaBitmapUtil.bytesToBitmap(imageBytes);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap2,
						thumbnailWidth, thumbnailHeight, true);
				wxMediaMessage.setThumbImage(scaledBitmap);

				// 发送请求
				final SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = wxMediaMessage;
				req.scene = scene;
				wxApi.sendReq(req);
			} else {
				WXEmojiObject localWXEmojiObject = new WXEmojiObject();
				localWXEmojiObject.emojiPath = imagePath;

				WXMediaMessage localWXMediaMessage = new WXMediaMessage(
						localWXEmojiObject);
				localWXMediaMessage.title = "Emoji Title";
				localWXMediaMessage.description = "Emoji Description";

				Bitmap bitmap2 = WaBitmapUtil.bytesToBitmap(imageBytes);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap2,
						thumbnailWidth, thumbnailHeight, true);
				localWXMediaMessage.setThumbImage(scaledBitmap);

				// 发送请求
				final SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = timestampId("emoji");
				req.message = localWXMediaMessage;
				req.scene = scene;
				wxApi.sendReq(req);
				
			}
		} else if (shareType == 1) {

			WXMediaMessage wxMediaMessage = new WXMediaMessage();

			WXTextObject text = new WXTextObject();
			text.text = content;

			wxMediaMessage.mediaObject = text;

			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			wxMediaMessage.description = content;
			req.message = wxMediaMessage;
			req.scene = scene;
			wxApi.sendReq(req);
		} else if (shareType == 3) {
			
			WXMediaMessage wxMediaMessage = new WXMediaMessage();
			
			// url must not be null in text mode. An empty url sends the title as text instead of a
			// web page.
			if(!url.equals("")) {
				WXWebpageObject wxWebObject = new WXWebpageObject();
				wxWebObject.webpageUrl = url;
				wxMediaMessage.mediaObject = wxWebObject;
				wxMediaMessage.title = title;
			}else {
				WXTextObject text = new WXTextObject();
				text.text = title;
				wxMediaMessage.mediaObject = text;
			}

			// The description fills the string resource template with the title.
			wxMediaMessage.description = currentContext.getResources().getString(R.string.send_to_wechat_content_template,
					title);

			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = wxMediaMessage;
			req.scene = scene;
			wxApi.sendReq(req);
		}
	}

	public void shareToWeChatSession() {
		// Resends the current share to a WeChat chat, using the stored fields and mode.
		shareToWeChat(title, url, bitmap, SendMessageToWX.Req.WXSceneSession);
	}


	/**
	 * Empty URLs are ignored and file URLs are refused. lastImageUrl blocks repeat requests for
	 * the same URL; a finished or failed download clears it, so the same URL can be tried again.
	 */
	public void shareImageFromUrl(String imgUrl, final DelayedTask callback) {
		if(ObjectUtils.isEmpty(imgUrl)){
			return;
		}

		if(imgUrl.startsWith("file")) {
			AppController.getInstance().showToast("版权所有，禁止分享噢");
			return;
		}

		if(imgUrl.equals(lastImageUrl)) {
			AppController.getInstance().showToast(R.string.share_waitting);
			return;
		}

		lastImageUrl = imgUrl;

		// Image mode is set before the download starts. The old bitmap is dropped, so the WeChat
		// sender will decode from imageBytes.
		shareType = 2;
		fromRemoteUrl = false;

		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

		// Cancelling any earlier download first keeps its callback from overwriting the new
		// image's fields.
		cancelDownload();
		downloader = new ImageDownloader(imgUrl);


		downloader.setCallback(new ImageDownloader.Callback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(byte[] data) {
				String suffix = ".jpg";
				// Only data longer than four bytes is checked for a signature; shorter data keeps
				// ".jpg".
				if (data.length > 4) {
					byte[] temp = new byte[4];
					for (int i = 0; i < temp.length; i++) {
						temp[i] = data[i];
					}
					suffix = detectImageSuffix(temp);
				}

				// A copy is kept, so later changes to the downloader's buffer cannot touch the
				// share bytes.
				imageBytes = (byte[]) data.clone();

				// The suffix matters later: a ".gif" path makes the WeChat sender use an emoji
				// object.
				imagePath = FileUtils.getCacheRoot() + "/share/" + "img_"
						+ System.currentTimeMillis() + suffix;
				FileUtils.writeBytes(data, imagePath);

				// The part that touches the UI runs through AppController.post, after the file has
				// been written.
				AppController.getInstance().post(new DelayedTask() {
					@Override
					public void onReady() {

						// A null downloader means cancelDownload ran after this download finished,
						// so its result is dropped.
						if (downloader == null) {
							return;
						}

						if (ObjectUtils.isEmpty(installedPackages)) {
							loadInstalledPackages();
						}

						if (wxApi == null) {
							initWxApi();
						}

						lastImageUrl = null;
						// With WeChat installed, the caller's callback takes over; otherwise the
						// full share menu is shown.
						if (isAppInstalled("com.tencent.mm")) {
                            if(callback != null) {
                                callback.onReady();
                            }
						} else {
							showShareDialog(false, null);
						}

					}
				});
			}

			@Override
			public void onFailure() {
				// Clearing the URL lets the same URL be tried again after a failure.
				lastImageUrl = null;
			}
		});

		downloader.start(null, false, null);
	}

	/**
	 * The hex form is searched with contains, so a signature can match anywhere in the bytes.
	 * Signatures are tried in the listed order, the first match wins, and anything else becomes
	 * ".jpg".
	 */
	public static String detectImageSuffix(byte[] data) {
		String fileType = bytesToHex(data).toUpperCase();
		if (fileType.contains("FFD8FF")) {
			return ".jpg";
		} else if (fileType.contains("89504E47")) {
			return ".png";
		} else if (fileType.contains("47494638")) {
			return ".gif";
		} else if (fileType.contains("49492A00")) {
			return ".tif";
		} else if (fileType.contains("424D")) {
			return ".bmp";
		} else {
			return ".jpg";
		}
	}

	/**
	 * Each byte is masked to 0–255 and written as two lowercase hex digits, so 0x0A gives "0a" and
	 * -1 gives "ff". Null or empty input returns null.
	 */
	public static String bytesToHex(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}


	public void cancelDownload() {
		if(downloader == null) {
			return;
		}

		Logger2.d("dev +++ stop share");

		// The task is cancelled and the callback detached, so a late result from this downloader
		// cannot reach the share fields.
		downloader.getTask().cancel();
		downloader.setCallback(null);
		downloader = null;
	}

	public boolean isWeiboSyncEnabled() {
		// Read on each call, so a change to the setting applies to the next share.
		return weiboSyncSetting.getBoolean();
	}

	/**
	 * The cards that a captured share picture shows (ShareManager2.buildShareView); never null.
	 */
	public ArrayList<CardModel> getShareCards() {
		return shareCards;
	}

	/**
	 * Replaces the share cards; null leaves none.
	 */
	public void update(ArrayList<CardModel> cards) {
		shareCards = cards != null ? cards : new ArrayList<CardModel>();
	}

	public void reset() {
		// Clears only the share cards; the other share fields keep their values.
		update(null);
	}

	/**
	 * Forgets the downloaded share image and the share cards, so that the next share starts afresh.
	 */
	public void clearCache() {
		imageBytes = null;
		// Clearing the URL lets shareImageFromUrl accept a request for the same URL again.
		lastImageUrl = null;
		reset();
	}
}
