/*
 * Lets the user pick or shoot an image for one of fifteen purposes and routes the result to the
 * part of the app that needs it. onCreate reads the purpose, a flag and a query from the launching
 * Intent and asks for permission 3. On grant, launchImagePicker launches a configured
 * ImagePickerRequest and starts ImageGridActivity under request code 100. onActivityResult then
 * reads the picked ImageItems and, by purpose, posts an ImageEvent on the EventBus, hands the path
 * to QiniuUploader, updates UserManager and the server profile, or changes the chat room
 * background, before the activity finishes itself.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;

import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventBus;
import unnamed.HttpClient;
import unnamed.ImageEvent;
import unnamed.ImageLoader;
import unnamed.ImagePickerRequest;
import unnamed.Logger2;
import unnamed.MemoryState;
import unnamed.QiniuUploader;
import unnamed.StringUtils;
import unnamed.UserManager;

public class WaPictureSelectActivity extends Activity {

    /**
     * Purpose codes passed in the "type" extra; each value from 11 to 25 selects one picker
     * configuration in launchImagePicker and one branch in onActivityResult.
     */
    public static int REQUEST_AVATAR = 11;
    public static int REQUEST_CHAT_BACKGROUND = 12;
    public static int REQUEST_LOCAL_IMAGE = 13;
    public static int REQUEST_MAIN_RESULT = 14;
    public static int REQUEST_CHAT_IMAGE = 15;
    public static int REQUEST_TAKE_PHOTO = 16;
    public static int REQUEST_CAMERA_UPLOAD = 17;
    public static int REQUEST_EVENT_IMAGE = 18;
    public static int REQUEST_LAB_IMAGE = 19;
    public static int REQUEST_POST_IMAGE = 20;
    public static int REQUEST_LIMITED_SELECT = 21;
    public static int REQUEST_BACKGROUND = 22;
    public static int REQUEST_GROUP_AVATAR = 23;
    public static int REQUEST_SHARE_IMAGE = 24;
    public static int REQUEST_FEED_IMAGE = 25;

    /**
     * Items last returned by the picker; null until onActivityResult fills it, and sent to
     * ImageGridActivity as the "IMAGES" extra.
     */
    private ArrayList<ImageItem> selectedImages = null;
    /**
     * Purpose code from the "type" extra; REQUEST_AVATAR when the extra is missing.
     */
    private int requestType = REQUEST_AVATAR;

    /**
     * Value of the "flag" extra, 0 when absent; for REQUEST_FEED_IMAGE it is passed with the first
     * picked path to QiniuUploader.dispatchResult.
     */
    private long flag;

    /**
     * Value of the "query" extra, possibly null, passed unchanged to every
     * ImagePickerRequest.launch call.
     */
    private String query;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestType = getIntent().getIntExtra("type", REQUEST_AVATAR);
        flag = getIntent().getLongExtra("flag", 0);

        query = getIntent().getStringExtra("query");



        // The picker starts only after permission request 3 is granted; on denial the activity
        // closes without setting any result.
        PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                launchImagePicker();
            }

            @Override
            public void onDenied() {
                finish();
            }
        }, this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Hands the system's answer to PermissionManager so it can resolve the callbacks
        // registered with it in onCreate.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds an ImagePickerRequest for the current purpose and launches it with the query, then
     * starts ImageGridActivity under request code 100 with the previous selection. The two if
     * chains together cover all fifteen purposes, so at most one request is launched; a "type"
     * outside 11 to 25 launches none but still starts the grid.
     */
    private void launchImagePicker() {
        Intent intent = new Intent(this, ImageGridActivity.class);

        if (requestType == REQUEST_AVATAR) { //only select one;
            ImagePickerRequest request = new ImagePickerRequest(this).single();
            request.launch(query);
        } else if (requestType == REQUEST_CHAT_BACKGROUND) {
            ImagePickerRequest request = new ImagePickerRequest(this).chatBackground();
            request.launch(query);

        } else if (requestType == REQUEST_LOCAL_IMAGE) {
            ImagePickerRequest request = new ImagePickerRequest(this).localFile();
            request.launch(query);
        } else if (requestType == REQUEST_MAIN_RESULT) {
            ImagePickerRequest request = new ImagePickerRequest(this).multiple();
            request.launch(query);
        }


        if (requestType == REQUEST_CHAT_IMAGE) {
            ImagePickerRequest request = new ImagePickerRequest(this).single();
            request.launch(query);
        } else if (requestType == REQUEST_TAKE_PHOTO) {
            ImagePickerRequest request = new ImagePickerRequest(this).takePhoto();
            request.launch(query);
            // Only REQUEST_TAKE_PHOTO sets the "TAKE" extra on the grid intent.
            intent.putExtra("TAKE", true);
        } else if (requestType == REQUEST_CAMERA_UPLOAD) {
            ImagePickerRequest request = new ImagePickerRequest(this).camera();
            request.launch(query);
        } else if (requestType == REQUEST_EVENT_IMAGE) {
            ImagePickerRequest request = new ImagePickerRequest(this).single();
            request.launch(query);
        } else if (requestType == REQUEST_LAB_IMAGE) {
            ImagePickerRequest request = new ImagePickerRequest(this).multiple();
            request.launch(query);
        } else if (requestType == REQUEST_POST_IMAGE) {
            ImagePickerRequest request = new ImagePickerRequest(this).single();
            request.launch(query);
        } else if (requestType == REQUEST_LIMITED_SELECT) {
            // A missing "limit" extra yields 0, which is passed straight to limit().
            int limit = getIntent().getIntExtra("limit", 0);
            ImagePickerRequest request = new ImagePickerRequest(this).limit(limit);
            request.launch(query);
        } else if (requestType == REQUEST_BACKGROUND) {
            ImagePickerRequest request = new ImagePickerRequest(this).background();
            request.launch(query);
            }

        else if (requestType == REQUEST_GROUP_AVATAR) {
            ImagePickerRequest request = new ImagePickerRequest(this).groupAvatar();
            request.launch(query);
        } else if (requestType == REQUEST_SHARE_IMAGE) {
            ImagePickerRequest request = new ImagePickerRequest(this).share();
            request.launch(query);
        } else if (requestType == REQUEST_FEED_IMAGE) {
            ImagePickerRequest request = new ImagePickerRequest(this).feed();
            request.launch(query);
        }

        intent.putExtra("IMAGES", selectedImages);
        startActivityForResult(intent, 100);
    }

    /**
     * Three outcomes by result code: 1004 carries picked items, 1006 resets the avatar or the chat
     * background, and anything else just finishes. Picked items are read for request code 100 (the
     * grid) or 1003 (the preview started below for lab images).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == 1004) {

            if (data != null && (requestCode == 100 || requestCode == 1003)) {
                selectedImages = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");

                // Feed and limited-select results are handled before the loop and return early:
                // feed forwards only the first path, while limited-select posts the whole list in
                // one ImageEvent.
                if (requestType == REQUEST_FEED_IMAGE) {
                    if (!selectedImages.isEmpty()) {
                        // An empty selection skips dispatchResult but the activity still finishes.
                        QiniuUploader.getInstance().dispatchResult(flag, selectedImages.get(0).b);
                    }

                    finish();
                    return;
                }

                if (requestType == REQUEST_LIMITED_SELECT) {
                    ImageEvent imageEvent = new ImageEvent();
                    imageEvent.type = REQUEST_LIMITED_SELECT;
                    imageEvent.items = selectedImages;
                    EventBus.getInstance().post(imageEvent);
                    finish();
                    return;
                }


                // index restricts all handling to the first item; later items are only logged, so
                // three picked items give three log lines but a single action.
                int index = 0;

                for (ImageItem imageItem : selectedImages) {


                    Logger2.log("yyy",imageItem.a + ":" + imageItem.b);
                    if (index == 0) {
                        if (requestType == REQUEST_AVATAR) {
                            try {
                                UserManager.getInstance().setAccessToken("file://" + imageItem.b, true);
                            } catch (NullPointerException e) {
                            }
                            uploadImage(imageItem.b);
                        } else if (requestType == REQUEST_CHAT_BACKGROUND) {
                            applyChatBackground(imageItem.b);
                        } else if (requestType == REQUEST_LOCAL_IMAGE) {
                            handleLocalImage(imageItem.b);
                        } else if (requestType == REQUEST_MAIN_RESULT) {
                            // This local flag reads the same extra as the field; 0 means absent
                            // and is then left out of the result intent.
                            long flag = getIntent().getLongExtra("flag", 0);
                            Intent mainIntent = new Intent(this, WaMainActivity.class);
                            mainIntent.putExtra("path", imageItem.b);
                            if (flag != 0) {
                                mainIntent.putExtra("flag", flag);
                            }
                            // The result intent holds the picked path and reaches the caller when
                            // finish runs after the loop.
                            setResult(RESULT_OK, mainIntent);

                        }

                        if (requestType== REQUEST_CHAT_IMAGE) {
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_CHAT_IMAGE;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);
                        } else if (requestType == REQUEST_TAKE_PHOTO) {
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_TAKE_PHOTO;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);

                            // Take-photo and camera-upload both post their event and then follow
                            // the avatar path: store the file URI, upload, and post the uploaded
                            // URL to the avatar endpoint, since postProfileImage sends every
                            // purpose other than REQUEST_BACKGROUND there.
                            try {
                                UserManager.getInstance().setAccessToken("file://" + imageItem.b, true);
                            } catch (NullPointerException e) {
                            }
                            uploadImage(imageItem.b);
                        } else if (requestType == REQUEST_CAMERA_UPLOAD) {
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_CAMERA_UPLOAD;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);

                            try {
                                UserManager.getInstance().setAccessToken("file://" + imageItem.b, true);
                            } catch (NullPointerException e) {
                            }
                            uploadImage(imageItem.b);
                            }


                            else if (requestType == REQUEST_EVENT_IMAGE) {
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_EVENT_IMAGE;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);



                        }

                        else if (requestType == REQUEST_LAB_IMAGE) {
                            DebugLog.log("tester: lab image: request code:" + requestCode);
                            DebugLog.log("tester: lab image: result code:" + resultCode);
                            // Lab images go through a preview step: the grid's result (request
                            // code 100) opens ImagePreviewActivity with the picker's selection.
                            // When the preview answers with 1004 under request code 1003, this
                            // check fails and the event is posted instead.
                            if (requestCode == 100) {
                                Intent intent = new Intent(this, ImagePreviewActivity.class);
                                intent.putExtra("selected_image_position", 0);


                                // When a photo was taken, an item holding it is appended to the
                                // picker's selected list before that list goes to the preview.
                                String  path = com.lzy.imagepicker.ImagePicker.getInstance().getTakeImagePath();
                                if(path!=null){
                                    ImageItem imageItem1 = new ImageItem();
                                    imageItem1.b = path;
                                    com.lzy.imagepicker.ImagePicker.getInstance().getSelectedImages().add(imageItem1);
                                }

                                intent.putExtra("extra_image_items", com.lzy.imagepicker.ImagePicker.getInstance().getSelectedImages());
                                intent.putExtra("isOrigin", false);
                                intent.putExtra("extra_from_items", true);
                                // Returning here skips finish(), keeping this activity alive to
                                // receive the preview's result.
                                startActivityForResult(intent, 1003);
                                return;
                            }
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_LAB_IMAGE;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);

                        } else if (requestType == REQUEST_POST_IMAGE) {
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_POST_IMAGE;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);
                        } else if(requestType == REQUEST_BACKGROUND){
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_BACKGROUND;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);
                            // Background: the event is posted, the upload started and the local
                            // URI stored with setAvatarUrl; when the upload reports a URL,
                            // postProfileImage sends it to the background endpoint.
                            uploadImage(imageItem.b);
                            try {
                                UserManager.getInstance().setAvatarUrl("file://" + imageItem.b);
                            } catch (NullPointerException e) { }
                        }  else if (requestType == REQUEST_GROUP_AVATAR) {
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_GROUP_AVATAR;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);

                            DebugLog.log("tester: pictureselectActivity:select group avatar");

                        } else if (requestType == REQUEST_SHARE_IMAGE) {
                            ImageEvent imageEvent = new ImageEvent();
                            imageEvent.type = REQUEST_SHARE_IMAGE;
                            imageEvent.path = imageItem.b;
                            EventBus.getInstance().post(imageEvent);
                        }
                    }

                    index ++;
                }


                // Every handled 1004 result except the lab preview step ends here, which also
                // delivers the setResult from the main-result case.
                finish();
                return;
            } else {
                // Result 1004 without data, or for another request code, shows a short toast and,
                // unlike the other paths, does not finish the activity.
                Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
            }


        } else  if (resultCode == 1006) { //delete image
            // Deletion is acted on only for the grid's request code 100, but the activity finishes
            // either way. The avatar purpose resets to the default avatar URL locally and on the
            // server; every other purpose clears the chat background.
            if (requestCode == 100) {

                if (requestType == REQUEST_AVATAR) {

                    UserManager.getInstance().setAccessToken("http://images.sample-app.example/avatar/default_avatar.png", true);
                    postProfileImage("http://images.sample-app.example/avatar/default_avatar.png");
                } else {

                    resetChatBackground();

                }
            }

            finish();
        } else {

            finish();
        }
    }

    /**
     * Uploads the file at path and passes a non-empty URL from the callback to postProfileImage;
     * an empty URL ends the callback with nothing sent.
     */
    private void uploadImage(String path) {
        QiniuUploader.getInstance().uploadImage(path, new QiniuUploader.ResultCallback() {
            @Override
            public void onResult(String url) {
                if (StringUtils.isEmpty(url)) {
                    return;
                }

                postProfileImage(url);
            }
        });
    }

    /**
     * Sets the path as the chat room background only if it decodes as a bitmap. It then averages
     * the bitmap's color, converts it to a gray level and records whether that level counts as
     * dark, before the multi-chat panel reloads the background.
     */
    private void applyChatBackground(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        ChatRoomManager.getInstance().setBackground(path);

        int color = WaBitmapUtil.getAvgColor(bitmap);
        // The bitmap is recycled once the average is taken, as it is not used afterwards.
        bitmap.recycle();
        ChatRoomManager.getInstance().setChatBackgroundGray(ColorUtils.isDark(ColorUtils.toGrayLevel(color)));

        ChatRoomController.getInstance().getMultiChatPanel().loadBackground();
        AppController.getInstance().showMessage(R.string.changeBackgroundSuccess);
    }

    /**
     * Clears the stored background with an empty path, reloads the panel, shows the deletion
     * message and sets the dark flag back to false.
     */
    private void resetChatBackground() {
        ChatRoomManager.getInstance().setBackground("");

        ChatRoomController.getInstance().getMultiChatPanel().loadBackground();
        AppController.getInstance().showMessage(R.string.deleteBackgroundSuccess);
        ChatRoomManager.getInstance().setChatBackgroundGray(false);
    }

    /**
     * Posts the URL with the current uid to one of two profile endpoints. REQUEST_BACKGROUND goes
     * to the background endpoint under "image" and updates setAvatarUrl; every other purpose goes
     * to the avatar endpoint under "avatar_url" and calls setAccessToken with false. No response
     * callback is given.
     */
    private void postProfileImage(String url) {
        if (url == null) {
            return;
        }

        String target = null;
        JSONObject json = new JSONObject();
        int uid = AppPrefs.getUid();
        try {
            json.put("uid", uid);
            if (requestType== REQUEST_BACKGROUND) {
                target = "https://api.sample-app.example/profile/user/background/post";
                UserManager.getInstance().setAvatarUrl(url);
                json.put("image", url);


            } else {
                target = "https://api.sample-app.example/profile/user/avatar/post";
                UserManager.getInstance().setAccessToken(url, false);
                json.put("avatar_url", url);
            }

            HttpClient.post(target, json.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Local-image picks skip the upload and hand the file path straight to QiniuUploader.onResult.
     */
    private void handleLocalImage(String path) {
        QiniuUploader.getInstance().onResult(path);
    }

    /**
     * Under low memory the image loader is cleared, but only while isFinishing() is still false,
     * so a repeated finish call does not clear it again.
     */
    @Override
    public void finish() {

        if (MemoryState.isLowMemory() && !isFinishing()) {
            ImageLoader.with(this).clear();
        }
        super.finish();

    }
}
