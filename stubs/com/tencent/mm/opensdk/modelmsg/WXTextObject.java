// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a share's content, text.
package com.tencent.mm.opensdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
