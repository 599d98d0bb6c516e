package cn.fenbedex.talkmoment.framework.media;

/**
 * What a player shows before it plays: the cover image of a video, or, when the cover is the
 * video itself, nothing until the video's frames come.
 */
public class MediaCoverConfig {
    public final String url;
    public String cover;
    /** The cover as some cards name it; a set cover takes precedence. */
    public String coverUrl;
    public String videoUrl;

    public MediaCoverConfig(String url) {
        this.url = url;
    }

    public MediaCoverConfig setCover(String cover) {
        this.cover = cover;
        return this;
    }

    /** The video that stands as its own cover. */
    public MediaCoverConfig setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public String getCover() {
        return cover != null ? cover : coverUrl;
    }
}
