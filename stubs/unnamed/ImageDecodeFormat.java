// Stand-in for Glide 4's DecodeFormat under the app's name (outside image library): the pixel
// format decoded bitmaps use.
package unnamed;

public enum ImageDecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
