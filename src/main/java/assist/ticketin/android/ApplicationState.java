/*
 * Holds process-wide state as the single Application object: login and closing flags, the last
 * known location, UI position values, polling intervals and check-in status codes. It also checks
 * the location providers and external storage. Screens and services reach it by casting
 * getApplicationContext(), which works only when this class is the manifest's application class.
 * All values live in plain fields, so they reset when the process restarts.
 */
package assist.ticketin.android;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class ApplicationState extends Application {
	
	public final String SHARED_PREFERENCES = "assist.ticketin.android.SHARED_PREFERENCES";	
    		
	/* Indica si hay un usuario logueado */
	private  boolean Logged = false;
	
	/* Forzar el cierre de la aplicacion */
	private boolean Closing = false;
	
	private boolean DebugMode=false;
	
	/**
	 * Null until setCurrentLoc is called.
	 */
	private Location currentLoc;
	
	/* Intervalo de comprobación de alertas */
	private int IntervalCheckAlerts = 30000; /* En milisegundos */
	
	/**
	 * Like the other two intervals it has no setter; 60000 ms is one minute, against 30 s for
	 * alert checks and 5 s for showing alerts.
	 */
	private int IntervalTracking = 60000; /* En milisegundos */
	
	private int IntervalShowAlerts = 5000; /* En milisegundos */
	
	/* Indica el fragment que se esta mostrando */
	private boolean isMainFragment = true;
	
	/* Estados de checkin (Constant attribute) */		
	
	private int CheckinStatusIngresado = 1;
	/**
	 * The status codes are not contiguous (1, 2, 5, 6) and have no setters, so callers compare
	 * against the getters rather than assuming a range.
	 */
	private int CheckinStatusNoingresado = 2;
	private int CheckinStatusPendiente = 5;	
	private int CheckinStatusRechazada = 6;	
	
	private Locale locale = null;
	
	private int filterToEvents = 1;
		
	/* Last scroll position found */
	private int detailScrollIndex = 0; 
	
	/* Path to output file */
	private String outputFile = Environment.getExternalStorageDirectory() + File.separator 
			+ ".tiketIn" + File.separator;
	
	private boolean isSmallDevice=false;
			
	/**
	 * The path is built once, when the application object is created: the external storage root,
	 * then .tiketIn and a trailing separator, so a file name can be appended directly.
	 */
	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}	
	
	public boolean isLogged() {
	
		return Logged;
	}

	public void setLogged(boolean logged) {
	
		Logged = logged;
	}	
	
	
	public boolean isClosing() {
	
		return Closing;
	}

	public void setClosing(boolean closing) {
	
		Closing = closing;
	}
		

	public boolean isDebugMode() {
		return DebugMode;
	}
	
	public boolean isGeolocationEnabled() {

		LocationManager locManager = (LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);

		// True when either GPS or network location is on, the same two providers
		// CurrentLocationService tries.
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			return true;

		} else {

			return false;
		}

	}
	
	public int getIntervalCheckAlerts() {
	
		return IntervalCheckAlerts;
	}
	
	public int getIntervalTracking() {
	
		return IntervalTracking;
	}	
	
	public int getIntervalShowAlerts() {
	
		return IntervalShowAlerts;
	}
	
	public boolean isExternalStorageEnabled() {
		
		String state = Environment.getExternalStorageState();

		// Only a fully mounted volume counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}		
		
		return false;
	}
	
	public boolean isMainFragment() {
		
		return isMainFragment;
	}
	
	public void setMainFragment(boolean isMainFragment) {
	
		this.isMainFragment = isMainFragment;
	}
		

	public int getCheckinStatusIngresado() {
		
		return CheckinStatusIngresado;
	}

	public int getCheckinStatusNoingresado() {
		
		return CheckinStatusNoingresado;
	}
	
	public int getCheckinStatusPendiente() {
		
		return CheckinStatusPendiente;
	}

	public int getCheckinStatusRechazada() {
		
		return CheckinStatusRechazada;
	}	
	
	
	public int getFilterToEvents() {
		return filterToEvents;
	}

	public void setFilterToEvents(int filterToEvents) {
		this.filterToEvents = filterToEvents;
	}
	
	
	public int getDetailScrollIndex() {
		return detailScrollIndex;
	}

	public void setDetailScrollIndex(int detailScrollIndex) {
		this.detailScrollIndex = detailScrollIndex;
	}	
	
	public Location getCurrentLoc() {
		return currentLoc;
	}

	public void setCurrentLoc(Location currentLoc) {
		this.currentLoc = currentLoc;
	}

	public boolean isSmallDevice() {
		return isSmallDevice;
	}

	public void setSmallDevice(boolean isSmallDevice) {
		this.isSmallDevice = isSmallDevice;
	}	
		
}
