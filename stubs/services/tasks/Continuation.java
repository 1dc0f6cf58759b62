// Stand-in for the task library's continuation: turns a completed task into the next task's result.
package tasks;

public interface Continuation<A, B> {
    B then(Task task) throws Exception;
}
