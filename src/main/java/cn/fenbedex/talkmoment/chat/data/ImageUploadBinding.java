package cn.fenbedex.talkmoment.chat.data;

/**
 * What an image card shows of its upload: the progress (0 to 100, -1 when it failed) and the
 * URL it got.
 */
public interface ImageUploadBinding {

    void setProgress(int progress);

    void setImageUrl(String url);
}
