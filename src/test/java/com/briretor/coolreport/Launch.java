package com.briretor.coolreport;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.ReportServer;

/**
 * The start command (mvn test -Dtest=Launch): starts the stand-in server and the app's launcher
 * activity under Robolectric, opens the screen it leads to and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Launch {

    @Test
    public void launch() throws Exception {
        ReportServer server = ReportServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Phone.geolocationService();
            Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Activity screen = start(Phone.nextScreen(splash));
            System.out.println("Showing " + screen.getClass().getSimpleName() + ":");
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
