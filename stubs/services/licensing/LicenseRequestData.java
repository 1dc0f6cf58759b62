// Stand-in for the licence-check client library's request data: the salt, package name and
// device id that a licence request is made for.
package licensing;

public class LicenseRequestData {
    public final byte[] salt;
    public final String packageName;
    public final String deviceId;

    public LicenseRequestData(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
