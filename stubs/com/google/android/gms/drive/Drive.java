// Stand-in for Google Play services (not the real library): the Drive API's names.
package com.google.android.gms.drive;

public final class Drive {
	/**
	 * A plain string here, not the real Api object.
	 */
	public static final String API = "Drive.API";
	public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";

	private Drive() {
	}
}
