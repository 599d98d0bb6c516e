// Stand-in for Glide 4's Target under another of the app's names (outside image library); the same
// thing as ImageTarget, as listeners receive it.
package unnamed;

public abstract class LoadTarget<R> extends ImageTarget<R> {
}
