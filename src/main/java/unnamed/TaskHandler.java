package unnamed;

/**
 * A {@link WorkHandler} under the name WaLabModel uses.
 */
public class TaskHandler extends WorkHandler {

    public TaskHandler(String name) {
        super(name);
    }
}
