package com.briretor.coolreport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.briretor.coolreport.services.GeolocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests ask of the phone: waiting for the app's background work and its screens. */
final class Phone {

    private Phone() {
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another screen, and returns that screen's intent. */
    static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts GeolocationService as the system would, and hands it to whoever binds it. */
    static GeolocationService geolocationService() {
        Application app = RuntimeEnvironment.getApplication();
        GeolocationService service = Robolectric.setupService(GeolocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GeolocationService.class), service.onBind(null));
        return service;
    }

    /** Types the account into LoginActivity and taps sign in. */
    static LoginActivity signIn(String email, String password, boolean keepLoggedIn) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(keepLoggedIn);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }
}
