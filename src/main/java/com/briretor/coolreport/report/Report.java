package com.briretor.coolreport.report;

/**
 * Datos de un reporte: los campos del formulario, la información del dispositivo y la
 * localización donde se realiza.
 */
public class Report {

	private String title;
	private String description;
	private String country;
	private String city;
	private String address;
	private String device;
	private String platform;
	private String version;
	private String screen;
	private double latitude;
	private double longitude;
	private double accuracy;

	public Report(String title, String description, String country, String city, String address,
			String device, String platform, String version, String screen, double latitude,
			double longitude, double accuracy) {
		this.title = title;
		this.description = description;
		this.country = country;
		this.city = city;
		this.address = address;
		this.device = device;
		this.platform = platform;
		this.version = version;
		this.screen = screen;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getDevice() {
		return device;
	}

	public String getPlatform() {
		return platform;
	}

	public String getVersion() {
		return version;
	}

	public String getScreen() {
		return screen;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
