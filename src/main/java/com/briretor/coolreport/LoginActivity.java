package com.briretor.coolreport;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briretor.coolreport.constants.Constants;
import com.briretor.coolreport.tasks.PasswordCipher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Activity de inicio de sesión: valida el email y la contraseña, los envía al servidor de
 * autenticación y guarda la cookie de sesión que después comprueba CheckLogInTask.
 */
public class LoginActivity extends Activity
{
    private final static String LOGIN_SERVER_URL = "https://app.example/auth/login";
    private final static String EMAIL_PARAM = "email";
    private final static String PASS_PARAM = "password";
    // Longitud mínima de la contraseña
    private final static int MIN_PASSWORD_LENGTH = 4;

    private UserLoginTask mAuthTask = null;

    // Datos del formulario
    private String mEmail;
    private String mPassword;

    // Elementos de la UI de la actividad
    private EditText mEmailView;
    private EditText mPasswordView;
    private CheckBox mKeepLoggedInView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    /** Llamado al crear la actividad */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mKeepLoggedInView = (CheckBox) findViewById(R.id.checkBox1);
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.upload_status_message);

        // La acción del teclado en el campo de contraseña inicia la sesión
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                if (id == R.id.login || id == EditorInfo.IME_NULL)
                {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });
    }

    /**
     * Intenta iniciar la sesión, en caso de errores en los campos los muestra y no envía nada.
     */
    private void attemptLogin()
    {
        if (mAuthTask != null)
        {
            return;
        }

        // Establece los errores a null
        mEmailView.setError(null);
        mPasswordView.setError(null);

        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Contraseña vacía o demasiado corta
        if (TextUtils.isEmpty(mPassword))
        {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }
        else if (mPassword.length() < MIN_PASSWORD_LENGTH)
        {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Email vacío o no válido
        if (TextUtils.isEmpty(mEmail))
        {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }
        else if (!mEmail.contains("@"))
        {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel)
        {
            // Sitúa el foco en el primer campo con error
            focusView.requestFocus();
        }
        else
        {
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute();
        }
    }

    /**
     * Muestra el progreso del inicio de sesión (true) o el formulario (false).
     */
    private void showProgress(final boolean show)
    {
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Envía el email y la contraseña al servidor y, si los acepta, guarda la cookie de sesión.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Integer>
    {
        private List<Cookie> cookieList;

        /** Runs on a background thread */
        @Override
        protected Integer doInBackground(Void... params)
        {
            // Stays 0 when the request fails.
            int responseStatus = 0;

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.SERVER_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, Constants.SERVER_TIMEOUT);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(LOGIN_SERVER_URL);
            try
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair(EMAIL_PARAM, mEmail));
                nameValuePairs.add(new BasicNameValuePair(PASS_PARAM, mPassword));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httppost.setHeader("X-Requested-With", "XMLHttpRequest");

                HttpResponse response = httpclient.execute(httppost);
                cookieList = httpclient.getCookieStore().getCookies();
                responseStatus = response.getStatusLine().getStatusCode();
            }
            catch (IOException e)
            {
                Log.e(Constants.TAG, "Log in request failed", e);
            }
            finally
            {
                httpclient.getConnectionManager().shutdown();
            }
            return responseStatus;
        }

        @Override
        protected void onPostExecute(final Integer responseStatus)
        {
            mAuthTask = null;
            if (responseStatus == 200)
            {
                // Se guarda la primera cookie y los datos que lee CheckLogInTask
                SharedPreferences.Editor editor = getSharedPreferences(
                        Constants.SHAREDPREFERENCES_NAME, MODE_PRIVATE).edit();
                Cookie cookie = cookieList.get(0);
                editor.putString(Constants.COOKIE_NAME_PARAM, cookie.getName());
                editor.putString(Constants.COOKIE_VALUE_PARAM, cookie.getValue());
                editor.putInt(Constants.COOKIE_VERSION_PARAM, cookie.getVersion());
                editor.putString(Constants.COOKIE_DOMAIN_PARAM, cookie.getDomain());
                editor.putString(Constants.COOKIE_PATH_PARAM, cookie.getPath());
                editor.putBoolean(Constants.CHECKBOX_PARAM, mKeepLoggedInView.isChecked());
                if (mKeepLoggedInView.isChecked())
                {
                    editor.putString(EMAIL_PARAM, mEmail);
                    editor.putString(PASS_PARAM, PasswordCipher.encrypt(mPassword));
                }
                editor.putBoolean(Constants.NOTFIRSTTIME_PARAM, true);
                editor.commit();

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
            else
            {
                showProgress(false);
                TextView tv = new TextView(LoginActivity.this);
                tv.setText(R.string.error_logging_in);
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.coolreport_toast);
                tv.setTextColor(Color.WHITE);
                tv.setPadding(10, 15, 10, 15);

                Toast toast = new Toast(LoginActivity.this);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(tv);

                toast.show();
            }
        }
    }
}
