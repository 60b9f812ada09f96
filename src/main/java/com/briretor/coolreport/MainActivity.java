package com.briretor.coolreport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.briretor.coolreport.constants.Constants;
import com.briretor.coolreport.dialog.AttachmentDialogFragment;
import com.briretor.coolreport.dialog.AttachmentItem;
import com.briretor.coolreport.report.Report;
import com.briretor.coolreport.services.GeolocationService;
import com.briretor.coolreport.tasks.AsyncResponse;
import com.briretor.coolreport.tasks.CheckLogInTask;
import com.briretor.coolreport.tasks.CustomMultiPartEntity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity principal, se encarga de recoger los datos para reportar, y una vez obtenidos los envía
 * al servidor de reportes.
 */
public class MainActivity extends Activity implements AsyncResponse
{
    //Fixed position coordinates accuracy (latitude, longitude) = 8 meters
    private final static int FIXED_ACCURACY = 8;
    // Tiempo en el que se comprueba si se han obtenido las coordenadas
    private final static int DELAY_POLL_COORDINATES = 500;

    // Objeto para obtener las coordenadas
    private GeolocationService mService;

    private CreateReportTask mReportTask = null;
    private CheckLogInTask mCheckLogInTask = null;
    private ReverseGeocodingTask mReverseGeocodingTask = null;

    private Context mContext;

    // Coordenadas obtenidas
    private double mLongitude;
    private double mLatitude;
    private double mAccuracy; //Precisión radial

    // Información del reporte
    private String mTitle;
    private String mDescription;
    private String mCountry;
    private String mCity;
    private String mAddress;
    private String mDevice;
    private String mPlatform;
    private String mAppVersion;
    private String mScreenSize;

    // Datos del reporte a enviar al servidor
    private Report mReport;

    // Elementos de la UI de la actividad
    private EditText mTitleView;
    private EditText mDescriptionView;
    private View mUploadFormView;
    private View mUploadStatusView;
    private TextView mUploadingStatusMessageView;

    // Botón de la action bar para subir el reporte
    private MenuItem mUploadButton;

    private LinearLayout mAdditionalContentUploadForm;
    private Button mAddAttachButton;

    // Lista de attachments
    private ArrayList<AttachmentItem> mAttachmentsList = new ArrayList<AttachmentItem>();

    // Clase que lanza el intent para obtener los diferentes attachments
    // seleccionados por el usuario (tanto de la camara, como de archivo)
    private AttachmentDialogFragment mAttachmentDialogFragment = new AttachmentDialogFragment();

    /** Llamado al crear la actividad */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        // Titulo del reporte
        mTitleView = (EditText) findViewById(R.id.attachmentTitleEditText);
        // Descripción del reporte
        mDescriptionView = (EditText) findViewById(R.id.reportDescriptionEditText);

        mUploadFormView = findViewById(R.id.report_form);
        mUploadStatusView = findViewById(R.id.report_upload_status);
        mUploadingStatusMessageView = (TextView) findViewById(R.id.upload_status_message);

        // Contenedor del formulario
        mAdditionalContentUploadForm = (LinearLayout) findViewById(R.id.container);
        // Botón para adjuntar imagenes o videos
        mAddAttachButton = (Button) findViewById(R.id.attach_button);

        // Añade el listener para mostrar el menu de selección de adjuntos
        mAddAttachButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAttachmentDialogFragment.show(getFragmentManager(), "AttachmentDialog");
            }
        });

        // Inicia el servicio de geolocalización
        Intent intent = new Intent(this, GeolocationService.class);
        // BIND_AUTO_CREATE creates the service if needed. mService stays null until
        // onServiceConnected runs.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** Llamado al restaurar la actividad */
    @Override
    public void onResume()
    {
        // Does nothing until the service is connected, and onServiceConnected repeats the check.
        // While location stays off, every resume shows the dialog again.
        super.onResume();
        // Comprueba que el GPS está habilitado
        checkGPSEnabled();
    }

    /** Llamado al stop la actividad */
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /** Llamado al destruir la actividad, limpia todos los objetos y servicios */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Deja de comprobar si se han obtenido las coordenadas
        mHandler.removeCallbacks(mLocationRunnable);
        // Cierra el servicio de geolocalización
        if (mService != null)
        {
            // The service is stopped only if the connection was made, while the binding is always
            // released.
            mService.stopSelf();
        }
        unbindService(mConnection);
    }

    /**
     * Crea el menú con el botón de subida del reporte.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        mUploadButton = menu.findItem(R.id.photo_button);
        mUploadButton.setEnabled(false);
        // The upload button starts disabled and is enabled only once a location is available.
        return super.onCreateOptionsMenu(menu);
    }

    /** Llamado al seleccionar algún elemento del menú de la action bar */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.photo_button:
                attemptUpload();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /** Llamado al cambiar la orientación de la pantalla */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /** Llamado al procesar resultado de una actividad */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("CoolReport", "MAIN_ ACTIVITY (onActivityResultn) inicio");
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CoolReport", "MAIN_ ACTIVITY (onActivityResultn) fin");
    }

    /**
     * Intenta subir el reporte, en caso de errores en los campos los muestra y no sube el reporte.
     * En caso de no haber errores en el intento intenta subir el reporte, si la tarea de subida ya
     * se encuentra en ejecución o ya existe un reporte en proceso de subida se cancela el intento.
     */
    private void attemptUpload()
    {
        // A non-null mReportTask means an upload is in progress. It is cleared only in
        // onPostExecute, so further taps do nothing until the upload finishes.
        if (mReportTask != null)
        {
            return;
        }

        // Establece los errores a null
        mTitleView.setError(null);

        mTitle = mTitleView.getText().toString();
        mDescription = mDescriptionView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Título vacío
        if (TextUtils.isEmpty(mTitle))
        {
            mTitleView.setError(getString(R.string.error_empty_title));
            focusView = mTitleView;
            cancel = true;
        }

        if (cancel)
        {
            // Caso de error al llenar el formulario
            // No se sube el reporte y sitúa el foco en el error
            focusView.requestFocus();
        }
        else
        {
            mUploadingStatusMessageView.setText(R.string.main_progress_uploading_report);
            showProgress(true);
            // Only one login check runs at a time. processFinish clears mCheckLogInTask and builds
            // the report there after a 200.
            if (mCheckLogInTask == null)
            {
                mCheckLogInTask = new CheckLogInTask(getApplicationContext());
                // Declara al origen de la tarea y al destino de la salida, en este caso a la actividad
                mCheckLogInTask.mDelegate = this;
                mCheckLogInTask.execute();
            }
        }
    }

    /**
     * Muestra el Progress spinner si la tarea esta en ejecución o muestra el formulario de subida
     * en el caso contrario.
     * @param show muestra el 'spinner' (true) o el formulario (false)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // Hides the soft keyboard before the form and the spinner are swapped.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUploadFormView.getWindowToken(), 0);

        // En caso de que la versión sea al menos Honeycomb MR2 se anima la UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // Uses the platform's long animation duration.
            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

            // Both views are made visible first so the cross-fade can be seen. The final
            // visibility is set only when each animation ends.
            mUploadStatusView.setVisibility(View.VISIBLE);
            mUploadStatusView.animate().setDuration(longAnimTime).alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mUploadStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mUploadFormView.setVisibility(View.VISIBLE);
            mUploadFormView.animate().setDuration(longAnimTime).alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mUploadFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }
        // En caso contrario se indica visibilidad sin animación
        else
        {
            // Below Honeycomb MR2 the views are switched without animation.
            mUploadStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mUploadFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    // Definición y asignación del ServiceConnection del proceso de geolocalización
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Se produjo un enlace con el servicio, cast del IBibder a la clase correspondiente
            //de la instancia de servicio remoto que ahora podemos usar.
            GeolocationService.LocalBinder binder = (GeolocationService.LocalBinder) service;
            mService = binder.getService();
            // Comprueba que el GPS está habilitado
            checkGPSEnabled();
            // Inicia la captura de coordenadas geográficas
            Log.d("CoolReport", "Geolocation Service starting...");
            // Comprueba si se han obtenido las coordenadas (NULL?) para mostrar las coordenadas
            // y activar el botón de subida del reporte, o se espera a que se obtengan coordenadas
            if (mService.isLocationReady())
            {
                mLatitude = mService.getLocation().getLatitude();
                mLongitude = mService.getLocation().getLongitude();
                mAccuracy = mService.getLocation().getAccuracy();
                Log.d("CoolReport", "Latitude: " + mLatitude + "\nLongitude: " + mLongitude);
                // Inicia la tarea de obtención del país y ciudad a través de las coordenadas
                mReverseGeocodingTask = new ReverseGeocodingTask(mContext, mLatitude,
                        mLongitude);
                mReverseGeocodingTask.execute();
                // Activa el botón de subida del reporte
                mUploadButton.setEnabled(true);
            }
            else
            {
                // Espera y comprueba si se han obtenido las coordenadas de nuevo
                mHandler.postDelayed(mLocationRunnable, DELAY_POLL_COORDINATES);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.e("CoolReport", "onGeolocationServiceDisconnected");
        }
    };

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread and
     * may touch the menu item.
     */
    private Handler mHandler = new Handler();

    // Comprueba si se han obtenido las coordenadas
    private final Runnable mLocationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Las coordenadas se han obtenido
            if (mService.isLocationReady())
            {
                mLatitude = mService.getLocation().getLatitude();
                mLongitude = mService.getLocation().getLongitude();
                mAccuracy = mService.getLocation().getAccuracy();
                Log.d("CoolReport", "Latitude: " + mLatitude + "\nLongitude: " + mLongitude);
                mUploadButton.setEnabled(true);
                // Inicia la tarea de obtención del país y ciudad a través de las coordenadas
                mReverseGeocodingTask = new ReverseGeocodingTask(mContext, mLatitude,
                        mLongitude);
                mReverseGeocodingTask.execute();
                // Activa el botón de subida del reporte
                mUploadButton.setEnabled(true);
            }
            // Las coordenadas no se han obtenido, vuelve a esperar
            else
            {
                // Reposts itself every 500 ms until the service reports a location or onDestroy
                // removes it.
                mHandler.postDelayed(this, DELAY_POLL_COORDINATES);
            }
        }
    };

    // Comprueba que el GPS está activado, si no está activo pregunta si activarlo
    private void checkGPSEnabled()
    {
        if (mService != null)
        {
            if (!mService.isLocationEnabled())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.location_disabled_title);
                builder.setMessage(R.string.location_disabled_text);
                builder.setPositiveButton(R.string.location_disabled_yes,
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Abre las opciones de ubicación
                        Intent i = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mContext.startActivity(i);
                    }
                });
                builder.setNegativeButton(R.string.location_disabled_no,
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cierra la aplicación
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Procesa un AttachmentItem para añadirlo a la lista de adjuntos y a la UI,
     * también obtiene la información (de ser posible) de las coordenadas geográficas
     * donde fue tomado la imagen o video.
     * @param item a procesar y añadir
     */
    public void addAttachmentItem(final AttachmentItem item)
    {
        // Path del adjunto archivo
        Uri itemPath = item.getPath();
        // El archivo no es imagen o video, se leen los metadatos
        if (!itemPath.toString().contains("images") && !itemPath.toString().contains("video"))
        {
            try (InputStream itemStream = mContext.getContentResolver().openInputStream(itemPath))
            {
                Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(
                        itemStream), true);
                GpsDirectory gpsDir = metadata.getDirectory(GpsDirectory.class);
                // Without a GPS directory, the item's coordinates are not set here.
                if (null != gpsDir)
                {
                    GeoLocation geoCoords = gpsDir.getGeoLocation();
                    double latitude = geoCoords == null ? 0.0 : geoCoords.getLatitude();
                    double longitude = geoCoords == null ? 0.0 : geoCoords.getLongitude();

                    // Coordenadas iguales a 0.0 en caso de que la imagen no tenga información
                    // de localización. Se utilizan las coordenadas actuales para esta imagen.
                    if (latitude == 0.0 || longitude == 0.0)
                    {
                        item.setLatitude(mLatitude);
                        item.setLongitude(mLongitude);
                        item.setAccuracy(mAccuracy);
                    }
                    // Se usan los datos de localización del archivo original
                    else
                    {
                        item.setLatitude(latitude);
                        item.setLongitude(longitude);
                        // Se asumen precisión fija para las imagenes taladas fuera de la aplicación
                        item.setAccuracy(FIXED_ACCURACY);
                    }
                }
            }
            catch (ImageProcessingException e)
            {
                // Coordenadas actuales
                item.setLatitude(mLatitude);
                item.setLongitude(mLongitude);
                item.setAccuracy(mAccuracy);
                item.setHash(mContext);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        // El archivo es de imagen o video capturada con la aplicación, se obtiene BBDD
        else
        {
            // Propiedades requeridas
            String[] projection = {MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE};

            Cursor cursor = mContext.getContentResolver().query(itemPath, projection, null,
                    null, null);
            // Only the first row is read.
            cursor.moveToFirst();

            int latcol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
            int loncol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);

            double latitude = cursor.getDouble(latcol);
            double longitude = cursor.getDouble(loncol);
            cursor.close();

            // Coordenadas iguales a 0.0 en caso de que la imagen no tenga información
            // de localización. Se utilizan las coordenadas actuales para esta imagen.
            if (latitude == 0.0 || longitude == 0.0)
            {
                item.setLatitude(mLatitude);
                item.setLongitude(mLongitude);
                item.setAccuracy(mAccuracy);
            }
            // Se usan los datos de localización del archivo original
            else
            {
                item.setLatitude(latitude);
                item.setLongitude(longitude);
                // Se asumen precisión fija para las imagenes taladas fuera de la aplicación
                item.setAccuracy(FIXED_ACCURACY);
            }
        }

        // The hash is computed for every item. uploadAttachment uses it both as a part name and as
        // a field value.
        item.setHash(mContext);

        // Proceso de añadir el attachment al formulario
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = layoutInflater.inflate(R.layout.attachment_row, null);
        TextView mainAttachmentTitle = (TextView) rowView.findViewById(R.id.info_attachment_file_path);
        Button cancelButton = (Button) rowView.findViewById(R.id.info_attachment_cancel_button);

        // The row view is kept on the item so deleteReport can remove it later.
        item.setView(rowView);
        mAttachmentsList.add(item);

        rowView.setPadding(0,0,0,10);
        mainAttachmentTitle.setText(item.getTitle());

        // Listener para el botón de eliminación del attachment de la vista y de la lista
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((LinearLayout) rowView.getParent()).removeView(rowView);
                Iterator<AttachmentItem> it = mAttachmentsList.iterator();
                boolean found = false;
                // The found flag ends the loop before it.next() runs after list.remove, which
                // would throw ConcurrentModificationException.
                while(it.hasNext() && !found)
                {
                    AttachmentItem listedItem = it.next();
                    if (listedItem == item)
                    {
                        mAttachmentsList.remove(listedItem);
                        found = true;
                    }
                }
            }
        });

        // Añade el adjunto a la vista
        mAdditionalContentUploadForm.addView(rowView);
    }

    /**
     * Elimina las campos del formulario, los attachments del formulario.
     * También inicia una nueva instancia de la lista de attachments.
     */
    private void deleteReport()
    {
        Log.d("CoolReport", "Deleting report...");
        mDescriptionView.setText("");
        mTitleView.setText("");
        // Location text is reset to empty, and a new ReverseGeocodingTask fills it again for the next
        // report.
        mAddress = "";
        mAppVersion = "";
        mCity = "";
        mCountry = "";
        mDescription = "";
        mDevice = "";
        mPlatform = "";
        mScreenSize = "";
        mTitle = "";
        mReverseGeocodingTask = new ReverseGeocodingTask(mContext, mLatitude, mLongitude);
        mReverseGeocodingTask.execute();
        Iterator<AttachmentItem> it = mAttachmentsList.iterator();
        while(it.hasNext())
        {
            // Each listed attachment view must still have a parent here. Rows removed by their
            // cancel button have already left the list.
            View rowView = it.next().getView();
            ((LinearLayout) rowView.getParent()).removeView(rowView);
        }
        // A fresh list replaces the old one instead of clearing it.
        mAttachmentsList = new ArrayList<AttachmentItem>();
    }

    /**
     * Inicia la tarea para crear el reporte, esta se declaro para mostrar respuesta en el UI.
     * Una vez verificado la validez del usuario, se procesa la información del reporte.
     */
    @Override
    public void processFinish(int output)
    {
        // La tarea de login ha terminado, permite lanzar una nueva en el siguiente intento
        mCheckLogInTask = null;
        switch (output)
        {
            // Only code 200 from the login check leads to a report. Every other code shows the
            // login error and opens LoginActivity.
            case 200:
                mDevice = Build.MANUFACTURER + " " + Build.MODEL;
                mPlatform = "Android " + android.os.Build.VERSION.RELEASE;

                PackageManager manager = getPackageManager();
                PackageInfo info;
                try
                {
                    info = manager.getPackageInfo(getPackageName(), 0);
                    // The report carries versionCode, not versionName. If the package lookup
                    // fails, mAppVersion keeps its previous value: null before the first report,
                    // or empty after deleteReport.
                    mAppVersion = Integer.toString(info.versionCode);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Width by height in pixels of the display, e.g. 1080x1920. The order follows the
                // current orientation.
                mScreenSize = metrics.widthPixels + "x" + metrics.heightPixels;

                // Country, city and address hold whatever ReverseGeocodingTask has written so far.
                // They are still null if it has not finished or found no address.
                mReport = new Report(mTitle, mDescription, mCountry, mCity, mAddress,
                        mDevice, mPlatform, mAppVersion, mScreenSize, mLatitude,mLongitude,
                        mAccuracy);

                mReportTask = new CreateReportTask(mReport);
                mReportTask.execute();
                break;
            default:
                // runOnUiThread shows the toast on the UI thread, whichever thread calls
                // processFinish.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        showProgress(false);
                        TextView tv = new TextView(mContext);
                        tv.setText(R.string.error_logging_in);
                        tv.setGravity(Gravity.CENTER);
                        tv.setBackgroundResource(R.drawable.coolreport_toast);
                        tv.setTextColor(Color.WHITE);
                        tv.setPadding(10, 15, 10, 15);

                        Toast toast = new Toast(mContext);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(tv);

                        toast.show();
                    }
                });
                // Redirect to LoginActivity
                Intent i = new Intent(this, LoginActivity.class);
                // MainActivity is not finished here, so it stays behind LoginActivity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
        }
    }

    /**
     * Cuando se especifica un tipo de AsyncTask, los 3 tipos genéricos siempre se usan.
     * Cuando un tipo genérico no es tenido en cuenta para ser usado, se le declara como void.
     *
     * AsyncTask <Params, Progress, Result>
     *
     *  Params - El tipo de parámetros enviados a la tarea de ejecución.
     *  Progress - El tipo de unidad de progreso publicada durante su background computation.
     *  Result - El tipo de resultado del background computation.
     */
    private class CreateReportTask extends AsyncTask<Void, Void, Boolean>
    {
        private final static String SERVER_URL_CREATE_REPORT = "https://reports.example/report";
        // Parámetros del reporte
        private final static String TITLE_PARAM = "title";
        private final static String DESCRIPTION_PARAM = "description";
        private final static String COUNTRY_PARAM = "country";
        private final static String CITY_PARAM = "city";
        private final static String ADDRESS_PARAM = "address";
        private final static String DEVICE_PARAM = "device";
        private final static String PLATFORM_PARAM = "platform";
        private final static String APPVERSION_PARAM= "version";
        private final static String SCREENSIZE_PARAM = "screen";
        private final static String LATITUDE_PARAM = "latitude";
        private final static String LONGITUDE_PARAM = "longitude";
        private final static String ACCURACY_PARAM = "accuracy";

        // Respuesta JSON del servidor tras la creación del reporte
        private final static String JSON_MESSAGES_PARAM = "messages";
        private final static String JSON_STATUS_PARAM = "status";
        private final static String JSON_ID_PARAM = "id";

        private Report report;
        private DefaultHttpClient httpclient;
        private SharedPreferences prefs;

        private CreateReportTask(Report newReport)
        {
            report = newReport;
        }

        /** Runs on the UI thread before background computation */
        @Override
        protected void onPreExecute()
        {
            // The session cookie is rebuilt from values kept in these shared preference keys. When
            // nothing is stored, the defaults still produce a cookie, with version 0, and it is
            // added to the store.
            prefs = mContext.getSharedPreferences("coolreport_sharedpreferences", Context.MODE_PRIVATE);

            HttpParams httpParameters = new BasicHttpParams();
            // Connection and socket read timeouts are both 10000 ms (10 s). A timeout surfaces as
            // an IOException, which createReport catches.
            HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.SERVER_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, Constants.SERVER_TIMEOUT);

            httpclient = new DefaultHttpClient(httpParameters);

            String cookiename = prefs.getString("cookiename","");
            String cookievalue = prefs.getString("cookievalue","");
            int cookieversion = prefs.getInt("cookieversion",0);
            String cookiedomain = prefs.getString("cookiedomain","");
            String cookiepath = prefs.getString("cookiepath","");

            CookieStore cookieStore = new BasicCookieStore();
            BasicClientCookie cookie = new BasicClientCookie(cookiename, cookievalue);
            cookie.setDomain(cookiedomain);
            cookie.setVersion(cookieversion);
            cookie.setPath(cookiepath);
            cookieStore.addCookie(cookie);
            httpclient.setCookieStore(cookieStore);
        }

        /** Runs on a background thread */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            return createReport(report);
        }

        @Override
        protected void onPostExecute(final Boolean uploadSuccess)
        {
            super.onPostExecute(uploadSuccess);
            // Shuts down the client's connection manager. Attachments are already uploaded by now,
            // because createReport sends them inside doInBackground with this same client and its
            // cookie.
            httpclient.getConnectionManager().shutdown();
            mReportTask = null;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showProgress(false);
                }
            });

            // Only a sent report clears the form through deleteReport; a failed one stays for another
            // try. onPostExecute runs on the UI thread, so deleteReport can change views directly.
            if (uploadSuccess)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        TextView tv = new TextView(mContext);
                        tv.setText(R.string.uploading_success);
                        tv.setGravity(Gravity.CENTER);
                        tv.setBackgroundResource(R.drawable.coolreport_toast);
                        tv.setTextColor(Color.WHITE);
                        tv.setPadding(10, 15, 10, 15);

                        Toast toast = new Toast(mContext);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(tv);

                        toast.show();
                    }
                });
                MainActivity.this.deleteReport();
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        TextView tv = new TextView(mContext);
                        tv.setText(R.string.uploading_error);
                        tv.setGravity(Gravity.CENTER);
                        tv.setBackgroundResource(R.drawable.coolreport_toast);
                        tv.setTextColor(Color.WHITE);
                        tv.setPadding(10, 15, 10, 15);

                        Toast toast = new Toast(mContext);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(tv);

                        toast.show();
                    }
                });
            }
        }

        @Override
        protected void onCancelled()
        {
            // Restores the form view when the task is cancelled.
            MainActivity.this.showProgress(false);
        }

        private boolean createReport(Report reportData)
        {
            Log.d("CoolReport", "Creating report...");
            HttpPost httppost = new HttpPost(SERVER_URL_CREATE_REPORT);
            boolean reportOk = false;
            int reportId = -1;
            // Starts true so the &= over attachments can only lower it. A status other than 200, or a
            // 200 without an OK status and an id, sets it to false.
            boolean uploadSuccess = true;
            // Stays 0 when the request throws before a status line is read. That sends the switch
            // to the default branch: no attachments, false, and an error toast.
            int responseCode = 0;

            // Datos del reporte para subir
            try
            {
                // 2 is only the initial capacity. The list grows to the twelve fields added below,
                // in this order.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Título del reporte
                nameValuePairs.add(new BasicNameValuePair(TITLE_PARAM, report.getTitle()));
                // Descripción del reporte
                nameValuePairs.add(new BasicNameValuePair(DESCRIPTION_PARAM,
                        report.getDescription()));
                // Código del país
                nameValuePairs.add(new BasicNameValuePair(COUNTRY_PARAM, report.getCountry()));
                // Ciudad del lugar del reporte
                nameValuePairs.add(new BasicNameValuePair(CITY_PARAM, report.getCity()));
                // Dirección del lugar del reporte
                nameValuePairs.add(new BasicNameValuePair(ADDRESS_PARAM, report.getAddress()));
                // Información del dispositivo móvil desde el que se realiza el reporte
                nameValuePairs.add(new BasicNameValuePair(DEVICE_PARAM, report.getDevice()));
                // Versión de la plataforma del dispositivo movil
                nameValuePairs.add(new BasicNameValuePair(PLATFORM_PARAM, report.getPlatform()));
                // Versión de la aplicación
                nameValuePairs.add(new BasicNameValuePair(APPVERSION_PARAM, report.getVersion()));
                // Tamaño de la pantalla del dispositivo
                nameValuePairs.add(new BasicNameValuePair(SCREENSIZE_PARAM, report.getScreen()));
                // Latitud del lugar del reporte
                nameValuePairs.add(new BasicNameValuePair(LATITUDE_PARAM,
                        Double.toString(report.getLatitude())));
                // Longitud del lugar del reporte
                nameValuePairs.add(new BasicNameValuePair(LONGITUDE_PARAM,
                        Double.toString(report.getLongitude())));
                // Precisión radial en metros del lugar del reporte
                nameValuePairs.add(new BasicNameValuePair(ACCURACY_PARAM,
                        Double.toString(report.getAccuracy())));

                // Codifica en UTF-8 al inicio
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                httppost.setEntity(entity);
                // Matches the UTF-8 encoding given to the entity above.
                httppost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                httppost.setHeader("X-Requested-With","XMLHttpRequest");

                HttpResponse response = httpclient.execute(httppost);
                responseCode = response.getStatusLine().getStatusCode();

                // Resultado del intento
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                // readLine drops line breaks, so the lines are joined without separators. JSON
                // parsing does not depend on them.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);

                // The body is parsed twice, once only for this log. A body that is not a JSON
                // object throws JSONException here, so reportOk stays false even on a 200.
                Log.d("CoolReport", "Creating new report server response" +
                            new JSONObject(responseStrBuilder.toString()).toString(2));

                // Responde con una cadena JSON conteniendo el identificador numérico del reporte
                // subido, o en caso de error con un array de cadenas de mensajes
                JSONObject jsonResponse = new JSONObject(responseStrBuilder.toString());

                // getString throws JSONException if the status key is absent. A status other than
                // OK, ERROR or FATAL leaves reportOk false and logs nothing.
                String reportStatus = jsonResponse.getString(JSON_STATUS_PARAM);

                if (reportStatus.equals("OK"))
                {
                    // The id arrives as a JSON string and is parsed to int. reportOk is set only
                    // after that parse returns.
                    reportId = Integer.parseInt(jsonResponse.getString(JSON_ID_PARAM));
                    reportOk = true;
                }
                else if (reportStatus.equals("ERROR"))
                {
                    JSONArray errorMessages = jsonResponse.getJSONArray(JSON_MESSAGES_PARAM);
                    Log.e("CoolReport", errorMessages.toString(2));
                }
                else if (reportStatus.equals("FATAL"))
                {
                    Log.e("CoolReport", "Server fatal error while creating report");
                }
            }
            catch (ClientProtocolException e) { Log.e("CoolReport", "Report request failed", e); }
            catch (IOException e) { Log.e("CoolReport", "Report request failed", e); }
            catch (JSONException e) { Log.e("CoolReport", "Report response unreadable", e); }

            // Only exactly 200 counts as a created report, so any other code, including other 2xx
            // codes, is a failure. Attachments are sent only when the JSON status was OK and an id
            // was parsed.
            switch (responseCode)
            {
                // Correct upload
                case 200:
                    // El reporte se ha subido correctamente y se tiene el identificador del reporte
                    if (reportOk && reportId != -1)
                    {
                        // Subida de los adjuntos
                        if (!mAttachmentsList.isEmpty())
                        {
                            Iterator<AttachmentItem> it = mAttachmentsList.iterator();
                            while(it.hasNext())
                            {
                                AttachmentItem item = it.next();
                                // The non-short-circuit &= calls uploadAttachment for every item,
                                // so all attachments are tried even after one fails. The result is
                                // true only if every upload succeeded.
                                uploadSuccess &= uploadAttachment(item, reportId);
                            }
                        }
                        else
                        {
                            // Las vistas solo pueden modificarse desde el hilo de la UI
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    MainActivity.this.deleteReport();
                                }
                            });
                            uploadSuccess = true;
                        }
                    }
                    else
                    {
                        uploadSuccess = false;
                    }
                    break;
                default:
                    uploadSuccess = false;
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            TextView tv = new TextView(mContext);
                            tv.setText(R.string.uploading_error);
                            tv.setGravity(Gravity.CENTER);
                            tv.setBackgroundResource(R.drawable.coolreport_toast);
                            tv.setTextColor(Color.WHITE);
                            tv.setPadding(10, 15, 10, 15);

                            Toast toast = new Toast(mContext);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setView(tv);

                            toast.show();
                        }
                    });
                    break;
            }
            return uploadSuccess;
        }

        private boolean uploadAttachment(AttachmentItem item, int reportId)
        {
            // The path embeds the id returned when the report was created, so attachments can only
            // be sent after a successful creation.
            String SERVER_URL_UPLOAD_ATTACHMENT = "https://reports.example/report/" +
                    reportId + "/attachment";

            boolean uploadSuccess = false;
            Log.d("CoolReport", "Uploading attachment: " + item.getTitle());
            HttpPost httppost = new HttpPost(SERVER_URL_UPLOAD_ATTACHMENT);
            // UTF-8 is applied only to the title part. Hash, coordinates and accuracy use
            // StringBody's default charset.
            Charset chars = Charset.forName("UTF-8");
            httppost.setHeader("X-Requested-With","XMLHttpRequest");
            try
            {
                System.out.println("Connecting...");
                InputStreamBody fileBody = new InputStreamBody(mContext.getContentResolver()
                        .openInputStream(item.getPath()), item.getFileName());
                Log.d("CoolReport", "Title: " + item.getTitle());
                Log.d("CoolReport", "Hash: " + item.getHash());

                StringBody title = new StringBody(item.getTitle(), chars);
                StringBody hash = new StringBody(item.getHash());

                StringBody latitude;
                // A stored 0.0 counts as missing and is replaced by the device's current latitude
                // at upload time. Longitude follows the same rule below.
                if (item.getLatitude() == 0.0)
                {
                    latitude = new StringBody(String.valueOf(mLatitude));
                    Log.d("CoolReport", "Latitud: " + mLatitude);
                }
                else
                {
                    latitude = new StringBody(String.valueOf(item.getLatitude()));
                    Log.d("CoolReport", "Latitud: " + item.getLatitude());
                }

                StringBody longitude;
                if (item.getLongitude() == 0.0)
                {
                    longitude = new StringBody(String.valueOf(mLongitude));
                    Log.d("CoolReport", "Longitud: " + mLongitude);
                }
                else
                {
                    longitude = new StringBody(String.valueOf(item.getLongitude()));
                    Log.d("CoolReport", "Longitud: " + item.getLongitude());
                }

                // Accuracy is sent as stored, with no fallback.
                StringBody accuracy = new StringBody(String.valueOf(item.getAccuracy()));
                Log.d("CoolReport", "Accuracy: " + item.getAccuracy());

                CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(
                        new CustomMultiPartEntity.ProgressListener()
                        {
                            @Override
                            public void transferred(long num) {}
                        });

                // The file part is named by the item's hash, and the same hash is sent again in
                // the input part.
                reqEntity.addPart(item.getHash(), fileBody);
                reqEntity.addPart("input", hash);
                reqEntity.addPart("title", title);
                reqEntity.addPart("latitude", latitude);
                reqEntity.addPart("longitude", longitude);
                reqEntity.addPart("accuracy", accuracy);

                System.out.println("Uploading file...");
                httppost.setEntity(reqEntity);
                System.out.println("Executing request " + httppost.getRequestLine());

                HttpResponse response = httpclient.execute(httppost);

                HttpEntity resEntity = response.getEntity();

                System.out.println("----------------------------------------");
                System.out.println(response.getStatusLine());

                // The body is read in full before consumeContent. That releases the connection for
                // the next attachment request on the shared client.
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = br.readLine();

                while (line != null)
                {
                    System.out.println(line);
                    line = br.readLine();
                }

                if (resEntity != null)
                {
                    System.out.println("Response content length: " + resEntity.getContentLength());
                }
                if (resEntity != null)
                {
                    resEntity.consumeContent();
                    System.out.println();
                }
                int responseCode = response.getStatusLine().getStatusCode();

                /*
                 * A 200 (ok) or 204 (no content) is what you receive if
                 * the upload is successful.
                 */
                if (responseCode < 300 && responseCode >= 200)
                {
                    uploadSuccess = true;
                    System.out.println("File uploaded!");
                }
                else
                {
                    System.out.println("Bad response from the server");
                }
                br.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("CoolReport", "Failed to upload the file" + e.getMessage(), e);
            }
            return uploadSuccess;
        }
    }

    /**
     * Tarea para la geocodificación inversa la cual a partir de unas coordenadas geográficas
     * proporciona un nombre que sirve de identificación de dicha localización preferentemente
     * en terminos de su país y ciudad.
     */
    private class ReverseGeocodingTask extends AsyncTask<Void, Void, Void>
    {
        private double latitude;
        private double longitude;
        private Context context;
        private StringBuilder mAddressText;

        public ReverseGeocodingTask(Context context, double latitude, double longitude)
        {
            super();
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        // Once the task is executed run task in background
        protected Void doInBackground(Void... params)
        {
            reverseGeocoding();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Cleared when done, so a non-null field means a lookup is running.
            mReverseGeocodingTask = null;
            runOnUiThread(new Runnable()
            {
                public void run() {}
            });
        }

        private void reverseGeocoding()
        {
            // Uses Geocoder
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            List<Address> addresses = null;
            // Used to store address (Street, ZIP code, Area, City, State, Country )
            mAddressText = new StringBuilder();
            try
            {
                // Asks for at most one result. An IOException leaves addresses null, which falls
                // through to the coordinate text below and leaves country, city and address
                // unchanged.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            }
            catch (IOException ioe) {}

            if ((addresses != null) && (addresses.size() > 0))
            {
                Address address = addresses.get(0);

                if (addresses.size() > 0)
                {
                    // Runs on the background thread and writes activity fields that processFinish
                    // reads later.
                    mAddress = addresses.get(0).getAddressLine(0);
                    for (int i = 0; i < addresses.get(0).getMaxAddressLineIndex(); i++)
                        mAddressText.append(addresses.get(0).getAddressLine(i) + "\n");
                }

                // Si el addressLine no puede obtenerse se muestra la información más detallada
                // si es posible
                if (address == null || mAddress == null || mAddress.isEmpty())
                {
                    if (address.getFeatureName() != null && !address.getFeatureName().isEmpty())
                    {
                        mAddress = address.getFeatureName();
                    }
                    else if (address.getThoroughfare() != null && !address.getThoroughfare().isEmpty())
                    {
                        mAddress = address.getThoroughfare();

                        if (address.getSubThoroughfare() != null && !address
                                .getSubThoroughfare().isEmpty())
                        {
                            mAddress += " " + address.getSubThoroughfare();
                        }
                    }
                }

                if (address.getLocality() != null && !address.getLocality().isEmpty())
                {
                    mCity = address.getLocality();
                }

                if (address.getCountryName() != null && !address.getCountryName().isEmpty())
                {
                    // The country name is only checked for presence; the value kept is the country
                    // code.
                    mCountry = address.getCountryCode();
                }

            }
            else
            {
                // The coordinates go only into the logged text, e.g. 40.4 , -3.7.
                mAddressText.append(latitude + " , " + longitude);
            }
            Log.v("CoolReport", "ADDRESS: " + mAddressText);
        }
    }
}
