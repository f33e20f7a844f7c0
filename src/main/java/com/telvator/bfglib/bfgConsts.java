/*
 * Holds the shared constants of the library in one place: request path segments, URL and query
 * templates, settings and preference keys, push payload keys, store URIs and a few numeric limits.
 * Nothing here is computed at run time except the byte array, which is built once when the class
 * loads. Many strings are templates containing VAR_ tokens, and the VAR_ constants further down
 * have values that spell exactly those tokens, so code can find each token in a template by
 * constant rather than by literal. A short block at the end is visible only inside the package.
 */
package com.telvator.bfglib;

@SuppressWarnings("nls")
public class bfgConsts {
    /**
     * Keys whose values match their upper-case names without separators.
     */
    public static final String BFG_U1LINK_UDID = "BFGLIBUDID";
    public static final String BFG_U1LINK_BUNDLEIDSUFFIX = "BFGLIBBUNDLEIDSUFFIX";
    public static final String BFG_U1LINK_SOURCE_TYPE = "BFGLIBSOURCETYPE";
    
    /**
     * Key name for an array that has no name of its own.
     */
    public static final String BFG_ANONYMOUS_ARRAY_KEYNAME = "unnamed-array";
    /**
     * Bare host names with no scheme or path, usable for matching against the host or text of a
     * link.
     */
    public static final String BFG_TUNE_LINK = "tlnk.io";
    public static final String BFG_APPSFLYER_LINK = "onelink.me";
    public static final String BFG_HAS_OFFERS_LINK = "hastrk3.com";
    public static final String BFG_MEASUREMENT_API_LINK = "measurementapi.com";

    /**
     * Store URIs for two app stores; the Amazon one starts with the scheme in
     * BFGCONST_AMAZON_STORE_URI_SCHEME and the Google one with
     * BFGCONST_GOOGLE_PLAY_MARKET_URI_SCHEME plus the details segment.
     */
    public static final String GAMEFINDER_AMAZON_STORE_URI = "amzn://apps/android?p=com.gamestudio.gamesappAndroidAmazonFree";
    public static final String GAMEFINDER_GOOGLE_STORE_URI = "market://details?id=com.gamestudio.gamesappAndroidGoogleFree";

    /**
     * These page templates still contain VAR_COUNTRY_CODE in the host, and the support one also
     * VAR_SUPPORT_ID in its query, so they cannot be opened as written until those tokens are
     * replaced.
     */
    public static final String BFGCONST_PRIVACY_URL = "https://www.gamestudio.VAR_COUNTRY_CODE.example/company/privacy.html";
    public static final String BFGCONST_TERMS_URL = "https://www.gamestudio.VAR_COUNTRY_CODE.example/company/terms.html";
    public static final String BFGCONST_SUPPORT_URL = "https://www.gamestudio.VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";

    /**
     * URI schemes ending in "://", lower-case forms of the package names in the store URIs above.
     */
    public static final String kGameFinderURIAmazon = "com.gamestudio.gamesappandroidamazonfree://";
    public static final String kGameFinderURIGoogle = "com.gamestudio.gamesappandroidgooglefree://";

    /**
     * Upper limit of 1000 on events, held as an int.
     */
    public static final int BFGCONST_MAX_SEND_EVENTS = 1000;
    /**
     * Built once at class load with the platform default charset; the array is shared by every
     * user of this constant.
     */
    public static final byte[] CONST_BYTE_KEY = "{}".getBytes();

    public static final String BFGCONST_PLATFORM_ANDROID = "android";

    /**
     * Endpoint segments carry both a leading and a trailing slash, e.g. "/install/v1/", so they
     * can be appended to a base path and followed directly by more path.
     */
    public static final String BFGCONST_BFGCUSTOM_EVENT_PATH = "/bfgCustom/v1/";
    public static final String BFGCONST_CUSTOM_EVENT_PATH = "/custom/v1/";
    /**
     * Plain field or key names, not paths.
     */
    public static final String BFG_CONSTS_RESULT = "result";
    public static final String BFG_CONSTS_PURCHASE = "purchase";
    public static final String BFGCONST_AMAZON_PURCHASE = "/amazon/v1/";
    public static final String BFGCONST_GOOGLE_PURCHASE = "/google/v1/";
    public static final String BFGCONST_AMAZON_STORE_URI_SCHEME = "amzn";
    public static final String BFGCONST_GOOGLE_PLAY_MARKET_COLLECTION = "collection";
    public static final String BFGCONST_GOOGLE_PLAY_MARKET_DETAILS = "details";
    public static final String BFGCONST_GOOGLE_PLAY_MARKET_URI_SCHEME = "market";
    public static final String BFGCONST_ERROR_PATH = "/error/v1/";
    public static final String BFGCONST_INSTALL_PATH = "/install/v1/";
    public static final String BFGCONST_SESSION_END_PATH = "/sessionEnd/v1/";
    public static final String BFGCONST_SESSION_START_PATH = "/sessionStart/v1/";
    /**
     * Nests under the Google purchase segment, i.e. BFGCONST_GOOGLE_PURCHASE followed by
     * "getToken/".
     */
    public static final String BFGCONST_TOKEN_PATH = "/google/v1/getToken/";
    /**
     * Held as a string, so any numeric use needs parsing.
     */
    public static final String BFGCONST_GDN_TIMEOUT = "6000";
    public static final String BFGCONST_SERVICE_BASE_PATH = "/serviceCheck/v1/";
    /**
     * Base paths have a leading slash but no trailing one, so an endpoint segment such as
     * "/error/v1/" supplies the joining slash.
     */
    public static final String BFGCONST_PURCHASE_BASE_PATH = "/purchase";
    public static final String BFGCONST_SESSION_REPORTING_BASE_PATH = "/reporting";
    public static final String BFGCONST_SESSION_NON_KPI_REPORTING_BASE_PATH = "/telemetry";

    public static final String BFG_URL_NAVIGATION_TAG = "bfg_nav_tag";

    /**
     * Form-encoded body template whose two values are the VAR_API_KEY and VAR_PAYLOAD tokens.
     */
    public static final String BFGCONST_DEFAULT_POST_BODY = "apiKey=VAR_API_KEY&payload=VAR_PAYLOAD";
    /**
     * Query template in which every value is a VAR_ token except platform, which is fixed to the
     * same text as BFGCONST_PLATFORM_ANDROID.
     */
    public static final String BFGCONST_STANDARD_PARAMS = "bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&bundleID=VAR_BUNDLE_ID&datetime=VAR_TIMESTAMP_PST&language=VAR_LANGUAGE&resolution=VAR_RESOLUTION&platform=android&appStore=VAR_APP_STORE&userID=VAR_USERID&appVersion=VAR_APP_VERSION&countryCode=VAR_COUNTRY_CODE&deviceCarrier=VAR_DEVICE_CARRIER&osVersion=VAR_OS_VER&apiLevel=VAR_API_LEVEL&deviceBrand=VAR_DEVICE_BRAND&deviceModel=VAR_DEVICE_MODEL&deviceIdiom=VAR_DEVICE_IDIOM";
    public static final String BFGCONST_VOLATILE_RAVE_ID = "volatileRaveId";
    /**
     * Names of four settings sources, distinct from the key names that follow.
     */
    public static final String BFG_DEFAULT_SETTINGS = "bfg_default_settings";
    public static final String BFG_FIRST_LAUNCH_SETTINGS = "bfg_first_launch_settings";
    public static final String BFG_OVERRIDE_SETTINGS = "bfg_override_settings";
    public static final String BFG_UPGRADE_SETTINGS = "bfg_upgrade_settings";
    public static final String BFGCONST_FIRST_LAUNCH_KEY = "first_launch";
    public static final String BFGCONST_GOOG_KEY = "google_rsa_key_";
    public static final String BFGCONST_TOKEN = "token";
    /**
     * Format pattern printing an int as eight lower-case hex digits padded with zeros, e.g. 255
     * gives "000000ff" and 4096 gives "00001000".
     */
    public static final String VAR_BFG_VER_FMT = "%08x";
    /**
     * Environment names used in messages.
     */
    public static final String MESSAGE_ENV_INT = "int";
    public static final String MESSAGE_ENV_STAGE = "stage";
    public static final String MESSAGE_ENV_PROD = "prod";
    /**
     * Same value as GOOGLE below, so the default store compares equal to the Google store name.
     */
    public static final String DEFAULT_APPSTORE = "google";
    public static final String INVALID_BFGUDID = "0000000000000000000000000000000000000000";
    public static final String GOOGLE = "google";
    public static final String AMAZON = "amazon";
    /**
     * Ends with a slash while the static segment has none at its start, so plain concatenation
     * gives the server followed by "static/".
     */
    public static final String BFGCONST_GDN_SERVER = "https://gdn.gamestudio.example/";
    public static final String BFGCONST_GDN_STATIC_SERVER = "static/";
    public static final String BFGCONST_DEVICE_INFO = "deviceInfo";
    public static final String BFGCONST_HMID = "hmid";
    public static final String BFGCONST_RAVE_ID = "raveID";
    /**
     * Sign-in plugin names; "none" means not signed in and "unknown_auth" covers a plugin outside
     * the named ones.
     */
    public static final String BFG_CONST_RAVE_UNKNOWN_PLUGIN = "unknown_auth";
    public static final String BFG_CONST_RAVE_NOT_AUTHENTICATED = "none";
    public static final String BFG_CONST_RAVE_GOOGLE_PLUGIN = "google";
    public static final String BFG_CONST_RAVE_FACEBOOK_PLUGIN = "facebook";
    public static final String BFG_CONST_RAVE_BIG_FISH_PLUGIN = "big_fish";
    /**
     * Keys for reading fields of a push payload; tracking and id are nested-level names, and
     * collapse_key pairs with the do_not_collapse value.
     */
    public static final String BFG_CONST_PUSH_TRACKING_KEY = "tracking";
    public static final String BFG_CONST_PUSH_TRACKING_ID_KEY = "id";
    public static final String BFG_CONST_PUSH_PAYLOAD_KEY = "payload";
    public static final String BFG_CONST_PUSH_MESSAGE_KEY = "message";
    public static final String BFG_CONST_PUSH_COLLAPSE_KEY = "collapse_key";
    public static final String BFG_CONST_PUSH_DO_NOT_COLLAPSE = "do_not_collapse";
    public static final String BFG_CONST_PUSH_CHANNEL_NAME = "channel_name";
    public static final String BFG_CONST_PUSH_TITLE_KEY = "title";
    public static final String BFG_CONST_PUSH_UPSIGHT_MESSAGE_ID = "message_id";
    /**
     * Base path ends without a slash and the endpoint starts with one, so joined they give
     * "/mkt/v2//msgtracking" only if both slashes meet; append the endpoint to the base with the
     * trailing slash removed.
     */
    public static final String BFG_CONST_PUSH_REPORTING_BASE_PATH = "/mkt/v2/";
    public static final String BFG_CONST_PUSH_REPORTING_ENDPOINT = "/msgtracking";
    public static final String BFG_CONST_PUSH_TRACKING_EVENT_DATA_KEY = "bfPlatformData";
    public static final String BFG_CONST_PUSH_OPENED_FROM_PUSH_KEY = "opened_from_push";
    /**
     * Channel source labels and retention day labels used as values.
     */
    public static final String BFG_CONST_REFERRAL_CHANNEL_SOURCE = "referral";
    public static final String BFG_CONST_BF_PUSH_CHANNEL_SOURCE = "BFpush";
    public static final String BFG_CONST_DAY_ONE_RETENTION = "D1";
    public static final String BFG_CONST_DAY_THREE_RETENTION = "D3";
    public static final String BFG_CONST_OK = "ok";
    public static final String BFG_CONST_FAILED = "failed";
    public static final String BFGCONST_WATCHED_VIDEO = "watchedVideo";
    public static final String BFGCONST_REWARDED_VIDEO = "rewardedVideo";
    /**
     * Key names for a date range and for video event details.
     */
    public static final String BFGADS_BEGIN_DATE = "start_datetime";
    public static final String BFGADS_END_DATE = "end_datetime";
    public static final String BFGCONST_VIDEO_LOCATION = "videoLocation";
    public static final String BFGCONST_VIDEO_PROVIDER = "provider";

    /**
     * Startup settings URL template; the server, language, bundle id and app version all come from
     * VAR_ tokens, so the whole host is supplied at substitution time.
     */
    public static final String BFGCONST_STARTUP_SERVICE = "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION";

    /**
     * Consent policy URL template needing five tokens, including VAR_REGION rather than
     * VAR_COUNTRY_CODE.
     */
    public static final String BFGCONST_GDPR_POLICY_PATH = "VAR_SERVER/consent-service/mobile/v2/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";
    public static final String BFGCONST_GDPR_REPORTING_EVENT_PATH = "VAR_SERVER/consent-reporting/mobile/v1/VAR_BUNDLE_ID";

    /**
     * Cache size in bytes: 10 x 1024 x 1024 = 10485760, i.e. 10 MiB.
     */
    public static final long BFGCONST_HTTP_RESPONSE_CACHE_SIZE = 10485760;
    /**
     * Held as a long with no unit attached; check its callers before changing it.
     */
    public static final long BFGCONST_RESET_PLAY_SESSION_DELTA = 30;
    public static final long MILLISECONDS_PER_SECOND = 1000;

    /**
     * Full origins with scheme and no trailing slash; the GDPR templates above expect such a value
     * in place of VAR_SERVER.
     */
    public static final String BFGCONST_MOBILE_SERVER = "https://mobile.gamestudio.example";
    public static final String BFGCONST_GDPR_URL_DOMAIN = "https://policy.gamestudio.example";
    /**
     * Preference names and keys for consent state and queued events.
     */
    public static final String BFGCONST_GDPR_PREFS_TAG = "gdpr";
    public static final String BFGCONST_GDPR_POLICIES_HAVE_BEEN_FETCHED_SUCCESSFULLY = "policiesHaveBeenFetchedSuccessfully";
    public static final String BFGCONST_GDPR_EVENT_QUEUE = "gdprEventQueue";
    public static final String EVENT_QUEUE = "eventQueue";
    public static final String BFGCONST_MTS_KT_QUEUE_SIZE = "mts_queue_size";

    /**
     * Token constants: each value equals its own name, and these are the exact strings embedded in
     * the templates above, so replacing a constant's value here breaks the match with every
     * template that uses it.
     */
    public static final String VAR_TIMESTAMP_PST = "VAR_TIMESTAMP_PST";
    public static final String VAR_TIMESTAMP_CUR = "VAR_TIMESTAMP_CUR";
    public static final String VAR_PAYLOAD = "VAR_PAYLOAD";
    public static final String VAR_API_KEY = "VAR_API_KEY";
    public static final String VAR_USERID = "VAR_USERID";
    public static final String VAR_SERVER = "VAR_SERVER";
    public static final String VAR_BUNDLE_ID = "VAR_BUNDLE_ID";
    public static final String VAR_BUNDLE_ID_SUFFIX = "VAR_BUNDLE_ID_SUFFIX";
    public static final String VAR_APP_VERSION = "VAR_APP_VERSION";
    public static final String VAR_BFG_VER = "VAR_BFG_VER";
    public static final String VAR_UDID = "VAR_UDID";
    public static final String VAR_COUNTRY_CODE = "VAR_COUNTRY_CODE";
    public static final String VAR_REGION = "VAR_REGION";
    public static final String VAR_LANGUAGE = "VAR_LANGUAGE";
    public static final String VAR_RESOLUTION = "VAR_RESOLUTION";
    public static final String VAR_APP_STORE = "VAR_APP_STORE";
    public static final String VAR_DEVICE_CARRIER = "VAR_DEVICE_CARRIER";
    public static final String VAR_OS_VER = "VAR_OS_VER";
    public static final String VAR_API_LEVEL = "VAR_API_LEVEL";
    public static final String VAR_DEVICE_BRAND = "VAR_DEVICE_BRAND";
    public static final String VAR_DEVICE_MODEL = "VAR_DEVICE_MODEL";
    public static final String VAR_DEVICE_IDIOM = "VAR_DEVICE_IDIOM";
    public static final String VAR_SUPPORT_ID = "VAR_SUPPORT_ID";

    /**
     * Query parameter names for two device identifiers.
     */
    public static final String BFGCONST_ANDROID_ID_QUERY_PARAMETER = "android_id";
    public static final String BFGCONST_GOOGLE_AID_QUERY_PARAMETER = "google_aid";

    /**
     * Event type names that match the path words in BFGCONST_CUSTOM_EVENT_PATH and
     * BFGCONST_BFGCUSTOM_EVENT_PATH.
     */
    public static final String BFGCONST_REPORTING_CUSTOM_EVENT = "custom";
    public static final String BFGCONST_REPORTING_BFG_CUSTOM_EVENT = "bfgCustom";

    /**
     * Matches one character outside ASCII letters and digits; with String.replaceAll and "" it
     * turns "com.my-app" into "commyapp".
     */
    public static final String BFG_CONST_NON_ALPHANUMERIC_CHARS_REGEX = "[^A-Za-z0-9]";
    public static final String BFG_REDIRECT_URL = "BFG_REDIRECT_URL";

    public static final String BFG_SETTING_TUNE_DEBUG_MODE_OVERRIDE = "tune_debug_mode_override";

    /**
     * These are package-private and visible only within com.telvator.bfglib.
     */
    static final String kQueryStringSeparator                  = "?";
    /**
     * Building blocks for store search, collection, details and retail web links, joined with the
     * path and query separators above.
     */
    static final String kPathSeparator                         = "/";
    static final String kGooglePlaySearchAppsURL               = "https://play.google.com/store/search";
    static final String kGooglePlayCollection                  = "https://play.google.com/store/apps/collection";
    static final String kGooglePlayProductDetailsURL		   = "https://play.google.com/store/apps/details";
    static final String kAmazonRetailWebsiteURL                = "https://www.amazon.com/gp/mas/dl/android";

    /**
     * The debug app store flag defaults to off.
     */
    public static final boolean DEFAULT_DEBUG_APP_STORE = false;
}
