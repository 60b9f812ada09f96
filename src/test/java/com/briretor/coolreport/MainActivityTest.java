package com.briretor.coolreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.briretor.coolreport.constants.Constants;
import com.briretor.coolreport.services.GeolocationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

    @Rule
    public TemporaryFolder files = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Path uploads = Paths.get(System.getProperty("stub.uploads"));
    private ReportServer server;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        if (Files.exists(uploads)) {
            try (Stream<Path> old = Files.walk(uploads)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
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

        Phone.geolocationService();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("no polling left", Duration.ZERO, shadowOf(app.getMainLooper()).getNextScheduledTaskTime());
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
    public void emptyOrBlankTitleIsRefused() {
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

        send(main, "  ", "No title");
        assertEquals(main.getString(R.string.uploading_error), toast());
        assertEquals("No title", ((EditText) main.findViewById(R.id.reportDescriptionEditText)).getText().toString());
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

        ShadowToast.reset();
        send(main, "Second report", "");
        assertEquals("Madrid", server.reports.get(2).get("city"));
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
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.findViewById(R.id.report_form).isShown());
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
        assertEquals("Graffiti", ((EditText) main.findViewById(R.id.attachmentTitleEditText)).getText().toString());
        server = ReportServer.start();
    }

    @Test
    public void attachesAPickedFile() throws Exception {
        MainActivity main = openMain();
        AlertDialog attachment = attachmentDialog(main);
        ListView options = selector(main, attachment);
        int[] labels = {R.string.image, R.string.video, R.string.audio, R.string.select_file};
        assertEquals(labels.length, options.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(main.getString(labels[i]), options.getAdapter().getItem(i));
        }
        options.performItemClick(null, 3, 3);
        assertEquals("*/*", shadowOf(main).peekNextStartedActivityForResult().intent.getType());
        answer(main, new Intent().setData(file("note.txt", "A note".getBytes())));
        assertEquals("selector's GPS updates removed", 1, locations.getLocationUpdateListeners().size());
        ViewSwitcher switcher = (ViewSwitcher) attachment.findViewById(R.id.viewSwitcher1);
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals("note.txt", text(switcher));
        switcher.findViewById(R.id.info_attachment_cancel_button).performClick();
        assertEquals(0, switcher.getDisplayedChild());
        ((EditText) attachment.findViewById(R.id.attachmentTitleEditText)).setText("Street view");
        attachment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
        assertFalse(attachment.isShowing());
        LinearLayout container = (LinearLayout) main.findViewById(R.id.container);
        assertEquals(2, container.getChildCount());
        assertEquals("Street view", text(container.getChildAt(1)));
    }

    @Test
    public void okNeedsATitleAndAFile() throws Exception {
        MainActivity main = openMain();
        AlertDialog attachment = attachmentDialog(main);
        EditText title = (EditText) attachment.findViewById(R.id.attachmentTitleEditText);
        title.setText("No file");
        attachment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.error_empty_attachment), ShadowToast.getTextOfLatestToast());

        title.setText("");
        selector(main, attachment).performItemClick(null, 3, 3);
        answer(main, new Intent().setData(file("note.txt", "A note".getBytes())));
        attachment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.error_empty_title), String.valueOf(title.getError()));
        assertTrue(attachment.isShowing());
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void attachmentsTakeTheirOwnLocation() throws Exception {
        MainActivity main = openMain();
        fix(40.4168, -3.7038, 12, 0);
        byte[] jpeg;
        try (InputStream in = getClass().getResourceAsStream("/gps.jpg")) {
            jpeg = in.readAllBytes();
        }
        attach(main, file("gps.jpg", jpeg), "Exif");
        attach(main, file("plain.txt", "No metadata".getBytes()), "Plain");
        try (InputStream in = getClass().getResourceAsStream("/gps-no-place.jpg")) {
            attach(main, file("gps-no-place.jpg", in.readAllBytes()), "No place");
        }

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        AlertDialog attachment = attachmentDialog(main);
        selector(main, attachment).performItemClick(null, 0, 0);
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.example.camera", capture.getPackage());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(jpeg);
        }
        ContentValues place = new ContentValues();
        place.put(MediaStore.Images.Media.LATITUDE, 41.5);
        place.put(MediaStore.Images.Media.LONGITUDE, 2.1);
        app.getContentResolver().update(output, place, null, null);
        answer(main, null);
        ((EditText) attachment.findViewById(R.id.attachmentTitleEditText)).setText("Captured");
        attachment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);

        send(main, "Three places", "");
        assertEquals(main.getString(R.string.uploading_success), toast());
        assertPlace(uploaded("gps.jpg"), 40.42, -3.71, 8);
        assertPlace(uploaded("plain.txt"), 40.4168, -3.7038, 12);
        assertPlace(uploaded("gps-no-place.jpg"), 40.4168, -3.7038, 12);
        assertPlace(uploaded(output.getLastPathSegment()), 41.5, 2.1, 8);
    }

    @Test
    public void cancelRemovesThatRowAndItsAttachment() throws Exception {
        MainActivity main = openMain();
        fix(40.4, -3.7, 12, 0);
        Uri same = file("twice.txt", "Same file".getBytes());
        attach(main, same, "First");
        attach(main, same, "Second");
        LinearLayout container = (LinearLayout) main.findViewById(R.id.container);
        container.getChildAt(2).findViewById(R.id.info_attachment_cancel_button).performClick();
        assertEquals(2, container.getChildCount());
        assertEquals("First", text(container.getChildAt(1)));
        send(main, "One attachment", "");
        assertEquals(main.getString(R.string.uploading_success), toast());
        assertEquals("First", uploaded("twice.txt").getProperty("title"));
    }

    @Test
    public void uploadsTheAttachmentWhole() throws Exception {
        MainActivity main = openMain();
        fix(40.4, -3.7, 12, 0);
        byte[] content = ("Evidence " + System.nanoTime()).repeat(500).getBytes();
        attach(main, file("evidence.txt", content), "Evidence");
        send(main, "With attachment", "");
        assertEquals(main.getString(R.string.uploading_success), toast());
        assertArrayEquals(content, Files.readAllBytes(uploads.resolve("1/evidence.txt")));
        Properties fields = uploaded("evidence.txt");
        assertEquals("Evidence", fields.getProperty("title"));
        assertTrue(fields.getProperty("input").matches("[0-9a-f]{32}"));
        assertEquals(fields.getProperty("input"), fields.getProperty("part"));
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.container)).getChildCount());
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
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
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

    private AlertDialog attachmentDialog(MainActivity main) {
        main.findViewById(R.id.attach_button).performClick();
        Phone.waitFor(() -> true);
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("AttachmentDialog")).getDialog();
    }

    private ListView selector(MainActivity main, AlertDialog attachment) {
        attachment.findViewById(R.id.attach_button).performClick();
        Phone.waitFor(() -> true);
        DialogFragment selector = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag("FILE_SELECTOR_DIALOG_FRAGMENT");
        return ((AlertDialog) selector.getDialog()).getListView();
    }

    /** The picker or camera app that the selector started gives its result. */
    private static void answer(MainActivity main, Intent result) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        Phone.waitFor(() -> true);
    }

    private void attach(MainActivity main, Uri file, String title) {
        AlertDialog attachment = attachmentDialog(main);
        selector(main, attachment).performItemClick(null, 3, 3);
        answer(main, new Intent().setData(file));
        ((EditText) attachment.findViewById(R.id.attachmentTitleEditText)).setText(title);
        attachment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
    }

    private Uri file(String name, byte[] content) throws IOException {
        File file = new File(files.newFolder(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.info_attachment_file_path)).getText().toString();
    }

    private Properties uploaded(String fileName) throws IOException {
        Properties fields = new Properties();
        try (Reader in = Files.newBufferedReader(uploads.resolve("1/" + fileName + ".fields"))) {
            fields.load(in);
        }
        return fields;
    }

    private static void assertPlace(Properties fields, double latitude, double longitude, double accuracy) {
        assertEquals(latitude, Double.parseDouble(fields.getProperty("latitude")), 1e-9);
        assertEquals(longitude, Double.parseDouble(fields.getProperty("longitude")), 1e-9);
        assertEquals(accuracy, Double.parseDouble(fields.getProperty("accuracy")), 0);
    }

    /** The phone's media store: a row of columns and a file for each item. */
    public static class PhoneMediaStore extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(rows.get((int) ContentUris.parseId(uri) - 1).get(column));
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
