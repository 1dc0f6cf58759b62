// Stand-in for the API library's wrapper of a pending result: passes it to the forwarder that
// turns it into a task.
package common.api;

import com.google.android.gms.common.api.internal.BasePendingResult;

import common.util.ResultForwarder;

public final class ApiTaskResult<R> {
    private final BasePendingResult<R> pending;

    public ApiTaskResult(BasePendingResult<R> pending) {
        this.pending = pending;
    }

    public void addStatusListener(ResultForwarder forwarder) {
        pending.addForwarder(forwarder);
    }
}
