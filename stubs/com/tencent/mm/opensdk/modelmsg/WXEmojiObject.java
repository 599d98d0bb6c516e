// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a share's content, an emoji (GIF) file.
package com.tencent.mm.opensdk.modelmsg;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
    public String emojiPath;
}
