/*
 * Declares the app's custom permission name as a string constant.
 */
package cn.com.selbeno.app;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.com.selbeno.app.permission.JPUSH_MESSAGE";
    }
}
