/*
 * Holds the app's custom permission name as a constant string, inside a nested class named
 * permission.
 */
package com.fenterio.baoerji;

public final class Manifest {
    public static final class permission {
        public static final String baoerji="getui.permission.GetuiService.com.wsdl.baoerji";
    }
}
