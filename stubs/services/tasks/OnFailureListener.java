// Stand-in for the task library's failure listener: hears the exception a task failed with.
package tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
