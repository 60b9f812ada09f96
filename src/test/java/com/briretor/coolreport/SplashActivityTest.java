/*
 * Robolectric tests of the screen SplashActivity opens, run against a live ReportServer. Before
 * each test the user signs in with keep-logged-in checked, and the test waits until login moves
 * on, so the shared preferences already hold a session cookie.
 */
package com.briretor.coolreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.briretor.coolreport.constants.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SplashActivityTest {

    private ReportServer server;
    private SharedPreferences prefs;

    @Before
    public void signIn() throws Exception {
        server = ReportServer.start();
        Phone.nextScreen(Phone.signIn("reporter@example.com", "coolpass", true));
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        // Frees port 443 so the next test's server can bind it.
        server.stop();
    }

    @Test
    public void savedSessionOpensMain() {
        assertEquals(MainActivity.class.getName(), nextScreenFromSplash());
    }

    @Test
    public void refusedCookieLogsInAgainOnlyWhenKeptLoggedIn() {
        // The server only issues random UUID tokens, so this value is never a valid session.
        prefs.edit().putString(Constants.COOKIE_VALUE_PARAM, "expired").commit();
        assertEquals(MainActivity.class.getName(), nextScreenFromSplash());
        // The default equals the old value, so a removed cookie also fails the check below.
        String renewed = prefs.getString(Constants.COOKIE_VALUE_PARAM, "expired");
        assertNotEquals("expired", renewed);
        assertEquals("session", prefs.getString(Constants.COOKIE_NAME_PARAM, null));
        // A second run checks that the renewed cookie opens main as it stands.
        assertEquals(MainActivity.class.getName(), nextScreenFromSplash());

        // With keep-logged-in cleared, the refused cookie must lead to login and be left
        // untouched.
        prefs.edit().putString(Constants.COOKIE_VALUE_PARAM, "expired")
                .putBoolean(Constants.CHECKBOX_PARAM, false).commit();
        assertEquals(LoginActivity.class.getName(), nextScreenFromSplash());
        assertEquals("expired", prefs.getString(Constants.COOKIE_VALUE_PARAM, null));
    }

    private static String nextScreenFromSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        return Phone.nextScreen(splash).getComponent().getClassName();
    }
}
