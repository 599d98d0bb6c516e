// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a share's content, an image file.
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
}
