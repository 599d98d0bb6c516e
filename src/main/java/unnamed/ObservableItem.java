/*
 * Observable holder of a title, text, data and status. Only setText notifies, and only when the
 * text really changes.
 */
package unnamed;

import java.util.Observable;

public class ObservableItem extends Observable {
    public String title;
    public String text;
    public Object data;
    public int status;

    public void setText(String text) {
        // Changing from a value to null or from null to a value both notify; null to null and
        // equal strings do not.
        if (text == null && this.text != null) {
            this.text = text;
            setChanged();
            notifyObservers();
        }

        if (text != null && !text.equals(this.text)) {
            this.text = text;
            setChanged();
            notifyObservers();
        }
    }
}
