/*
 * Restarts GpsTrackingService when a broadcast arrives, but only if the private "gpsTracking"
 * preference is true. A missing preference counts as false.
 */
package com.solletra.solletra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GpsReceiverRestart extends BroadcastReceiver
{
	private static final String TAG = "BOOMBOOMTESTGPS";

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
			"SolletraPreferences", Context.MODE_PRIVATE);
		Boolean running = sharedPreferences.getBoolean("gpsTracking", false);

		if (running) {
			Intent startIntent = new Intent(context, GpsTrackingService.class);
			context.startService(startIntent);
		}
	}
}
