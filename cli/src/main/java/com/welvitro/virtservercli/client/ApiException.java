package com.welvitro.virtservercli.client;

/**
 * A call that VirtServer answered with a status that is not a success, or that could not be made
 * (code 0).
 */
public class ApiException extends Exception {
    private final int code;
    private final String responseBody;

    public ApiException(int code, String responseBody) {
        super("VirtServer responded with status " + code);
        this.code = code;
        this.responseBody = responseBody;
    }

    public ApiException(Throwable cause) {
        super("Could not reach VirtServer: " + cause.getMessage(), cause);
        this.code = 0;
        this.responseBody = null;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
