// Stand-in for the task library's task: it completes once, with a result or an exception, and
// runs each listener on the completing thread, or at once when it has already completed.
package tasks;

import java.util.ArrayList;
import java.util.List;

public final class TaskImpl<T> extends Task {
    private boolean complete;
    private T result;
    private Exception exception;
    private List<Runnable> waiting = new ArrayList<>();

    public void setResult(T result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, exception);
    }

    private void finish(T result, Exception exception) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete)
                throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
            toRun = waiting;
            waiting = null;
        }
        for (Runnable listener : toRun)
            listener.run();
    }

    private Task whenComplete(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return this;
            }
        }
        listener.run();
        return this;
    }

    @Override
    public Task addOnCompleteListener(OnCompleteListener<?> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    @Override
    public Task addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null)
                listener.onFailure(exception);
        });
    }

    @Override
    public Task addOnSuccessListener(OnSuccessListener<?> listener) {
        return whenComplete(() -> {
            if (exception == null)
                listener.onSuccess(result);
        });
    }

    @Override
    public Task continueWith(Continuation<?, ?> continuation) {
        TaskImpl<Object> next = new TaskImpl<>();
        whenComplete(() -> {
            Object value;
            try {
                value = continuation.then(this);
            } catch (Exception e) {
                next.setException(e);
                return;
            }
            next.setResult(value);
        });
        return next;
    }

    @Override
    public synchronized Object getResult() {
        if (!complete)
            throw new IllegalStateException("Task is not yet complete");
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    @Override
    public synchronized <X extends Throwable> Object getResult(Class<X> type) throws X {
        if (type.isInstance(exception))
            throw type.cast(exception);
        return getResult();
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }
}
