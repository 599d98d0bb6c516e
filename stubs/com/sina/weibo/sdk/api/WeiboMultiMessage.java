// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a Weibo post with text and images.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public MultiImageObject multiImageObject;
}
