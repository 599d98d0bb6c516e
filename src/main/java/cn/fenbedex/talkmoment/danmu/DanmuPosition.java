package cn.fenbedex.talkmoment.danmu;

/**
 * Where a danmu sits on a post: an anchor, the image (and frame) it points at, and its point both
 * in pixels and as a share of the width and height.
 */
public class DanmuPosition {
    public String anchor;
    public String src;
    public String frame;
    public int frameIndex;
    public int x;
    public int y;
    public float xRatio;
    public float yRatio;
}
