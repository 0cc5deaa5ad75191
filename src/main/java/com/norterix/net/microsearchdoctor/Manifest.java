/*
 * Exposes the package's custom message permission name as a string constant.
 */
package com.norterix.net.microsearchdoctor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.norterix.net.microsearchdoctor.permission.JPUSH_MESSAGE";
    }
}
