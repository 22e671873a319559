package com.vm5.adplay;

/**
 * Close reasons passed to AdplayListener#onAdplayClosed. toString joins code and description, e.g.
 * "2 : Leave and to store".
 */
public enum AdplayCloseCode {

    /** Application in background during trial */
    CLOSE_SYSTEM_LEAVE(0, "System leave such as home key is pressed"),
    /** Press back key during trial */
    CLOSE_SYSTEM_BACKKEY(1, "Leave by Back key"),
    /** Trial to App store */
    CLOSE_TOSTORE(2, "Leave and to store"),
    /** Leave by exit button */
    CLOSE_BUTTON(3, "Leave by Exit button"),
    /** Trial end */
    CLOSE_TRIAL_END(4, "Trial is finished");

    private final int code;
    private final String description;

    private AdplayCloseCode(final int code, final String description) {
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
