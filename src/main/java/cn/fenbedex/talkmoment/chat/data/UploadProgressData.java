package cn.fenbedex.talkmoment.chat.data;

import java.util.ArrayList;

/**
 * The upload state of an image card: its progress (0 to 100, -1 when it failed), the URL it
 * got, and whether a card is showing it. Each listener hears every progress change.
 */
public class UploadProgressData implements ImageUploadBinding {

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public int progress;
    public String url;
    public boolean attached;

    private final ArrayList<ProgressListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        for (ProgressListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(progress);
        }
    }

    /** The uploaded image's URL, under each name the senders use. */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setImageUrl(String url) {
        setUrl(url);
    }

    public void setRemoteUrl(String url) {
        setUrl(url);
    }

    public void setResult(String url) {
        setUrl(url);
    }
}
