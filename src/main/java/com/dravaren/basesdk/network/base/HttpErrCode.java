/*
 * Holds the SDK's transport error codes, CODE_ERR_BASE 120 plus six derived codes from 121 to 126,
 * together with code 311 and its message for an expired trial authorization code.
 */
package com.dravaren.basesdk.network.base;

public class HttpErrCode {
    public static final int CODE_ERR_BASE = 120;

    public static final int CODE_CONNECT_EXCEPTION = CODE_ERR_BASE + 1;
    public static final int CODE_TIMEOUT_EXCEPTION = CODE_ERR_BASE + 2;
    public static final int CODE_NETWORK_ERROR_EXCEPTION = CODE_ERR_BASE + 3;
    public static final int CODE_UNKNOWN_HOST_EXCEPTION = CODE_ERR_BASE + 4 ;
    public static final int CODE_PARSE_EXCEPTION = CODE_ERR_BASE + 5;
    public static final int CODE_HTTP_EXCEPTION = CODE_ERR_BASE + 6;

    public static final int CODE_QRCODE_OVERDUE_ERROR = 311;
    public static final String MSG_QRCODE_OVERDUE_ERROR = "此授权码已过试用期";
    /**
     * Returns true for exactly 120 through 126; for example, 124 (unknown host) gives true, while
     * 311 or 127 gives false.
     */
    public static boolean isHttpErr(int errCode){
        return errCode == CODE_ERR_BASE ||
                errCode == CODE_CONNECT_EXCEPTION ||
                errCode == CODE_TIMEOUT_EXCEPTION ||
                errCode == CODE_NETWORK_ERROR_EXCEPTION ||
                errCode == CODE_UNKNOWN_HOST_EXCEPTION ||
                errCode == CODE_PARSE_EXCEPTION ||
                errCode == CODE_HTTP_EXCEPTION;
    }
}
