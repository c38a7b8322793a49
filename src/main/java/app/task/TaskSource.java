/*
 * Completes a TaskState and then notifies its callback outside the lock. setResult requires the
 * task to be still open and fails its Preconditions check otherwise. setException keeps an earlier
 * outcome without a word and skips the callback.
 */
package app.task;

import callback.Callback;
import internal.Preconditions;
import state.TaskState;

public final class TaskSource {
    public final TaskState state = new TaskState(2);

    public final void setResult() {
        TaskState taskState = this.state;
        synchronized (taskState.lock) {
            Preconditions.checkState(!taskState.complete, "Task is already complete");
            taskState.complete = true;
            taskState.result = null;
        }
        ((Callback) taskState.callback).onComplete();
    }

    public final void setException(Exception exception) {
        TaskState taskState = this.state;
        synchronized (taskState.lock) {
            // A task that is already complete keeps its outcome
            if (taskState.complete) {
                return;
            }
            taskState.complete = true;
            taskState.exception = exception;
        }
        ((Callback) taskState.callback).onComplete();
    }

}
