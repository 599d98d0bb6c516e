// Stand-in for Glide 4's RequestBuilder under another of the app's names (outside image library):
// the part of ImageRequestBuilder that code holding a prepared request uses.
package unnamed;

import android.widget.ImageView;

public interface RequestBuilder<TranscodeType> {

    RequestBuilder<TranscodeType> apply(RequestOptions options);

    RequestBuilder<TranscodeType> load(String string);

    void into(ImageView view);
}
