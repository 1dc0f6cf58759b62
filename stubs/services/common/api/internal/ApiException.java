// Stand-in for the API library's exception: a failed status.
package common.api.internal;

import com.google.android.gms.common.api.Status;

import games.common.GamesStatusCodes;

public final class ApiException extends Exception {
    public final Status status;

    public ApiException(Status status) {
        super(status.statusCode + ": " + GamesStatusCodes.getStatusCodeString(status.statusCode));
        this.status = status;
    }
}
