package unnamed;

/**
 * Receives the result of a location request.
 */
public interface LocationCallback {
    /** The request failed with one of {@link LocationManager}'s ERROR_ codes. */
    void onError(int code);

    /** A position was found; fresh is false when it is the last one the system knew. */
    void onLocation(boolean fresh, LocationInfo info);
}
