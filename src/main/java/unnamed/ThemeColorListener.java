package unnamed;

/**
 * A view that takes a group theme's primary and secondary colours.
 */
public interface ThemeColorListener {
    void setPrimaryColor(int color);

    void setSecondaryColor(int color);
}
