package unnamed;

/**
 * An HttpClient callback that wants the body only: null when the request failed.
 */
public abstract class TextResponseCallback implements HttpClient.ResponseCallback {

    @Override
    public void onResponse(Exception e, String body) {
        onText(e == null ? body : null);
    }

    public abstract void onText(String text);
}
