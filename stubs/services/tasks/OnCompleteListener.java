// Stand-in for the task library's completion listener: hears a task complete, whatever its outcome.
package tasks;

import androidx.activity.result.c_2;

public interface OnCompleteListener<T> {
    void onComplete(c_2 task);
}
