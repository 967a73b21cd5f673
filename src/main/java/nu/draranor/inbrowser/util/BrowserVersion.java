package nu.draranor.inbrowser.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * This class holds information about the version, it also returns information
 * about the type of version that is loaded.
 *
 */

public class BrowserVersion {

    /**
     * Each constant carries a short tag that toString returns in place of the constant name, for
     * example "pb" for POCKETBROWSER.
     */
    public enum Version //This is the version type enum.
    {
        BETA("beta"),
        POCKETBROWSER("pb"),
        FULL("full");
        private String tag;

        Version(String tag) {
            this.tag = tag;
        }

        public String toString() {
            return tag;
        }
    }

    private static Version version; //this holds the version type.

    private static String versionname; //the versionname
    private static String versionnumber; //the version number

    /**
     * This set the versionname
     *
     * @param versionname the versionname
     */
    public static void setVersionname(String versionname) {
        BrowserVersion.versionname = versionname;
    }

    /**
     * This returns the versionname
     *
     * @return the versionname
     */
    public static String getVersionname() {
        return versionname;
    }

    /**
     * This set the version number
     *
     * @param versionnumber the version number
     */
    public static void setVersionNumber(String versionnumber) {
        BrowserVersion.versionnumber = versionnumber;
    }

    /**
     * This return the version number
     *
     * @return the version number
     */
    public static String getVersionNumber() {
        return versionnumber;
    }

    /**
     * This is the init of the version class this sets the version information based on the packagename.
     *
     * @param context the context used to read the package information.
     */
    @SuppressLint("DefaultLocale")
    public static void Initalize(Context context) {
        // The package name is lowercased before matching, so any casing of "beta" or "pocket"
        // counts. "beta" is tested first, so a name holding both words becomes BETA. Any other
        // name falls back to FULL.
        if (context.getPackageName().toLowerCase().contains("beta")) {
            version = Version.BETA;
            setVersionname("InBrowser Beta");
        } else if (context.getPackageName().toLowerCase().contains("pocket")) {
            version = Version.POCKETBROWSER;
            setVersionname("PocketBrowser");
        } else {
            version = Version.FULL;
            setVersionname("InBrowser");
        }

        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The number is built as name plus code in brackets, for example "2.1 (45)". If the
            // lookup throws, the previous number stays (null if never set) and the failure is only
            // logged.
            setVersionNumber(pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (Exception e) {
            Log.d("IB", e.getMessage());
        }
    }

    /**
     * This return version which is to say the type of version that is loaded.
     *
     * @return version type flag.
     */
    public static Version getVersion() {
        // version is set only by Initalize, so any call made before it throws here.
        if (version == null)
            throw new IllegalStateException("Please initalize BrowserVersion first before using it");
        return version;
    }
}
