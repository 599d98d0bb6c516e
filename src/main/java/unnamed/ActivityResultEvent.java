package unnamed;

/**
 * The result of an activity started for a result: its request code and the returned data.
 */
public class ActivityResultEvent {
    public int requestCode;
    public String data;
}
