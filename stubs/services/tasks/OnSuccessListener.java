// Stand-in for the task library's success listener: hears the result of a task that succeeded.
package tasks;

public interface OnSuccessListener<T> {
    void onSuccess(Object result);
}
