// Stand-in for Glide 4's Target under its obfuscated name (outside image library); the same thing as
// ImageTarget. Every target a listener receives is one of these.
package unnamed;

public abstract class vp<R> extends LoadTarget<R> {
}
