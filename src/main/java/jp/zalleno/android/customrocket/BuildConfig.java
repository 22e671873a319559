package jp.zalleno.android.customrocket;

final public class BuildConfig {
    public static final boolean DEBUG = false;
}
