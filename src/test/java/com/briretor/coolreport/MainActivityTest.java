package com.briretor.coolreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.briretor.coolreport.constants.Constants;
import com.briretor.coolreport.services.GeolocationService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = MainActivityTest.PhoneGeocoder.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ReportServer server;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        server = ReportServer.start();
        Phone.nextScreen(Phone.signIn("reporter@example.com", "coolpass", false));
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The phone's geocoding service: one address for every place. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Gran Via 1");
            address.setLocality("Madrid");
            address.setCountryName("Spain");
            address.setCountryCode("ES");
            return Collections.singletonList(address);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = openMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.location_disabled_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        main = openMain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.waitFor(() -> true);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPreciseFixEnablesTheUploadButton() {
        MainActivity main = openMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(uploadButton(main));
        fix(40.0, -3.0, 80, 0);
        assertFalse(uploadButton(main));
        fix(40.1, -3.1, 30, 1000);
        assertTrue(uploadButton(main));
    }

    @Test
    public void geolocationServiceKeepsTheBetterFix() {
        GeolocationService service = Phone.geolocationService();
        fix(40.0, -3.0, 100, 0);
        assertEquals(40.0, service.getLocation().getLatitude(), 0);
        fix(41.0, -3.0, 60, -3 * 60 * 1000);
        assertEquals("older by over two minutes", 40.0, service.getLocation().getLatitude(), 0);
        fix(42.0, -3.0, 200, 60 * 1000);
        assertEquals("newer but less accurate", 40.0, service.getLocation().getLatitude(), 0);
        fix(43.0, -3.0, 80, -60 * 1000);
        assertEquals("more accurate", 43.0, service.getLocation().getLatitude(), 0);
        fix(44.0, -3.0, 300, 5 * 60 * 1000);
        assertEquals("newer by over two minutes", 44.0, service.getLocation().getLatitude(), 0);
        assertFalse(service.isLocationReady());
        fix(45.0, -3.0, 20, 6 * 60 * 1000);
        assertTrue(service.isLocationReady());
        fix(46.0, -3.0, 10, 7 * 60 * 1000);
        assertEquals("updates stop once ready", 45.0, service.getLocation().getLatitude(), 0);
    }

    @Test
    public void emptyTitleSendsNothing() {
        MainActivity main = openMain();
        fix(40.4, -3.7, 12, 0);
        ((EditText) main.findViewById(R.id.reportDescriptionEditText)).setText("No title");
        shadowOf(main).clickMenuItem(R.id.photo_button);
        Phone.waitFor(() -> true);
        EditText title = (EditText) main.findViewById(R.id.attachmentTitleEditText);
        assertEquals(main.getString(R.string.error_empty_title), String.valueOf(title.getError()));
        assertTrue(title.hasFocus());
        assertFalse(main.findViewById(R.id.report_upload_status).isShown());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void sendsTheReportWithTheLocation() {
        MainActivity main = openMain();
        fix(40.4168, -3.7038, 12, 0);
        send(main, "Broken street light", "Corner of Gran Via");
        assertEquals(main.getString(R.string.uploading_success), toast());
        Map<String, String> report = server.reports.get(1);
        assertEquals("Broken street light", report.get("title"));
        assertEquals("Corner of Gran Via", report.get("description"));
        assertEquals("40.4168", report.get("latitude"));
        assertEquals("-3.7038", report.get("longitude"));
        assertEquals("12.0", report.get("accuracy"));
        assertEquals("ES", report.get("country"));
        assertEquals("Madrid", report.get("city"));
        assertEquals("Gran Via 1", report.get("address"));
        assertEquals("1", report.get("version"));
        assertTrue(report.get("platform").startsWith("Android "));
        assertTrue(report.get("screen").matches("\\d+x\\d+"));
        assertEquals("", ((EditText) main.findViewById(R.id.attachmentTitleEditText)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.reportDescriptionEditText)).getText().toString());
    }

    @Test
    public void refusedSessionOpensLogin() {
        app.getSharedPreferences(Constants.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.COOKIE_VALUE_PARAM, "expired").commit();
        MainActivity main = openMain();
        fix(40.4, -3.7, 12, 0);
        send(main, "Pothole", "");
        assertEquals(main.getString(R.string.error_logging_in), toast());
        assertEquals(LoginActivity.class.getName(), Phone.nextScreen(main).getComponent().getClassName());
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void serverDownWhileSendingShowsTheUploadError() throws Exception {
        MainActivity main = openMain();
        fix(40.4, -3.7, 12, 0);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((EditText) main.findViewById(R.id.attachmentTitleEditText)).setText("Graffiti");
        shadowOf(main).clickMenuItem(R.id.photo_button);
        background.runNext();
        server.stop();
        background.runAll();
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.uploading_error), toast());
        server = ReportServer.start();
    }

    static MainActivity openMain() {
        Phone.geolocationService();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Phone.waitFor(() -> true);
        return main;
    }

    /** A GPS fix, delta milliseconds from now, delivered as the phone's location manager does. */
    void fix(double latitude, double longitude, float accuracy, long delta) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() + delta);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        Phone.waitFor(() -> true);
        shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static boolean uploadButton(MainActivity main) {
        return shadowOf(main).getOptionsMenu().findItem(R.id.photo_button).isEnabled();
    }

    static void send(MainActivity main, String title, String description) {
        assertTrue(uploadButton(main));
        ((EditText) main.findViewById(R.id.attachmentTitleEditText)).setText(title);
        ((EditText) main.findViewById(R.id.reportDescriptionEditText)).setText(description);
        shadowOf(main).clickMenuItem(R.id.photo_button);
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }
}
