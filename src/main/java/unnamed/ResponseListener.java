package unnamed;

/**
 * Takes the body of a bot session response.
 */
public interface ResponseListener {
    void onResponse(String response);
}
