package cn.fenbedex.talkmoment.chat.data;

/**
 * The data of an image message in a private chat; the same as FireworksImageModel.
 */
public class ImageCardData extends FireworksImageModel {

    public ImageCardData(String data) {
        super(data);
    }
}
