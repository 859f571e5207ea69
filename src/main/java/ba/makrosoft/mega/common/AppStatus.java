package ba.makrosoft.mega.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Process-wide singleton. getInstance only overwrites the static context with the application
 * context of the one given, and each check uses the Context passed in to it.
 */
public class AppStatus {

	private static AppStatus instance = new AppStatus();
	static Context context;
	ConnectivityManager connectivityManager;
	/**
	 * connected keeps the last result, so when a check throws, the value from the previous
	 * successful check is returned.
	 */
	boolean connected = false;
	NetworkInfo wifiInfo;
	NetworkInfo mobileInfo;

	public static AppStatus getInstance(Context ctx) {
		context = ctx.getApplicationContext();
		return instance;
	}

	public boolean isOnline(Context con) {
		try {
			connectivityManager = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			connected = networkInfo != null && networkInfo.isAvailable()
					&& networkInfo.isConnected();
			return connected;

		} catch (Exception e) {
			System.out
					.println("CheckConnectivity Exception: " + e.getMessage());
			Log.v("connectivity", e.toString());
		}
		return connected;
	}
	
	public boolean isWiFiOnline(Context con){
		try {
			connectivityManager = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			  // If the device has no Wi-Fi network info, Wi-Fi counts as offline.
			  NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			  connected = mWifi != null && mWifi.isConnected();
			  
		      return connected;
		} catch (Exception e) {
			Log.v("connectivity", e.toString());
		}
		return connected;
	}
}
