// Stand-in for Google Play services (not the real library): whether the device has Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** SUCCESS when the package com.google.android.gms is installed, else SERVICE_MISSING. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Only checks that the package is installed; the real check also weighs its version
			// and whether it is enabled.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/** True for the codes a user fixes by installing, updating or enabling Play services. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/** A dialog that says what is wrong, or null for a code the user cannot fix. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		String problem = errorCode == ConnectionResult.SERVICE_MISSING ? "is not installed"
				: errorCode == ConnectionResult.SERVICE_DISABLED ? "is disabled" : "needs an update";
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("This game needs Google Play services, which " + problem + " on this device.")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
