// Stand-in for Glide 4's SimpleTarget under its obfuscated name (outside image library); the same
// thing as ImageTarget, implemented through its obfuscated callback a.
package unnamed;

public abstract class vn<R> extends SimpleLoadTarget<R> {

    public abstract void a(R resource, vs<? super R> transition);

    @Override
    public void onResourceReady(R resource, LoadTransition<? super R> transition) {
        a(resource, (vs<? super R>) transition);
    }
}
