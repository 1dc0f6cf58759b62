// Stand-in for the API library's forwarder from a sign-in pending result to a task: the task
// gets the account, or the ApiException the converter gives for a failed result.
package common.util;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import auth.signin.GoogleSignInResult;
import auth.signin.SignInClientKey;
import common.api.ApiTaskResult;
import common.api.internal.ApiException;
import tasks.TaskCompletionSource;

public final class ResultForwarder {
    private final TaskCompletionSource<GoogleSignInAccount> source;
    private final SignInClientKey converter;

    public ResultForwarder(ApiTaskResult<?> pending, TaskCompletionSource<GoogleSignInAccount> source, SignInClientKey converter) {
        this.source = source;
        this.converter = converter;
    }

    public void onResult(Object result) {
        GoogleSignInAccount account;
        try {
            account = converter.convert((GoogleSignInResult) result);
        } catch (ApiException e) {
            source.task.setException(e);
            return;
        }
        source.task.setResult(account);
    }
}
