// Stand-in for the Weibo SDK (com.sina.weibo.sdk): one image of a Weibo post, as bytes or a file.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public byte[] imageData;
    public String imagePath;
}
