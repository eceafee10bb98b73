package Extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sign-in helpers of CRunGPGConnect: resolving a failed connection and reporting a sign-in screen
 * that came back without success.
 */
public class BaseGameUtils
{
	/**
	 * Starts the result's resolution for result and answers true when it has one. Without one, it
	 * shows Play services' error dialog for the code, or the fallback message when Play services
	 * have no dialog for it, and answers false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage)
	{
		// With a resolution, no dialog is shown. The answer comes back through onActivityResult
		// with requestCode.
		if (result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(activity, requestCode);
				return true;
			}
			catch (IntentSender.SendIntentException e)
			{
				// The resolution could not be started: try to connect again.
				client.connect();
				return false;
			}
		}
		// Play services give no dialog for some codes; the fallback message then keeps the user
		// from seeing nothing.
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, requestCode);
		if (dialog == null)
			dialog = makeSimpleDialog(activity, fallbackErrorMessage);
		dialog.show();
		return false;
	}

	/** Shows the error description, a string resource, after a failed sign-in screen. */
	public static void showActivityResultError(Activity activity, int requestCode, int resultCode,
			int errorDescriptionResId)
	{
		// The message depends only on errorDescriptionResId, whatever the request and result
		// codes.
		makeSimpleDialog(activity, activity.getString(errorDescriptionResId)).show();
	}

	private static Dialog makeSimpleDialog(Activity activity, String text)
	{
		return new AlertDialog.Builder(activity).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}
}
