package nu.draranor.inbrowser.lib.handler;

import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;

import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.adapter.MenuAdapter;
import nu.draranor.inbrowser.lib.model.MenuModel;
import nu.draranor.inbrowser.lib.model.MenuModel.ClickListerner;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Tor;

/**
 * Constructs Menuitems and keeps reference to the NavigationDrawer.
 * This is because we have to close the drawer when clicking on menuactions.
 */
public class MenuHandler {

  private final Inbrowser inbrowser;
  private final DrawerLayout drawerLayout;
  /**
   * Insertion order is the drawer order. It runs start page, settings, help (skipped for
   * POCKETBROWSER), changelog, downloads, then the Tor entry when enabled.
   */
  private final List<MenuModel> menuItems = new LinkedList<>();

  public MenuHandler(final Inbrowser inbrowser, DrawerLayout drawerLayout) {
    this.inbrowser = inbrowser;
    this.drawerLayout = drawerLayout;
    // Add all known menuitems to a list and add an onClickListener to each.
    menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.startpage)), R.drawable.ic_home, new ClickListerner() {
      @Override
      public void onClick() {
        inbrowser.gotoStartUrl();
        // Every action navigates first and then closes the drawer.
        hideDrawer();
      }
    }));
    menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.settings)), R.drawable.ic_settings, new ClickListerner() {
      @Override
      public void onClick() {
        inbrowser.gotoPreferences();
        hideDrawer();
      }
    }));
    // We don't want to show any support information if we're using PocketBrowser.
    if (inbrowser.browserVersion != BrowserVersion.Version.POCKETBROWSER) {
      menuItems.add(new MenuModel(new SpannableString("InBrowser " + inbrowser.getString(R.string.help)), R.drawable.ic_help_circle, new ClickListerner() {
        @Override
        public void onClick() {
          inbrowser.gotoSupport();
          hideDrawer();
        }
      }));
    }
    menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.changelog)), R.drawable.ic_changelog, new ClickListerner() {
      @Override
      public void onClick() {
        inbrowser.gotoChangelog();
        hideDrawer();
      }
    }));
    menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.downloads)), R.drawable.ic_folder_download, new ClickListerner() {
      @Override
      public void onClick() {
        inbrowser.gotoDownloads();
        hideDrawer();
      }
    }));

    // Check if we should apply Tor-FAQ information to the menu.
    if (PreferencesHandler.getInstance().getprefTor().equals("forced") ||
        PreferencesHandler.getInstance().getprefTor().equals("enabled")) {

      // The Tor entry appears for "forced" or "enabled". Its text and colour reflect whether Orbot
      // was running when this handler was constructed, and are not refreshed later.
      String textToSet;
      int color;

      // Set the text and color depending on if Orbot is running or not.
      if (Tor.isOrbotRunning()) {
        textToSet = inbrowser.getString(R.string.orbot_tor_is_active);
        color = Color.parseColor("#00c853"); // Green
      } else {
        textToSet = inbrowser.getString(R.string.orbot_tor_is_inactive);
        color = Color.parseColor("#FF6E40"); // Red
      }
      SpannableString spannableString = new SpannableString(textToSet);
      // The colour span covers the whole label.
      spannableString.setSpan(new ForegroundColorSpan(color), 0, textToSet.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      menuItems.add(new MenuModel(spannableString, R.drawable.ic_tor, new ClickListerner() {
        @Override
        public void onClick() {
          inbrowser.gotoTorFaq();
          hideDrawer();
        }
      }));
    }
  }

  /**
   * Hides the Navigation Drawer if it's set.
   */
  public void hideDrawer() {
    // drawerLayout may be null, in which case the item actions only navigate.
    if (drawerLayout != null) {
      // Closes the drawer attached to the left edge.
      drawerLayout.closeDrawer(Gravity.LEFT);
    }
  }

  /**
   * Creates an adapter with all the current menu-items excluding Exit.
   * @return MenuAdapter with all menu items.
   */
  public MenuAdapter buildMenuAdapter() {
    // A local list that shadows the field, so the stored items are left unchanged.
    List<MenuModel> menuItems = new LinkedList<>();

    // Build a list of menuitems without the Exit menuitem.
    for (MenuModel menuModel : this.menuItems) {
      // Skips any item whose title equals the exit string.
      if (menuModel.getTitle().equals(inbrowser.getString(R.string.exit))) {
        continue;
      }
      menuItems.add(menuModel);
    }

    // Create a new adapter.
    return new MenuAdapter(inbrowser, R.layout.menu_item, menuItems);
  }
}
