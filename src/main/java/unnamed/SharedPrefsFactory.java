package unnamed;

/**
 * Makes the SharedPrefsFile that settings are kept in.
 */
public interface SharedPrefsFactory {
    SharedPrefsFile create();
}
