/*
 * Lists the client's error codes as string constants, grouped by the comments into unknown,
 * invalid-data, network and action failures. Each code is "E" followed by five digits, and the two
 * deprecated network codes are still defined and usable.
 */
package calsator.client;

public class ErrorCode {

    //Unknown Error
    public static final String SERVER_RESPONSE_ERROR      = "E00000";
    /**
     * Prefixes follow the kind of failure more than these group comments: every NETWORK_ code
     * starts with E32 and each ACTION_ code with E23, except the two license codes, which use E44.
     */
    public static final String NETWORK_UNKNOWN_ERROR      = "E32000";
    public static final String ACTION_UNKNOWN_ERROR       = "E23000";

    //Server/Invalid Data
    public static final String SERVER_INVALID_DATA        = "E10000";
    public static final String NETWORK_INVALID_RECEIVE_DATA    = "E32004";
    public static final String NETWORK_INVALID_DATA_FORMAT    = "E32006";

    //Network
    public static final String NETWORK_IO_ERROR           = "E32001";
    public static final String NETWORK_NO_CONNECTIVITY    = "E32002";
    public static final String NETWORK_TIMEOUT_EXCEED     = "E32003";
    public static final String NETWORK_INVALID_REQUEST_TYPE    = "E32005";
    @Deprecated
    public static final String NETWORK_EXECUTION_EXCEPTION = "E32102";
    @Deprecated
    public static final String NETWORK_THREAD_INTERRUPTED = "E32101";

    //Invalid Action
    public static final String ACTION_INVALID_CLASS       = "E23001";
    public static final String ACTION_INVALID_PROPERTY    = "E23002";
    public static final String ACTION_EXECUTE_ERROR       = "E23003";
    public static final String ACTION_NOT_FOUND_AUTHTOKEN = "E23004";

    public static final String ACTION_INVALID_LICENSE     = "E44004";
    public static final String ACTION_LICENSE_EXPIRED     = "E44005";
}
