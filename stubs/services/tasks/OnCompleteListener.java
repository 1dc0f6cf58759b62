// Stand-in for the task library's completion listener: hears a task complete, whatever its outcome.
package tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task task);
}
