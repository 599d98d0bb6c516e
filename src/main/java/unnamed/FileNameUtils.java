package unnamed;

/**
 * Makes a name the user typed usable as a file name.
 */
public class FileNameUtils {

    /** Replaces path separators and the characters file systems refuse with '_'. */
    public static String toValidFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }
}
