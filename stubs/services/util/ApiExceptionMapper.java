// Stand-in for the API library's mapping from a failed status to its exception.
package util;

import com.google.android.gms.common.api.Status;

import common.api.internal.ApiException;

public final class ApiExceptionMapper {
    public static ApiException fromStatus(Status status) {
        return new ApiException(status);
    }
}
