package com.vm5.adplay;

/**
 * Errors passed to AdplayListener#onAdplayError, with codes 0 to 11 in declaration order. toString
 * joins code and description, e.g. "5 : Network error".
 */
public enum AdplayErrorCode {

    /** Unknown error */
    ERR_UNKNOWN(0, "Unknown error"),
    /** A previous Ad is under preparing */
    ERR_UNDER_PREPARING(1, "Previous ad is under preparing"),
    /** A previous Ad is under showing */
    ERR_UNDER_SHOWING(2, "Previous ad is under playing"),

    /** Invalid ID or key */
    ERR_BAD_REQUEST(3, "Bad request: Invalid userId, key or ad_id"),
    /** SDK is not initialized */
    ERR_NO_INIT(4, "Not initialized! Please call init() first"),
    /** Network error */
    ERR_NETWORK_ERROR(5, "Network error"),
    /** Server error */
    ERR_SERVER_ERROR(6, "Server error"),
    /** No available Adplay VM */
    ERR_NO_VM(7, "No available Adplay VM"),
    /** Android os version is not supported */
    ERR_OS_NOT_SUPPORT(8, "Android version should be 4.3 or above"),
    /** Download resources error */
    ERR_DOWNLOAD_ERROR(9, "Download resource error"),
    /** expired ad */
    ERR_EXPIRED(10, "The ad is not expired"),
    /** Not ready to show */
    ERR_NOT_READY(11, "Ad is not ready to show");

    private final int code;
    private final String description;

    private AdplayErrorCode(final int code, final String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + " : " + description;
    }
}
