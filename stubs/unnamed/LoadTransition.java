// Stand-in for Glide 4's Transition under another of the app's names (outside image library); the
// same thing as Transition.
package unnamed;

public interface LoadTransition<R> extends Transition<R> {
}
