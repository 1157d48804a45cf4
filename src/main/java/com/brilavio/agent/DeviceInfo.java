/*
 * Reads the app label, the version name and the telephony device id from the given Context; each
 * call asks the platform afresh and nothing is cached.
 */
package com.brilavio.agent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Describes the wallet application and the device for the device info sent to the server.
 */
public final class DeviceInfo {

	/**
	 * @return the application's label
	 */
	public static String getName(final Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * @return the application's versionName, or null when the package cannot be read
	 */
	public static String getVersion(final Context context) {
		try {
			// Flags 0 ask for the basic PackageInfo; versionName can still be null when the
			// manifest declares none.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return the phone's device id; needs the phone-state permission
	 */
	public static String getImei(final Context context) {
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getDeviceId();
	}
}
