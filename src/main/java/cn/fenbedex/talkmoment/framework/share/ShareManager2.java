/*
 * Shares a rendered conversation image plus extra images to three targets. Every share path runs
 * prepareShareImages: cacheImageList copies each URL's image into the share directory, then
 * cacheShareImageFile writes or reuses a screenshot of the card list, and the screenshot goes
 * first. prepareShareFiles turns the paths into file URIs for the two intent-style targets, while
 * the Qzone path passes plain paths. The screenshot comes from buildShareView, which creates card
 * views by model type from cardClassMap and captures them 500ms later.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.ClipboardUtil;
import cn.fenbedex.corelib.core.utils.HashUtil;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.WaAudioCard;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.list.WaFullWebViewCard;
import cn.fenbedex.talkmoment.chat.list.WaImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaMultiImageCard;
import cn.fenbedex.talkmoment.chat.list.WaNewLineCard;
import cn.fenbedex.talkmoment.chat.list.WaNewsCard;
import cn.fenbedex.talkmoment.chat.list.WaNotificationCard;
import cn.fenbedex.talkmoment.chat.list.WaPaddingCard;
import cn.fenbedex.talkmoment.chat.list.WaRequestCard;
import cn.fenbedex.talkmoment.chat.list.WaRequestImageCard;
import cn.fenbedex.talkmoment.chat.list.WaRespondCard;
import cn.fenbedex.talkmoment.chat.list.WaTextCard;
import cn.fenbedex.talkmoment.chat.list.WaTimeCard;
import cn.fenbedex.talkmoment.chat.list.WaUploadImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaVideoCard;
import cn.fenbedex.talkmoment.chat.list.WaWaitCard;
import cn.fenbedex.talkmoment.chat.list.WaWebViewCard;

import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.FileUtil;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.LoadException;
import unnamed.LoadListener;
import unnamed.LoadTarget;
import unnamed.LoadTransition;
import unnamed.RequestOptions;
import unnamed.SimpleLoadTarget;
import unnamed.StringUtils;
import unnamed.UserManager;

public class ShareManager2 {

    /**
     * Maps a card model's type string to the view class that buildShareView creates by reflection.
     * A type with no entry hands createCard a null class.
     */
    private Map<String, Class> cardClassMap;

    private Context context;
    private WbShareHandler weiboShareApi;
    private Tencent tencentApi;

    /**
     * The type map is filled here, so buildShareView can be used right after construction.
     */
    public ShareManager2(Context context, WbShareHandler weiboShareApi, Tencent tencentApi) {
        this.context = context;
        this.weiboShareApi = weiboShareApi;
        this.tencentApi = tencentApi;
        cardClassMap = new HashMap<>();
        registerCardTypes();
    }

    private void registerCardTypes() {
        cardClassMap.put("news", WaNewsCard.class);
        cardClassMap.put("image", WaImagesCard.class);
        cardClassMap.put("text", WaTextCard.class);
        cardClassMap.put("video", WaVideoCard.class);
        cardClassMap.put("audio", WaAudioCard.class);

        cardClassMap.put("webview", WaWebViewCard.class);
        cardClassMap.put("full_webview", WaFullWebViewCard.class);
        cardClassMap.put("time", WaTimeCard.class);

        cardClassMap.put("request", WaRequestCard.class);
        cardClassMap.put("new_line", WaNewLineCard.class);
        cardClassMap.put("response", WaRespondCard.class);
        cardClassMap.put("wait", WaWaitCard.class);
        cardClassMap.put("request_image", WaRequestImageCard.class);
        cardClassMap.put("multi_image", WaMultiImageCard.class);
        cardClassMap.put("padding", WaPaddingCard.class);
        cardClassMap.put("notification", WaNotificationCard.class);
        cardClassMap.put("request_upload_image", WaUploadImagesCard.class);
    }

    /**
     * Sends the URIs to a fixed component in another app with ACTION_SEND_MULTIPLE. The title and
     * content travel together in the description extra.
     */
    public void shareToWeChatMoments(final String title, final String content, final ArrayList<String> imageUrls) {
        prepareShareFiles(content, imageUrls, new PairCallback<String, ArrayList<Uri>>() {
            @Override
            public void onResult(String productionId, ArrayList<Uri> uris) {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.putExtra("Kdescription", title + " " + content + " 分享来自示例app");
                context.startActivity(intent);
            }
        });
    }

    /**
     * The text joins a fixed tag, the title, the content and the current user's nickname. The URIs
     * go in a multi-image object, and the message is sent through the handler given to the
     * constructor.
     */
    public void shareToWeibo(final String title, final String content, final ArrayList<String> imageUrls) {
        prepareShareFiles(content, imageUrls, new PairCallback<String, ArrayList<Uri>>() {
            @Override
            public void onResult(String productionId, ArrayList<Uri> uris) {
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                TextObject text = new TextObject();
                weiboMessage.textObject = text;
                text.text = "#示例有意思# " + title + " " + content + " @示例有意思 @" + UserManager.getInstance().getNickname();

                MultiImageObject image = new MultiImageObject();
                image.setImageList(uris);
                weiboMessage.multiImageObject = image;

                weiboShareApi.shareMessage(weiboMessage, true);
            }
        });
    }

    /**
     * Passes plain paths, not URIs. The title and content are copied to the clipboard with a
     * toast. context is cast to Activity here, so this path needs an Activity context.
     */
    public void shareToQzone(final String title, final String content, final ArrayList<String> imageUrls) {
        prepareShareImages(content, imageUrls, new PairCallback<String, ArrayList<String>>() {
            @Override
            public void onResult(String s, ArrayList<String> s2) {
                Bundle params = new Bundle();
                params.putInt("req_type", 3);
                params.putString("summary", title);
                ClipboardUtil.copy(title + " " + content);
                StringUtils.showToast(context, "分享文字已复制");
                params.putStringArrayList("imageUrl", s2);
                tencentApi.publishToQzone((Activity) context, params, null);
            }
        });
    }

    /**
     * Paths whose file no longer exists are dropped. The callback's first value is the content
     * string.
     */
    private void prepareShareFiles(final String content, final ArrayList<String> imageUrls, final PairCallback<String, ArrayList<Uri>> callback) {
        prepareShareImages(content, imageUrls, new PairCallback<String, ArrayList<String>>() {
            @Override
            public void onResult(String s, ArrayList<String> result) {
                ArrayList<Uri> files = new ArrayList<>();
                for (String path : result) {
                    File file = new File(path);
                    if (file.exists()) {
                        files.add(Uri.fromFile(file));
                    }
                }

                callback.onResult(content, files);
            }
        });
    }

    /**
     * Images are cached first and the screenshot afterwards. The screenshot is inserted at index
     * 0, so two URLs give [screenshot, img, img], with the images in completion order.
     */
    private void prepareShareImages(final String content, final ArrayList<String> imageUrls, final PairCallback<String, ArrayList<String>> callback) {
        cacheImageList(imageUrls, new ResultCallback2<ArrayList<String>>() {
            @Override
            public void onResult(final ArrayList<String> paths) {
                cacheShareImageFile(content, new ResultCallback2<String>() {
                    @Override
                    public void onResult(final String screenShotPath) {
                        paths.add(0, screenShotPath);
                        callback.onResult(content, paths);
                    }
                });
            }
        });
    }

    /**
     * Null or empty input returns an empty list at once. Otherwise the callback fires only once
     * every URL has reported. A URL that fails to load reports no path and is left out. If any URL
     * never reports, through a copy failure, the callback is never called.
     */
    private void cacheImageList(final ArrayList<String> imageUrls, final ResultCallback2<ArrayList<String>> callback) {
        final ArrayList<String> result = new ArrayList<>();
        final int[] reported = {0};
        if (imageUrls == null || imageUrls.isEmpty()) {
            callback.onResult(result);
            return;
        }

        for (final String imageUrl : imageUrls) {
            cacheImageUrl(imageUrl, new PairCallback<String, String>() {
                @Override
                public void onResult(String url, String path) {
                    reported[0]++;
                    if (path != null) {
                        result.add(path);
                    }
                    if (reported[0] == imageUrls.size()) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * Loads the URL through the image cache, then copies the cached file into the share directory.
     * The copy is named by the URL's hash plus the detected suffix. An existing copy is reused.
     * On success the callback runs only when the target file exists; a load failure reports a null path.
     */
    private void cacheImageUrl(final String url, final PairCallback<String, String> callback) {

        // Loads with the cache mode set. The listener only starts a second load into a file, and
        // returning false leaves the loader's normal handling in place.
        ImageLoader.with(context)
                .load(url).apply(new RequestOptions().cache(ImageOptions.CACHE_MODE)).listener(new LoadListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, LoadTarget<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                // save file
                ImageLoader.with(context).load(url).into(new SimpleLoadTarget<File>() {
                    @Override
                    public void onResourceReady(@NonNull final File cacheFile, @Nullable LoadTransition<? super File> transition) {

                        ImageRequestManager.getFileSuffix(cacheFile.getAbsolutePath(), new ResultCallback2<String>() {
                            @Override
                            public void onResult(String s) {
                                // The same URL always maps to the same name, so a repeat share
                                // finds the existing copy and skips the copy.
                                String path = FileUtil.getShareDir() + File.separator + HashUtil.hash(url) + s;

                                if (new File(path).exists()) {
                                    callback.onResult(url, path);
                                } else {
                                    FileUtil.copyFile(cacheFile.getAbsolutePath(), path);

                                    if (new File(path).exists()) {
                                        callback.onResult(url, path);
                                    }
                                }
                            }
                        });
                    }
                });

                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable LoadException e, Object model, LoadTarget<Drawable> target, boolean isFirstResource) {
                callback.onResult(url, null);
                return false;
            }
        }).submit();
    }

    /**
     * Passes a null bitmap, so the screenshot is always captured from buildShareView unless a file
     * already exists.
     */
    public void cacheShareImageFile(String content, ResultCallback2<String> callback) {
        cacheShareBitmap(content, null, callback);
    }


    public void cacheShareBitmap(final String content, final Bitmap shareBitmap, final ResultCallback2<String> callback) {
        final DelayedTask task = new DelayedTask() {
            @Override
            public void execute() {
                // Named by the content hash. An existing file is reused even if a different bitmap
                // is passed in.
                final String screenShotPath = FileUtil.getShareDir() + File.separator + HashUtil.hash(content) + ".jpg";
                if (new File(screenShotPath).exists()) {
                    callback.onResult(screenShotPath);
                    return;
                }

                // A given bitmap is written only while it is not recycled; otherwise the card list
                // is captured instead.
                if( null!=shareBitmap && !shareBitmap.isRecycled()){
                    FileUtil.writeBytes(WaBitmapUtil.bitmapToBytes(shareBitmap), screenShotPath);
                    callback.onResult(screenShotPath);
                }else {
                    captureShareView(new ResultCallback2<Bitmap>() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            FileUtil.writeBytes(WaBitmapUtil.bitmapToBytes(bitmap), screenShotPath);
                            callback.onResult(screenShotPath);
                        }
                    });
                }

            }
        };

        // The task runs whether the permission is granted or denied, so the write is attempted in
        // both cases.
        PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                task.execute();
            }

            @Override
            public void onDenied() {
                task.execute();
            }
        });
    }

    /**
     * The snapshot is taken 500ms after posting. The bitmap is recycled right after the callback
     * returns, so the callback must finish with it synchronously, as cacheShareBitmap does by
     * writing it first.
     */
    public void captureShareView(final ResultCallback2<Bitmap> callback) {
        final View shareView = buildShareView((ArrayList<CardModel>) null);
        shareView.postDelayed(new DelayedTask() {
            @Override
            public void execute() {
                final Bitmap bitmap = WaBitmapUtil.getSnapBitmap(shareView);
                callback.onResult(bitmap);
                bitmap.recycle();
            }
        }, 500);
    }

    /**
     * A null list falls back to ShareManager's current share cards. Each card is built by its type
     * and given its model, and ShareEmptyView is appended last. The container is measured at
     * exactly the screen width with an unspecified height, then set as hidden content of the main
     * view.
     */
    public View buildShareView(ArrayList<CardModel> models) {
        if (models == null)
            models = ShareManager.getInstance().getShareCards();

        final ArrayList<CardModel> cards = models;
        LinearLayout listContainer = new LinearLayout(context);
        listContainer.setBackgroundColor(LayoutUtil.getColor(R.color.wa_gray_transparent_3));
        listContainer.setOrientation(LinearLayout.VERTICAL);

        for (CardModel model : cards) {
            WaChatBasicCard card = (WaChatBasicCard) createCard(cardClassMap.get(model.getType()), context);
            card.setModel(model);
            listContainer.addView(card);
        }

        listContainer.addView(new ShareEmptyView(context));
        listContainer.measure(View.MeasureSpec.makeMeasureSpec(LayoutUtil.getScreenWidth(), View.MeasureSpec.EXACTLY), 0);
        AppController.getInstance().getMainView().setHideViewContent(listContainer);
        return listContainer;
    }


    /**
     * Needs a public constructor that takes a Context. Any reflective failure is logged, and the
     * method returns null.
     */
    private <T> T createCard(Class<T> clazz, Context context) {
        try {
            return clazz.getConstructor(Context.class).newInstance(context);
        } catch (InvocationTargetException e) {
            DebugLog.log("tom +++ exception " + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            DebugLog.log("tom +++ exception " + e);
            e.printStackTrace();
        } catch (InstantiationException e) {
            DebugLog.log("tom +++ exception " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            DebugLog.log("tom +++ exception " + e);
            e.printStackTrace();
        }

        return null;
    }
}
