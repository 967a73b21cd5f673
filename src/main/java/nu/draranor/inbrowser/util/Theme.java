/*
 * Applies the app's day/night theme at startup: from API 28 it follows the system, and from API 14
 * to 27 it applies the stored preference to AppCompat and, from API 20, mirrors it onto the system
 * UI mode service; below API 14 nothing is set.
 */
package nu.draranor.inbrowser.util;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import nu.draranor.inbrowser.lib.handler.PreferencesHandler;

public class Theme {
  public static void setDayNight(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // From API 28 the stored preference is ignored, and MODE_NIGHT_FOLLOW_SYSTEM always follows
      // the system.
      AppCompatDelegate.setDefaultNightMode(
          AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      AppCompatDelegate.setDefaultNightMode(PreferencesHandler.getInstance().getPrefThemeMode());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Maps the AppCompat preference to a UiModeManager mode: MODE_NIGHT_YES gives night, auto
        // or follow-system give the system's automatic mode, and any other value, such as
        // MODE_NIGHT_NO, gives day.
        int newMode = PreferencesHandler.getInstance().getPrefThemeMode() == AppCompatDelegate.MODE_NIGHT_YES ? UiModeManager.MODE_NIGHT_YES : ((PreferencesHandler.getInstance().getPrefThemeMode() != AppCompatDelegate.MODE_NIGHT_AUTO) &&
            (PreferencesHandler.getInstance().getPrefThemeMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) ? UiModeManager.MODE_NIGHT_NO : UiModeManager.MODE_NIGHT_AUTO;
        uiManager.setNightMode(newMode);
      }
    }
  }
}
