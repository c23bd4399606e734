package cn.caltanex.tfb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
