package config;

/**
 * Licence settings read by LimboActivity's licence check and the OBB downloader.
 */
public class LicenseConfig {
    /**
     * Fixed salt for the licence response obfuscator.
     */
    public static byte[] salt = {12, -47, 83, 5, -119, 61, -28, 90, 17, -66, 44, -3, 101, -72, 29, 58, -90, 7, 120, -15};
    /**
     * Set from LimboActivity.IsTrial() in onCreate: the trial skips the licence check.
     */
    public static boolean licenseCheckDisabled;

    public String getPublicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }
}
