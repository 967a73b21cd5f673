package nu.draranor.inbrowser.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;

public abstract class PermissionUtil {

	public static String[] WRITE_EXTERNAL_STORAGE_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Checks if a permission is granted.
	 *
	 * @param activity    the activity to check for
	 * @param permissions the permissions to check for
	 * @return true if all permissions is granted else false
	 */
	public static boolean hasSelfPermission(Activity activity, String[] permissions) {
		// Below API 23 permissions are granted at install time, so this always reports true there.
		if (!isMNC()) {
			return true;
		}

		// Every permission must be granted. An empty array yields true.
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the android api is at least 23
	 *
	 * @return true if the android api is at least 23
	 */
	public static boolean isMNC() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

    /**
     * This request a permission to store data on the sd-card
     *
     * @param activity the activity to check for
     */
	public static void requestDownloadPermissions(Activity activity) {
		// LENGTH_INDEFINITE keeps the explanation on screen while the system dialog is open.
		Utils.showSnackBar(activity.getResources().getString(R.string.permission_download_explain, activity.getResources().getString(R.string.app_name)),
				Snackbar.LENGTH_INDEFINITE,
				null);
		// Request code 1 identifies this request in the activity's permission result callback.
		ActivityCompat.requestPermissions(activity, WRITE_EXTERNAL_STORAGE_PERMISSION, 1);
		Inbrowser.mStartingActivity = true;
	}
}
