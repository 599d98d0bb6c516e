// Stand-in for Glide 4's Registry under the app's name (outside image library): which loader fetches
// each kind of model. Only ImageUrl models are fetched through a registered loader, as streams.
package unnamed;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import java.util.HashMap;

public class ComponentRegistry {
    private final HashMap<Class<?>, OkHttpUrlLoader.Factory> factories = new HashMap<>();

    /** Replaces the loader for modelClass; dataClass is always InputStream here. */
    public <M, D> ComponentRegistry register(Class<M> modelClass, Class<D> dataClass, OkHttpUrlLoader.Factory factory) {
        factories.put(modelClass, factory);
        return this;
    }

    OkHttpUrlLoader urlLoader() {
        return factories.get(ImageUrl.class).build();
    }
}
