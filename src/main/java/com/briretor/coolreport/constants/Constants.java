/*
 * Holds the log tag, preference keys and server settings shared across the app as compile-time
 * constants.
 */
package com.briretor.coolreport.constants;

public class Constants {

    /*************************************************************************************************
     *  PARAMETROS APLICACION
     *************************************************************************************************/
    
    public static final String TAG="CoolReport";
    public static final String ANDROID="Android";
    /**
     * SplashActivity opens this preferences file with MODE_PRIVATE.
     */
    public static final String SHAREDPREFERENCES_NAME = "coolreport_sharedpreferences";
    public static final String CHECKBOX_PARAM = "keepmeloggedin";
    /**
     * Key of the boolean SplashActivity reads, with default false, to tell a first run from later
     * runs.
     */
    public static final String NOTFIRSTTIME_PARAM = "firsttime";
    public static final String SERVER_URL = "http://reports.example";
    public static final int SERVER_TIMEOUT = 10000;
    /**
     * These five keys name the fields of one cookie: name, value, version, domain and path.
     */
    public static final String COOKIE_NAME_PARAM = "cookiename";
    public static final String COOKIE_VALUE_PARAM = "cookievalue";
    public static final String COOKIE_VERSION_PARAM = "cookieversion";
    public static final String COOKIE_DOMAIN_PARAM = "cookiedomain";
    public static final String COOKIE_PATH_PARAM = "cookiepath";
	
}
