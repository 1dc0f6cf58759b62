// Stand-in for the task library's task type, under the one name the game has for it: g adds an
// on-complete listener, h an on-failure one, i an on-success one, j continues with a
// Continuation into a new task, l gives the result, m the result or the failure if it is of the
// class given, o tells whether the task succeeded.
package androidx.activity.result;

import tasks.Continuation;
import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;

public abstract class c_2 {
    public abstract c_2 g(OnCompleteListener<?> listener);

    public abstract c_2 h(OnFailureListener listener);

    public abstract c_2 i(OnSuccessListener<?> listener);

    public abstract c_2 j(Continuation<?, ?> continuation);

    public abstract Object l();

    public abstract <X extends Throwable> Object m(Class<X> type) throws X;

    public abstract boolean o();
}
