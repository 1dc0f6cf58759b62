// Stand-in for the task library's continuation: turns a completed task into the next task's result.
package tasks;

import androidx.activity.result.c_2;

public interface Continuation<A, B> {
    B then(c_2 task) throws Exception;
}
