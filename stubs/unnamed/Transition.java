// Stand-in for Glide 4's Transition under the app's name (outside image library): the animation a
// target may run when a resource arrives. This loader animates nothing and hands targets null.
package unnamed;

public interface Transition<R> {
}
