/*
 * Runs off the UI thread to confirm a saved session cookie with the auth server. If that check
 * fails and the user chose to stay logged in, it logs in again with the stored credentials.
 * onPreExecute loads the preferences that the other methods read, and backgroundUserLogIn leaves
 * the server's cookies in a field that doInBackground copies back into those preferences. The
 * final status goes to mDelegate, which callers must set before execute.
 */
package com.briretor.coolreport.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.briretor.coolreport.constants.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class CheckLogInTask extends AsyncTask<Void, Void, Void> {

	private SharedPreferences prefs;
	private static final String LOGIN_SERVER_URL = "https://app.example/auth/login";
	private static final String AUTH_SERVER_URL = "https://app.example/auth/check";
	private static final String EMAIL_PARAM = "email";
	private static final String PASS_PARAM = "password";
	/**
	 * Filled by backgroundUserLogIn from the client's cookie store after a login request; read
	 * only when that login returned 200.
	 */
	private List<Cookie> cookieList;

	private Context mContext = null;

	/**
	 * processFinish is called from doInBackground, so the delegate runs on the background thread,
	 * not the UI thread.
	 */
	public AsyncResponse mDelegate = null;

	public CheckLogInTask(Context c) {
		mContext = c;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground starts, so every later method can read prefs
		// without loading it itself.
		prefs = mContext.getSharedPreferences("coolreport_sharedpreferences", Context.MODE_PRIVATE);
	}

	@Override
	protected Void doInBackground(Void... params) {

		int responseStatus = checkLogIn();
		// The delegate receives 200 for a valid cookie or a successful relogin, -1 when the cookie
		// fails and stay-logged-in is off, 0 when a request threw, or any other code the login
		// server sent; e.g. a 401 from the check followed by a 200 from login yields 200 and a
		// saved cookie.
		switch (responseStatus) {
		case 200:
			Log.d("CoolReport", "Correct User Cookie");
			break;
		default:
			// Tries to log in in background with user email & password if
			// "keep me logged in" checkbox is checked.
			if (!prefs.getBoolean("keepmeloggedin", false)) {
				Log.d("CoolReport", "Incorrect User Cookie and CheckBox disabled");
				responseStatus = -1;
			} else {
				Log.d("CoolReport", "Incorrect User Cookie. Trying to log in.");
				responseStatus = backgroundUserLogIn();

				// If user logged in successfully, we need to refresh
				// the cookie.
				if (responseStatus == 200) {
					Log.d("CoolReport", "Successful User Log in. Saving cookie.");
					SharedPreferences.Editor editor = prefs.edit();
					// Only the first cookie in the store is persisted, under the same five keys
					// that checkLogIn reads back.
					editor.putString("cookiename", cookieList.get(0).getName());
					editor.putString("cookievalue", cookieList.get(0).getValue());
					editor.putInt("cookieversion", cookieList.get(0).getVersion());
					editor.putString("cookiedomain", cookieList.get(0).getDomain());
					editor.putString("cookiepath", cookieList.get(0).getPath());
					editor.commit();
				}
			}
			break;
		}

		mDelegate.processFinish(responseStatus);
		return null;
	}

	/**
	 * Rebuilds the saved cookie in a fresh client's store and posts an empty form to the check URL
	 * so the server sees the earlier session; returns the HTTP status, or 0 if the request threw.
	 */
	private int checkLogIn() {
		Log.d("CoolReport", "Checking user cookie...");
		// Userdata of user that was already logged in, should be stored in shared preferences.
		String cookiename = prefs.getString("cookiename", "");
		String cookievalue = prefs.getString("cookievalue", "");
		int cookieversion = prefs.getInt("cookieversion", 0);
		String cookiedomain = prefs.getString("cookiedomain", "");
		String cookiepath = prefs.getString("cookiepath", "");

		int responseStatus = 0;

		// Sets time out for connecting with internet.
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are SERVER_TIMEOUT, 10000 ms or 10 s
		// each.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.SERVER_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.SERVER_TIMEOUT);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(AUTH_SERVER_URL);

		try {
			// Adds currently logged in user cookie manually from
			// shared_preferences, in order to resume his session.
			CookieStore cookieStore = new BasicCookieStore();
			BasicClientCookie cookie = new BasicClientCookie(cookiename, cookievalue);
			cookie.setDomain(cookiedomain);
			cookie.setVersion(cookieversion);
			cookie.setPath(cookiepath);
			cookieStore.addCookie(cookie);
			httpclient.setCookieStore(cookieStore);

			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			httppost.setHeader("X-Requested-With", "XMLHttpRequest");

			// Exceptions are swallowed and leave responseStatus at 0, which doInBackground treats
			// like any other non-200 code.
			HttpResponse response = httpclient.execute(httppost);
			responseStatus = response.getStatusLine().getStatusCode();

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			try {
				// Each call builds its own client, so shutting down its connection manager here
				// frees the sockets whether or not execute succeeded.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		return responseStatus;
	}

	/**
	 * Posts the stored email and the password from PasswordCipher.decrypt as a UTF-8 form to the
	 * login URL; returns the status, or 0 on an exception, in which case cookieList is not
	 * reassigned.
	 */
	private int backgroundUserLogIn() {

		int responseStatus = 0;

		Log.d("CoolReport", "Auto log in user...");
		String email = prefs.getString("email", "");
		String pass = PasswordCipher.decrypt(prefs.getString("password", ""));

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.SERVER_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.SERVER_TIMEOUT);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(LOGIN_SERVER_URL);

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair(EMAIL_PARAM, email));
			nameValuePairs.add(new BasicNameValuePair(PASS_PARAM, pass));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			httppost.setHeader("X-Requested-With", "XMLHttpRequest");

			HttpResponse response = httpclient.execute(httppost);

			// After successful log in, tries to refresh user cookie with new
			// cookie.
			cookieList = httpclient.getCookieStore().getCookies();
			responseStatus = response.getStatusLine().getStatusCode();

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}

		return responseStatus;
	}
}
