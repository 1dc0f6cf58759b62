// Stand-in for the API library's pending result: setResult sets it once, and each forwarder added
// hears it then, or at once when it is already set.
package com.google.android.gms.common.api.internal;

import java.util.ArrayList;
import java.util.List;

import common.util.ResultForwarder;

public abstract class BasePendingResult<R> {
    private R result;
    private final List<ResultForwarder> forwarders = new ArrayList<>();

    public final void setResult(R result) {
        List<ResultForwarder> toTell;
        synchronized (this) {
            this.result = result;
            toTell = new ArrayList<>(forwarders);
            forwarders.clear();
        }
        for (ResultForwarder forwarder : toTell)
            forwarder.onResult(result);
    }

    public final void addForwarder(ResultForwarder forwarder) {
        R known;
        synchronized (this) {
            known = result;
            if (known == null) {
                forwarders.add(forwarder);
                return;
            }
        }
        forwarder.onResult(known);
    }
}
