// Stand-in for the consent SDK's FormError: an error code and message. The stand-in consent
// flow never fails, so none is made by it.
package com.google.android.ump;

public class FormError {
    private final int code;
    private final String message;

    public FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
