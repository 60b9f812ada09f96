package com.briretor.coolreport.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Servicio para obtener la mejor geolocalizacion posible. 
 */
public class GeolocationService extends Service {

	private final IBinder mBinder = new LocalBinder();
	private static final String TAG = "GEOLOCATION_COOLREPORT";
	// Indica que se ha obtenido una localizacion con suficiente precision (50 metros)
	private boolean mLocationReady=false;
	/**
	 * Two minutes in milliseconds: 1000 * 60 * 2 = 120000. Fixes further apart than this are
	 * judged by time alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Accuracy threshold in meters. A fix must be strictly below 50 to end the search.
	 */
	private static final int LOCATION_ACCURACY = 50;
	// Localizacion actual	
	private Location currentGeoLocation=null;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	
	@Override
    public void onCreate() {
		mLocationReady=false;
		geolocate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then starts a new search.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * API para definir la activity que hace uso del servicio
	 *
	 */
	public class LocalBinder extends Binder {
		public GeolocationService getService() {
			// Devuelve la instancia del servicio actual
			return GeolocationService.this;
		}
	}

	/**
	 * Ejecuta el servicio de geolocalizacion (con GPS prioritariamente).
	 */
	private void geolocate() {
		// Obtenemos el manager del servicio de localizacion
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Definimos el listener
	    locationListener = new LocationListener() {
	        public void onLocationChanged(Location location) {
	            // Once a precise enough fix has been kept, later fixes no longer replace it. The
	            // log still prints the kept location.
	            if(!mLocationReady){
	            	if (isBetterLocation(location, currentGeoLocation)) {
	            		currentGeoLocation=location;
	            	}
	                // currentGeoLocation is non-null here because isBetterLocation returns true
	                // when there is no current location.
	                if(currentGeoLocation.getAccuracy() < LOCATION_ACCURACY)
	                {
	                    // La informacion de localizacion obtenida es suficiente; paramos de buscar
	                    locationManager.removeUpdates(locationListener);
	                    mLocationReady=true;
	                }	            	
	            }
	            Log.d(TAG, "Latitude: " + currentGeoLocation.getLatitude() + "\nLongitude: " + currentGeoLocation.getLongitude());
	            Log.d(TAG, "Accuracy: " + currentGeoLocation.getAccuracy());
	    	}
	
	    	public void onStatusChanged(String provider, int status, Bundle extras) {/*Pass*/}
	    	public void onProviderEnabled(String provider) {/*Pass*/}
	    	public void onProviderDisabled(String provider) {/*Pass*/}
	  	  };

	    // Registramos el listener para el tracking del proveedor apuntando a GPS_PROVIDER
	  	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	  		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	  	}else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	  		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	  	}
	}
	
	@Override
	public void onDestroy() {
        locationManager.removeUpdates(locationListener); 
	}
	
	/** 
	 * Indica si un location es mejor que el actual
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (currentBestLocation == null) {
	        // Una nueva localizacion es mejor que no tener localizacion
	        return true;
	    }
	
	    // Comprobamos si el location es mejor o no
	    // Comprobamos si es medida reciente 
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // Example: a fix at 130000 ms against one at 0 gives a delta of 130000 > 120000, so it
	    // wins regardless of accuracy.
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
	
	    // If the new location is more than two minutes newer, it must be better
	    if (isSignificantlyNewer) {
	        return true;
	        // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return false;
	    }
	
	    // Comprobamos si tiene mas o menos precision
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	
	    // Se determina si es mejor en base a todos los criterios
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Obtiene el estado de la geolocalizacion
	 * @return true si se ha obtenido una localizacion con suficiente precision
	 */
	public boolean isLocationReady(){
		// Solo se activa el estado una vez
		if(!mLocationReady && currentGeoLocation!=null){
			// Comprobamos la precision
        	if(currentGeoLocation.hasAccuracy() && currentGeoLocation.getAccuracy() < LOCATION_ACCURACY){
        		// This is a one-way flag: nothing resets it, and updates stop once it is set.
        		mLocationReady=true;
        		// Paramos el servicio
        		locationManager.removeUpdates(locationListener);
        	}
		}
		return mLocationReady;
	}
	/**
	 * Obtiene la geolocalizacion obtenida
	 * @return la localizacion actual, o null si aun no hay ninguna
	 */
	public Location getLocation(){
		return currentGeoLocation;
	}

	/**
	 * Comprueba si el localizacion esta activada
	 */
	public boolean isLocationEnabled()
	{
	    // Reports only the GPS provider, even though the network provider is used as a fallback.
	    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
