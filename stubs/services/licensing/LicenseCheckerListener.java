// Stand-in for the licence-check client library's callback interface: it receives the answer of
// LicenseChecker.checkAccess.
package licensing;

public interface LicenseCheckerListener {
    void onAllow();

    void onDontAllow(int reason);

    void onApplicationError(int errorCode);
}
