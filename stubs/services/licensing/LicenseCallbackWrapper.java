// Stand-in for the licence-check client library's policy: it holds the request data a licence
// answer would be kept under.
package licensing;

import android.content.Context;

public class LicenseCallbackWrapper {
    public final Context context;
    public final LicenseRequestData requestData;

    public LicenseCallbackWrapper(Context context, LicenseRequestData requestData) {
        this.context = context;
        this.requestData = requestData;
    }
}
