/*
 * Process-wide Observable holding a count and a maximum. Each setter notifies observers only when
 * the new value differs, so repeating a value sends no update. Observers get no argument and read
 * the values back through the getters.
 */
package unnamed;

import java.util.Observable;

public class CounterObservable extends Observable {
    private static final class CounterHolder {
        private static final CounterObservable INSTANCE = new CounterObservable();
    }

    public static CounterObservable getInstance() {
        return CounterHolder.INSTANCE;
    }

    private int count;
    private int maximum;

    /**
     * The field changes before observers are notified, so getCount() inside update() returns the
     * new value.
     */
    public void setCount(int count) {
        if (count != this.count) {
            this.count = count;
            setChanged();
            notifyObservers();
        }
        this.count = count;
    }

    /**
     * Same rule as setCount: the field is set before observers are notified.
     */
    public void setMaximum(int maximum) {
        if (maximum != this.maximum) {
            this.maximum = maximum;
            setChanged();
            notifyObservers();
        }
        this.maximum = maximum;
    }

    public int getCount() {
        return count;
    }

    public int getMaximum() {
        return maximum;
    }
}
