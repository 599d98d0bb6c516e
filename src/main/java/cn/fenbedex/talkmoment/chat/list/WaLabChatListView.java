/*
 * Registers the card types for the lab chat list. Each entry links a card type string from the
 * data to a numeric view-type id and the card class that renders it.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

import java.util.ArrayList;

public class WaLabChatListView extends WaChatListView {
    public WaLabChatListView(Context context, CardSelectionState state) {
        super(context, state);
    }

    @Override
    protected void initTypeArray() {
        // A new list replaces any earlier one. The ids are not contiguous: 12 and 15 are not used,
        // so the highest id is 19 while 18 types are registered.
        mTotalTypes = new ArrayList<ItemType>();
        mTotalTypes.add(new ItemType("news", 0, WaNewsCard.class));
        mTotalTypes.add(new ItemType("image", 1, WaImagesCard.class));
        mTotalTypes.add(new ItemType("text", 2, WaTextCard.class));
        mTotalTypes.add(new ItemType("video", 3, WaVideoCard.class));
        mTotalTypes.add(new ItemType("audio", 4, WaAudioCard.class));
        mTotalTypes.add(new ItemType("webview", 5, WaWebViewCard.class));
        mTotalTypes.add(new ItemType("full_webview", 6, WaFullWebViewCard.class));
        mTotalTypes.add(new ItemType("time", 7, WaTimeCard.class));
        mTotalTypes.add(new ItemType("request", 8, WaRequestCard.class));
        mTotalTypes.add(new ItemType("new_line", 9, WaNewLineCard.class));
        mTotalTypes.add(new ItemType("response", 10, WaRespondCard.class));
        mTotalTypes.add(new ItemType("wait", 11, WaWaitCard.class));
        mTotalTypes.add(new ItemType("request_image", 13, WaRequestImageCard.class));
        mTotalTypes.add(new ItemType("multi_image", 14, WaMultiImageCard.class));
        mTotalTypes.add(new ItemType("padding", 16, WaPaddingCard.class));
        mTotalTypes.add(new ItemType("notification", 17, WaNotificationCard.class));
        mTotalTypes.add(new ItemType("request_upload_image", 18, WaUploadImagesCard.class));
        mTotalTypes.add(new ItemType("free_style", 19, WaFreeStyleCard.class));
    }
}
