/*
 * Gathers the client's shared constants in one place: string keys for stored settings and message
 * fields, service identifiers and a group name, custom request header names, URL scheme prefixes,
 * a platform label and two integer limits. Nothing here has behaviour; every member is a public
 * static final field that other classes read directly, so changing a key's text changes every
 * lookup that uses it, including reads of data already saved under the old text.
 */
package calsator.client;

public class Constants {
    /**
     * A constant's name and its string can differ, as here, where KEY_BIZ_APP_VERSION holds
     * "launcherAppVersion" and KEY_RECEIVED_CONFIGURATION_FROM_SERVER holds "serverConfigData";
     * search by the string when tracing stored data.
     */
    public static final String KEY_BIZ_APP_VERSION              = "launcherAppVersion";
    public static final String KEY_HAS_BUILTIN_BIZ_APPS_INSTALLED = "hasBuiltIndBizAppsInstalled";
    public static final String KEY_APK_VERSION_NAME   = "apkVersionName";
    public static final String KEY_TARGET_NAME        = "targetName";
    public static final String KEY_SERVICE_CATEGORY         = "serviceCategory";
    public static final String KEY_SERVICE_NAME             = "serviceName";

    /**
     * Unlike their neighbours, these four keys carry an "hsp_" prefix in their text, so the prefix
     * is part of the key and must be kept.
     */
    public static final String KEY_RESTORE_APP = "hsp_restore_app";
    public static final String KEY_USE_EXTERNAL_STORAGE = "hsp_use_external_storage";
    public static final String KEY_CHANGED_STORAGE = "hsp_changed_storage";
    public static final String KEY_EVENT_LOG_ENABLED = "hsp_event_log_enabled";

    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_HEADER = "header";

    public static final String KEY_CONTEXT = "context";
    @Deprecated
    public static final String KEY_LOADING_POPUP = "loadingPopup";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ERROR_HANDLING = "errorHandling";

    public static final String KEY_LAST_UPDATED_DATE        = "lastUpdatedDate";
    public static final String KEY_RECEIVED_CONFIGURATION_FROM_SERVER = "serverConfigData";
    public static final String KEY_LAUNCHER_APP_ID          = "launcherAppId";
    public static final String KEY_LAUNCHER_BIZ_APP_ID      = "launcherBizAppId";
    public static final String KEY_DEVICE_ID                = "deviceId";
    public static final String KEY_AUTH_TOKEN               = "authToken";
    public static final String KEY_HAS_SERVICES_INITIALIZED = "hasServicesInitialized";
    public static final String KEY_INSTALL_SHORT_CUT        = "installShortCut";
    public static final String KEY_IS_RECEIVED_HASH         = "isReceivedHash";
    public static final String KEY_IS_LAUNCHER_REVIEW_VERSION         = "isLauncherReviewVersion";
    public static final String KEY_HAS_STARTUP_ACTIONFLOW_EXECUTED = "hasStartupActionflowExecuted";

    public static final String KEY_SSL_CERT_DIALOG = "sslCertDialog";
    @Deprecated
    public static final String KEY_HTTP_HEADERS = "httpHeaders";

    public static final String KEY_UPLOAD_FILE = "file";
    public static final String KEY_UPLOAD_FILES = "files";

    /**
     * Lower-case text forms of a boolean, the same text Boolean.toString returns, so a value
     * written from a boolean compares equal with equals().
     */
    public static final String KEY_TRUE = "true";
    public static final String KEY_FALSE = "false";
    public static final String SCHEME_FILE = "file://";

    public static final String DATA_DIR_NAME = "calsator";
    public static final String EMPTY_STRING = "";

    public static final String PLATFORM_VERSION = "3.2.5_HSP_HTMC.3";

    public static final String SERVICE_GROUP_DEFAULT = "default";
    /**
     * Identifiers are Strings because most are digit strings while two are words, login and
     * createSecureLayer; compare them with equals, not ==.
     */
    public static final String SERVICE_ID_RETRIEVE_CONFIGURATION = "120004";
    public static final String SERVICE_ID_RETRIEVE_LAUNCHER_APP_INFO = "120007";
    public static final String SERVICE_ID_RETRIEVE_BIZ_APP_INFO = "120008";
    public static final String SERVICE_ID_DOWNLOAD_BIZ_APP = "120009";
    public static final String SERVICE_ID_RETRIEVE_LAUNCHER_INFO = "120010";
    public static final String SERVICE_ID_RETRIEVE_RESUME = "120020";
    public static final String SERVICE_ID_RETRIEVE_STORE_LAUNCHER_INFO = "120017";
    public static final String SERVICE_ID_REQUEST_BIZ_APP_RESOURCE = "170001";
    public static final String SERVICE_ID_REQUEST_NOTICE = "900001";
    public static final String SERVICE_ID_LOGIN = "login";
    public static final String SERVICE_ID_CREATE_SECURE_LAYER = "createSecureLayer";
    public static final String SERVICE_ID_ENCRYPTION_KEY = "900002";
    public static final String DEFAULT_WEB_WINDOW = "defaultWebWindow";

    /**
     * HTTP header names are case-insensitive, so the mixed case here does not affect matching.
     */
    public static final String X_CALSATOR_UA = "X-CalsaTor-UA";
    public static final String X_CALSATOR_HEADER = "X-CalsaTor-Header";
    public static final String X_CALSATOR_TARGET = "X-CalsaTor-Target";

    public static final String SCHEME_HONE = "hone://";

    public static final String DEVICE_OS_ANDROID = "Android";
    public static final String TARGET_NAME_SECURE = "secure";
    public static final String TARGET_NAME_OPERATIONS = "operations";

    public static final int BUFF = 8192;
    public static final int RETRY_COUNT = 3;

}
