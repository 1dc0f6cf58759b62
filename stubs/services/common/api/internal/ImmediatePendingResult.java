// Stand-in for the API library's pending result that its creator sets at once.
package common.api.internal;

import com.google.android.gms.common.api.internal.BasePendingResult;

import common.api.GoogleApiClient;

public final class ImmediatePendingResult<R> extends BasePendingResult<R> {
    public ImmediatePendingResult(GoogleApiClient client) {
    }
}
