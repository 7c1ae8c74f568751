/*
 * Gets one location fix, broadcasts it inside the app, then stops itself. onStartCommand tries GPS
 * for two seconds and, with no fix, a timer switches to the network provider for five more; if
 * only the network provider is on, it goes straight there. The first listener to fire cancels its
 * timer, removes both listeners and hands the fix to GetLocation, which sends it by
 * LocalBroadcastManager. START_NOT_STICKY keeps the system from restarting the service.
 */
package assist.ticketin.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class CurrentLocationService extends Service {
	
	public static final String ACTION_LOCATION = "assist.ticketin.android.currentlocationservice";
	private LocationManager mgr = null;
	private ApplicationState appState;
	private Timer timerToStopGPS, timerToStopService;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appState = ((ApplicationState) getApplicationContext());
		mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {

				if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

					Log.i("CurrentLocation", "locationListenerGps");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						// Stops only when both fine and coarse permission are denied; either grant
						// lets the request go ahead.
						if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								&& 
								checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							stopSelf();
							return Service.START_NOT_STICKY;
						}

					}

					// Zero minimum time and distance ask for every update; the listener
					// unregisters itself after the first one.
					mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);

					final Handler handler = new Handler();
					timerToStopGPS = new Timer();
					TimerTask StopGPS = new TimerTask() {
						@Override
						public void run() {
							// Timer runs its task on a background thread, so the work is posted to
							// the Handler created here on the service's main thread, where Toast
							// and requestLocationUpdates with a listener can run.
							handler.post(new Runnable() {
								public void run() {
									mgr.removeUpdates(locationListenerGps);

									if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

										LocationListenerNetwork();

									} else {

										Toast.makeText(getApplicationContext(),
												CurrentLocationService.this.getResources().getString(R.string.MsgCouldNotGetLocation),
												Toast.LENGTH_SHORT).show();
										
										stopSelf();
									}
								}
							});
						}
					};
					// GPS gets 2000 ms; with the network fallback's 5000 ms, the service can wait
					// about seven seconds before giving up.
					timerToStopGPS.schedule(StopGPS, 2000);

				} else if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

					LocationListenerNetwork();

				} else {
					stopSelf();
			}

		} catch (Exception ex) {

			ex.toString();
			stopSelf();

		}
		
		return Service.START_NOT_STICKY;
	}

	LocationListener locationListenerGps = new LocationListener() {

		@Override
		public void onLocationChanged(Location loc) {

			// Cancelling the timer keeps the network fallback from starting after a GPS fix.
			timerToStopGPS.cancel();
			mgr.removeUpdates(this);
			mgr.removeUpdates(locationListenerNetwork);
			GetLocation(loc);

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
	};

	LocationListener locationListenerNetwork = new LocationListener() {

		@Override
		public void onLocationChanged(Location loc) {

			// Cancelling StopService keeps it from running after the fix has been delivered.
			timerToStopService.cancel();
			mgr.removeUpdates(this);
			mgr.removeUpdates(locationListenerGps);
			GetLocation(loc);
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
	};

	private void LocationListenerNetwork()
	{
		Log.i("CurrentLocation", "locationListenerNetwork");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& 
					checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {	
				
				stopSelf();
				return;
			}

		}

		// The 5000 ms StopService timer starts after the request, so a missing fix still ends the
		// service.
		mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		timerToStopService = new Timer();
		timerToStopService.schedule(new StopService(), 5000);		
	}
	
	/**
	 * Runs on the Timer's own thread; it only removes the network listener and stops the service.
	 */
	class StopService extends TimerTask {
	    public void run() {
	    	mgr.removeUpdates(locationListenerNetwork);
			stopSelf();
	    }
	  }
	
	private void GetLocation(Location loc)
	{
	    Log.i(getClass().getSimpleName(), String.format("%s @ %d %f:%f (%f meters)",
	            loc.getProvider(), loc.getTime(), loc.getLatitude(),
	            loc.getLongitude(), loc.getAccuracy()));					    
	    
	    try {				    
	    	
	    	// Receivers must register with LocalBroadcastManager for ACTION_LOCATION and read the
	    	// Parcelable extra "Location"; system-wide receivers do not get it.
	    	Intent intent = new Intent(ACTION_LOCATION);
	        Bundle bundle = new Bundle();
	        bundle.putParcelable("Location", loc);           

	        intent.putExtras(bundle);	        
	        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
	        lbm.sendBroadcast(intent);	        	        
	        
	        // The service stops after one fix; a new fix needs another start command.
	        stopSelf();
		
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	stopSelf();
	    }
	}
	
	@Override
    public void onDestroy() {
		 Log.i("CurrentLocationService", "onDestroy");
	     super.onDestroy();
	}
}
