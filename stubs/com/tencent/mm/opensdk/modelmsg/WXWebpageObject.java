// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a share's content, a web page link.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
