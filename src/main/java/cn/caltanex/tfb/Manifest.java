/*
 * Holds the custom JPush message permission name as a constant.
 */
package cn.caltanex.tfb;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.caltanex.tfb.permission.JPUSH_MESSAGE";
    }
}
