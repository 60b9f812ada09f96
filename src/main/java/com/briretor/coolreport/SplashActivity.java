/*
 * Shows the splash layout, then routes the user onward. On a first run a Timer opens LoginActivity
 * after SPLASHSCREEN_DELAY. Otherwise a CheckLogInTask starts with this activity as its delegate,
 * and processFinish picks MainActivity or LoginActivity from the response code. onDestroy cancels
 * any pending timer.
 */
package com.briretor.coolreport;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.briretor.coolreport.constants.Constants;
import com.briretor.coolreport.tasks.AsyncResponse;
import com.briretor.coolreport.tasks.CheckLogInTask;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements AsyncResponse{

	/**
	 * Delay in milliseconds, used both as the Timer schedule delay and as the Thread.sleep wait in
	 * processFinish.
	 */
	private static final int SPLASHSCREEN_DELAY = 1000;
	private Timer mTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        // Si es la primera vez que se ejecuta la aplicación no se comprueba si está logueado el usuario
        SharedPreferences userData = getSharedPreferences(Constants.SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// getBoolean defaults to false, so a missing key counts as a first run and skips the login
		// check.
		if(!userData.getBoolean(Constants.NOTFIRSTTIME_PARAM, false)){
			//Initialize a TimerTask
	        TimerTask scheduleShowSplash = new TimerTask(){
	            public void run(){
	            	Intent i = new Intent(SplashActivity.this, LoginActivity.class);
	                finish();
	                startActivity(i);
	            }
	        };
	        mTimer = new Timer();
	        mTimer.schedule(scheduleShowSplash, SPLASHSCREEN_DELAY);		
		} else {
			// Comprobación del estado del usuario
			CheckLogInTask clit = new CheckLogInTask(SplashActivity.this);
			clit.mDelegate = SplashActivity.this;
	    	clit.execute();
		}
		
		Log.d(Constants.TAG, "Cool Report Splash Screen");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Termina el hilo del temporizador
		if (mTimer != null) {
			// mTimer is only created on the first-run path; cancelling it drops the task if the
			// activity is destroyed within the delay, so LoginActivity is not opened afterwards.
			mTimer.cancel();
		}
	}

	@Override
	public void processFinish(int response) {
		Intent i;
		// Code 200 leads to MainActivity; -1 and any other value fall to the default and lead to
		// LoginActivity.
		switch(response){
		case 200: i = new Intent(SplashActivity.this, MainActivity.class); break;
		case -1: default: i = new Intent(SplashActivity.this, LoginActivity.class);
		}
		try {
            /**
             * Duration of wait
             * */
			Thread.sleep(SPLASHSCREEN_DELAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();
		startActivity(i);
	}
}
