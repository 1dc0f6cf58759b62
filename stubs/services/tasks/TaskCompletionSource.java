// Stand-in for the task library's completion source: the task that its owner completes.
package tasks;

public final class TaskCompletionSource<T> {
    public final TaskImpl<T> task = new TaskImpl<>();
}
