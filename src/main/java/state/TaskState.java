package state;

/**
 * Outcome of a task: guarded by lock, written once by TaskSource, then reported to callback.
 */
public final class TaskState {
    public final int kind;
    public final Object lock = new Object();
    public boolean complete;
    public Object result;
    public Exception exception;
    public Object callback;

    public TaskState(int kind) {
        this.kind = kind;
    }
}
