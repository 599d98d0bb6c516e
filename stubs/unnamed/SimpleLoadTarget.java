// Stand-in for Glide 4's SimpleTarget under another of the app's names (outside image library); the
// same thing as ImageTarget, implemented through its own callback form.
package unnamed;

public abstract class SimpleLoadTarget<R> extends ImageTarget<R> {

    public abstract void onResourceReady(R resource, LoadTransition<? super R> transition);

    @Override
    public void onResourceReady(R resource, Transition<? super R> transition) {
        onResourceReady(resource, (LoadTransition<? super R>) transition);
    }
}
