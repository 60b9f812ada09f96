package com.briretor.coolreport.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.briretor.coolreport.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogo que abre un selector de tipo ficheros (audio, video, imagenes, otros)
 */
class FileSelectorDialogFragment extends DialogFragment implements LocationListener {
	
	private static final String TAG = "FILESELECTOR_COOLREPORT";
	/**
	 * The request codes tell onActivityResult which option started the pick, and they reach the
	 * target fragment unchanged.
	 */
	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_VIDEO = 2;
	private static final int REQUEST_AUDIO = 3;
	private static final int REQUEST_SELECT_FILE = 4;
	/**
	 * Uri of the file to upload. Before image or video capture it points at a freshly inserted
	 * MediaStore row, and a successful result replaces it.
	 */
	private Uri filePath;
	private final static String AUDIO_ARTIST = "CoolReport";
	private double mLatitude;
	private double mLongitude;
	
	/**
     * Guardamos el uri del fichero a subir
     */
	public void onSaveInstanceState(Bundle state){
		// The key must match the one read in onActivityCreated. Otherwise the pre-inserted capture
		// Uri is lost if the fragment is recreated while the camera app is open.
		super.onSaveInstanceState(state);
		
		//Almacenamos el uri
        state.putParcelable("FILESELECTOR_PATH", filePath);
		}
	
	public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        if (savedState!=null) {
        	// Restored only when there is saved state, so a fresh dialog starts with a null Uri.
        	filePath = savedState.getParcelable("FILESELECTOR_PATH");
        }
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {        	
    	/** Asignamos la localizacion */
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS updates with zero minimum time and distance feed mLatitude and mLongitude. Both stay
        // 0.0 until the first fix, and that 0.0 is what goes into the MediaStore row. onDestroy
        // removes them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    	
    	AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setIcon(R.drawable.ic_menu_attachment);
        builderSingle.setTitle(getActivity().getText(R.string.prompt_attachment_dialog_title));
        ArrayList<String> dialogOptions = new ArrayList<String>();
        dialogOptions.add(getActivity().getText(R.string.image).toString());
        dialogOptions.add(getActivity().getText(R.string.video).toString());
        dialogOptions.add(getActivity().getText(R.string.audio).toString());
    	dialogOptions.add(getActivity().getText(R.string.select_file).toString());
    	final DialogAdapter dialogAdapter = new DialogAdapter(
                getActivity(),                 
                dialogOptions);

        builderSingle.setNegativeButton(getActivity().getText(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Item 0, the image option, starts checked. The click is resolved by comparing the label
        // text with the string resources, so the four labels must stay distinct.
        builderSingle.setSingleChoiceItems(dialogAdapter, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        String selected = dialogAdapter.getItem(position).toString();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        
                        // Tratamos cada opcion.
                        if(selected.equals(getActivity().getResources().getString(R.string.image))){
                        	// Formato
                        	intent.setType("image/*");
                        	// Generamos ventana para escoger el origen
                        	intent = Intent.createChooser(intent, getActivity().getResources().getString(R.string.image));
                        	
                        	// Opcion para captura de fotos (intent almacena las opciones)
                        	Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        	
                        	// Lista de intent para añadir que opciones mostrar
                        	List<Intent> targetedShareIntents = new ArrayList<Intent>();
                        	// Every activity that handles the capture action gets its own
                        	// package-bound intent, shown in the chooser beside the content
                        	// pickers.
                        	List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(cam, 0);

                        	// Almacenamos los parametros del fichero
                        	ContentValues values = new ContentValues(3);
                        	values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        	values.put(MediaStore.Images.Media.LATITUDE, mLatitude);
                            values.put(MediaStore.Images.Media.LONGITUDE, mLongitude);
                            
                            //Hago una insercion en el MediaProvider para poder recuperar el Uri del fichero
                        	Uri storeLocation =  getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        	// The row is inserted before the chooser opens so the camera can write
                        	// into it through EXTRA_OUTPUT. If the user picks an existing file
                        	// instead, onActivityResult overwrites filePath.
                        	filePath = storeLocation;
                        	
                        	// With no capture app installed, the chooser offers only the content
                        	// pickers.
                        	if(!resInfo.isEmpty()){
                        		// Iteramos todas las opciones que existan
	                            for (ResolveInfo resolveInfo : resInfo) {
	                                String packageName = resolveInfo.activityInfo.packageName;
	                                // Intent para la captura con cada app
	                                Intent targetedShareIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                                // Asociamos el uri a la imagen en el intent
	                                targetedShareIntent.putExtra(MediaStore.EXTRA_OUTPUT, storeLocation);
	                                targetedShareIntent.setPackage(packageName);
	                                targetedShareIntents.add(targetedShareIntent);
	                            }
	                            // Especificamos que se cargen todas las apps
	                            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                        	}
                            
                    		startActivityForResult(intent, REQUEST_IMAGE);
                        }
                        else if(selected.equals(getActivity().getResources().getString(R.string.video))){
                        	// Formato
                        	intent.setType("video/*");
                        	// Generamos ventana para escoger el origen
                        	intent = Intent.createChooser(intent, getActivity().getResources().getString(R.string.video));
                        	
                        	// Opcion para captura de video (intent almacena las opciones)
                        	Intent cam = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        	
                        	// Lista de intent para aniadir que opciones mostrar
                        	List<Intent> targetedShareIntents = new ArrayList<Intent>();
                        	List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(cam, 0);

                        	// Almacenamos los parametros del fichero
                        	ContentValues values = new ContentValues(3);
                        	values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                        	values.put(MediaStore.Video.Media.LATITUDE, mLatitude);
                            values.put(MediaStore.Video.Media.LONGITUDE, mLongitude);
                            
                            //Hago una insercion en el MediaProvider para poder recuperar el Uri del fichero
                            Uri storeLocation =  getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            // Same ordering as for images: the row is inserted first so the
                            // capture app has an output Uri.
                            filePath = storeLocation;
                        	
                            if(!resInfo.isEmpty()){
	                            // Iteramos todas las opciones que existan
	                            for (ResolveInfo resolveInfo : resInfo) {
	                                String packageName = resolveInfo.activityInfo.packageName;
	                                // Intent para la captura con cada app
	                                Intent targetedShareIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	                                // Asociamos el uri al video en el intent
	                                targetedShareIntent.putExtra(MediaStore.EXTRA_OUTPUT, storeLocation);
	                                targetedShareIntent.setPackage(packageName);
	                                targetedShareIntents.add(targetedShareIntent);
	                            }
	                            // Especificamos que se cargen todas las apps
	                            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                            }
                            
                    		startActivityForResult(intent, REQUEST_VIDEO);
                        }
                        else if(selected.equals(getActivity().getResources().getString(R.string.audio))){
                        	// Formato
                        	intent.setType("audio/*");
                        	// Generamos ventana para escoger el origen
                        	intent = Intent.createChooser(intent, getActivity().getResources().getString(R.string.audio));
                        	
                        	// Opcion para captura de audio (intent almacena las opciones)
                        	Intent cam = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                        	
                        	// Lista de intent para aniadir que opciones mostrar
                        	List<Intent> targetedShareIntents = new ArrayList<Intent>();
                        	List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(cam, 0);

                        	// Almacenamos los parametros del fichero
                        	ContentValues values = new ContentValues(1);
                        	// No MediaStore row is inserted for audio and no EXTRA_OUTPUT is
                        	// passed, so filePath changes only when a result arrives.
                        	values.put(MediaStore.Audio.Media.ARTIST, AUDIO_ARTIST);

                        	if(!resInfo.isEmpty()){
	                            // Iteramos todas las opciones que existan
	                            for (ResolveInfo resolveInfo : resInfo) {
	                                String packageName = resolveInfo.activityInfo.packageName;
	                                // Intent para la captura con cada app
	                                Intent targetedShareIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	                                targetedShareIntent.setPackage(packageName);
	                                targetedShareIntents.add(targetedShareIntent);
	                            }
	                            // Especificamos que se cargen todas las apps
	                            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                        	}
                            
                    		startActivityForResult(intent, REQUEST_AUDIO);
                        }
                        else if(selected.equals(getActivity().getResources().getString(R.string.select_file))){
                        	// Unlike the other options, this starts ACTION_GET_CONTENT directly,
                        	// with no chooser and no capture targets.
                        	intent.setType("*/*");
                    		startActivityForResult(intent, REQUEST_SELECT_FILE);
                        }
                    }
                });
        return builderSingle.create();
    }
	
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    	Log.d(TAG,"FILE_SELECTOR (onActivityResultn) inicio");
    	// Only RESULT_OK is handled. On cancel nothing is forwarded, the dialog is not dismissed
    	// here, and filePath keeps its previous value.
    	if(resultCode==Activity.RESULT_OK){
    		// Capture apps that wrote to EXTRA_OUTPUT may return null data; filePath then keeps
    		// the inserted row's Uri.
    		if (requestCode == REQUEST_IMAGE && data!=null) {
    			filePath = data.getData();
    		}
    		if (requestCode == REQUEST_VIDEO && data!=null) {
    			filePath = data.getData();
    		}
    		if (requestCode == REQUEST_AUDIO) {
    			filePath = data.getData();
    		}
    		if (requestCode == REQUEST_SELECT_FILE) {
    			filePath = data.getData();
    		}
    		
    		Log.d("assigning uri",this+" "+filePath);
            // The target fragment must be an AttachmentDialogFragment. It receives the same
            // request code, result code and data before this dialog is dismissed, so it can read
            // getFileUri.
            AttachmentDialogFragment adf = (AttachmentDialogFragment) getTargetFragment();
            adf.onActivityResult(requestCode, resultCode, data);
	        Log.d(TAG,"FILE_SELECTOR (onActivityResultn) fin");
	        dismiss();
        }		
    } 
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Deja de recibir la localizacion GPS
    	((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Returns the chosen or pre-inserted Uri, or null if no option has been picked yet.
     */
    public Uri getFileUri(){
    	Log.d("returning uri",this+" "+filePath);
    	return filePath;
    }

	@Override
	public void onLocationChanged(Location location) {
		// Each fix overwrites the previous one with no accuracy check; the last fix received wins.
		mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
