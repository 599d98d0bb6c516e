// Stand-in for Glide 4's signature Key under the app's name (outside image library); the same thing
// as com.bumptech.glide.load.g.
package unnamed;

import com.bumptech.glide.load.g;

public interface ImageSignature extends g {
}
