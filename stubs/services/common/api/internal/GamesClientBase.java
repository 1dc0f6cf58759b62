// Stand-in for the API library's client base: doCall runs a call on the calling thread and
// gives a task completed with its result or its exception. Reads (0) and writes (1) go alike.
package common.api.internal;

import tasks.Task;

import games.client.ApiTask;
import tasks.TaskImpl;

public abstract class GamesClientBase {
    public final Task doCall(int kind, ApiTask call) {
        TaskImpl<Object> task = new TaskImpl<>();
        Object result;
        try {
            result = call.run();
        } catch (Exception e) {
            task.setException(e);
            return task;
        }
        task.setResult(result);
        return task;
    }
}
