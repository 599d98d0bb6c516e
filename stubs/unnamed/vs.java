// Stand-in for Glide 4's Transition under its obfuscated name (outside image library); the same
// thing as Transition.
package unnamed;

public interface vs<R> extends LoadTransition<R> {
}
