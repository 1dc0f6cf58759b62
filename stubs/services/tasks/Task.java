// Stand-in for the task library's task type. getResult(type) throws the failure when it is of the
// class given.
package tasks;

public abstract class Task {
    public abstract Task addOnCompleteListener(OnCompleteListener<?> listener);

    public abstract Task addOnFailureListener(OnFailureListener listener);

    public abstract Task addOnSuccessListener(OnSuccessListener<?> listener);

    public abstract Task continueWith(Continuation<?, ?> continuation);

    public abstract Object getResult();

    public abstract <X extends Throwable> Object getResult(Class<X> type) throws X;

    public abstract boolean isSuccessful();
}
