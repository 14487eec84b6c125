// Stand-in for Google Play services' GoogleApiAvailability, which this machine can't have: it checks
// whether the services package is installed and posts a plain notification for an error.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance () {
		return instance;
	}

	//0 when Play services is installed, else 1 (service missing)
	public int isGooglePlayServicesAvailable (Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return 0;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	//Missing, needing an update or disabled: the user can install, update or enable it
	public boolean isUserResolvableError (int error) {
		return error >= 1 && error <= 3;
	}

	public void showErrorNotification (Context context, int error) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel("play_services", "Google Play services",
			NotificationManager.IMPORTANCE_DEFAULT));
		manager.notify(error, new Notification.Builder(context, "play_services")
			.setSmallIcon(android.R.drawable.stat_sys_warning)
			.setContentTitle("Google Play services")
			.setContentText("Google Play services is unavailable (error " + error + ")").build());
	}
}
