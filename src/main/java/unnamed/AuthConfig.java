/*
 * Holds the library's fixed settings and result codes, plus three server addresses read once from
 * rtsearch.properties on the classpath when the class is first initialised. The literal constants
 * are compile-time constants that the compiler copies into callers, so changing one needs the
 * callers rebuilt. The three addresses are not, and are read at run time.
 */
package unnamed;

import jp.co.zenlabex.gazirur.rtsearch.lib.util.Config;

/**
 *
 * Constants of the library
 *
 */
public final class AuthConfig {
    private AuthConfig() {}

    // authentication is skipped while this is not 0
    public static final int errorCount = 0;

    // debug logging
    public static final boolean isCacheEnabled = false;

    // tuning is read from the preferences
    public static final boolean isTuningFromPreferences = true;

    // tuning defaults of the feature extractor and the searcher
    public static final boolean defaultDoubleImgSize = false;
    public static final int defaultScaleSpaceMode = 10;
    public static final int defaultSearchMode = 0;
    public static final int defaultMatchMode = 11;
    public static final int defaultDistanceMode = 10;
    public static final int defaultCheckMode = 10;
    public static final double defaultRatioThreshold = 0.8;
    public static final double defaultScoreThreshold = 0.5;

    // 1: resize the image natively before extraction
    public static final int imageResizeMode = 0;
    // a feature of this length or less is not searched
    public static final int skipFeatureLength = 0;
    // resize byte size
    public static final int resizedByteSize = 640 * 480;

    // extensions of the ini file's lines naming the dictionary and the append info
    public static final String dicType = "dic";
    public static final String infoType = "csv";
    // split limit of the append info lines
    public static final int infoSplitLimit = -1;

    // cached authentication
    public static final String cipherKey = "rtsLibPrefCipher";
    /**
     * Preference names for the cached interval and last-auth day. RTSearchApiTest stores them as
     * Base64 of values AES-encrypted with cipherKey's bytes, and expects both to be removed when
     * they fail to decode or parse.
     */
    public static final String preKeyAuthIntervalKey = "key_auth_interval";
    public static final String preKeyLastAuthDayKey = "key_last_auth_day";
    public static final String channelCodeNone = "0";
    public static final String emptyValue = "";

    // authentication post and answer
    public static final String companyIdKey = "company_id";
    public static final String deviceIdKey = "device_id";
    public static final String packageNameKey = "package_name";
    public static final String encryptedToken = "7f3a9c04e1b25d68";
    /**
     * RTServerSearcher accepts a search answer only when its first Status code equals this.
     */
    public static final String statusCodeOk = "0";
    public static final String channelCodeDefault = "01";
    public static final int defaultState = 3;
    public static final int authIntervalMs = 10000;
    public static final int connectTimeoutMs = 10000;

    // result codes of RTSearchAuth
    public static final String resultCodeOk = "0";
    /**
     * Which cases end in which of these codes is pinned down in RTSearchApiTest.
     */
    public static final String resultCodeNetworkError = "1";
    public static final String resultCodeTimeout = "2";
    public static final String resultCodeCancel = "3";
    public static final String resultCodeServerError = "4";

    // server addresses, from the settings file
    public static final String inquiryUrl;
    public static final String primaryHost;
    public static final String stagingHost;

    static {
        // ConfigTest shows this file holds exactly the three keys read below, with inquiryUrl on
        // localhost.
        Config config = new Config("rtsearch.properties");
        config.loadPropertiesFromClasspath();
        inquiryUrl = config.getString("inquiryUrl");
        primaryHost = config.getString("primaryHost");
        stagingHost = config.getString("stagingHost");
    }
}
