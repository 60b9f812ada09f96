package com.briretor.coolreport.dialog;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Un adjunto del reporte: el fichero escogido, su título, la localización donde se tomó y la fila
 * que lo muestra en el formulario.
 */
public class AttachmentItem {

	private static final String TAG = "ATTACHMENT_COOLREPORT";

	private Uri path;
	private String fileName;
	private String title;
	private double latitude;
	private double longitude;
	private double accuracy;
	private String hash;
	private View view;

	public Uri getPath() {
		return path;
	}

	public void setPath(Uri path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * Calcula el hash MD5 (hexadecimal) del contenido del fichero, leído a través del
	 * ContentResolver del contexto.
	 */
	public void setHash(Context context) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = context.getContentResolver().openInputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					digest.update(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			hash = hex.toString();
		} catch (IOException e) {
			Log.e(TAG, "Cannot read the attachment " + path, e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "MD5 not available", e);
		}
	}
}
