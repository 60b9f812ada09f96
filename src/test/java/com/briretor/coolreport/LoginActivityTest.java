package com.briretor.coolreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.briretor.coolreport.constants.Constants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginActivityTest {

    private static ReportServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReportServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void firstRunGoesFromSplashToLogin() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), Phone.nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void signInSavesTheSessionAndOpensMain() {
        LoginActivity login = Phone.signIn("reporter@example.com", "coolpass", true);
        assertEquals(MainActivity.class.getName(), Phone.nextScreen(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        assertEquals("session", prefs.getString(Constants.COOKIE_NAME_PARAM, null));
        assertEquals("app.example", prefs.getString(Constants.COOKIE_DOMAIN_PARAM, null));
        assertEquals("/", prefs.getString(Constants.COOKIE_PATH_PARAM, null));
        assertFalse(prefs.getString(Constants.COOKIE_VALUE_PARAM, "").isEmpty());
        assertTrue(prefs.getBoolean(Constants.NOTFIRSTTIME_PARAM, false));
        assertTrue(prefs.getBoolean(Constants.CHECKBOX_PARAM, false));
        assertEquals("reporter@example.com", prefs.getString("email", null));
        assertFalse(prefs.getString("password", "coolpass").contains("coolpass"));
        assertFalse(prefs.getString("password", "").isEmpty());
    }

    @Test
    public void refusedSignInShowsTheErrorAndStays() {
        LoginActivity login = Phone.signIn("reporter@example.com", "wrongpass", false);
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.error_logging_in),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.login_form).isShown());
        assertEquals("wrongpass", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHAREDPREFERENCES_NAME,
                Context.MODE_PRIVATE).contains(Constants.COOKIE_VALUE_PARAM));
    }

    @Test
    public void fieldChecksSendNothing() {
        String[][] cases = {
                {"", "coolpass", "email", "error_field_required"},
                {"reporter.example.com", "coolpass", "email", "error_invalid_email"},
                {"reporter@example.com", "", "password", "error_field_required"},
                {"reporter@example.com", "abc", "password", "error_invalid_password"},
        };
        for (String[] c : cases) {
            LoginActivity login = Phone.signIn(c[0], c[1], false);
            int field = c[2].equals("email") ? R.id.email : R.id.password;
            int error = login.getResources().getIdentifier(c[3], "string", login.getPackageName());
            EditText view = (EditText) login.findViewById(field);
            assertEquals(login.getString(error), String.valueOf(view.getError()));
            assertTrue(view.hasFocus());
            assertFalse(login.findViewById(R.id.login_status).isShown());
        }
    }
}
