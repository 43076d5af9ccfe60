/*
 * Stand-in for the QQ open SDK's sign-in service (not served by any registry): request codes of
 * the activity results the SDK answers through.
 */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_APPBAR = 10102;
    /** Extras of a result intent: the JSON answer, or an error code and message. */
    public static final String KEY_RESPONSE = "key_response";
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
}
