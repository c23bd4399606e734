package cn.torvozo.appliction;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Holds the located position (lat/lng) and its city and province names. setLocationOption asks
 * the platform for one fix and reports it to handler.
 */
public class MyApplication extends Application {
	public static double lat, lng;
	public static String city, province;
	public static EventHandler handler;
	private static MyApplication instance;

	public interface EventHandler {
		void onCityComplete();

		void onNetChange();
	}

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		setLocationOption();
	}

	// 定位: one update from each of the network and gps providers the device has
	public void setLocationOption() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = lm.getAllProviders();
		for (String p : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (providers.contains(p)) {
				try {
					lm.requestSingleUpdate(p, listener, Looper.getMainLooper());
				} catch (SecurityException e) {
					Log.i("tfb", "no location permission: " + p);
				}
			}
		}
	}

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			// The names come from the Geocoder off the UI thread; the handler is called back on it.
			new Thread() {
				public void run() {
					if (!Geocoder.isPresent()) {
						return;
					}
					try {
						List<Address> list = new Geocoder(MyApplication.this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (list == null || list.isEmpty()) {
							return;
						}
						city = list.get(0).getLocality();
						province = list.get(0).getAdminArea();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								if (handler != null) {
									handler.onCityComplete();
								}
							}
						});
					} catch (IOException e) {
						Log.i("tfb", "geocoder: " + e);
					}
				}
			}.start();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
}
