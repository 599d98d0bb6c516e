/*
 * Long holder that notifies its observers, with the argument Integer 0, only when a set changes
 * the value; ChatSocketClient's update reacts to it.
 */
package unnamed;

import java.util.Observable;

public class ObservableLong extends Observable {
    private long value = 0L;

    public void setValue(long value) {
        boolean changed = value != this.value;
        this.value = value;
        if (changed) {
            setChanged();
            notifyObservers(Integer.valueOf(0));
        }
    }

    public long getValue() {
        return value;
    }
}
