package nu.draranor.inbrowser.lib.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

/**
 * SQL database helper to handle persistence of tabs saved to the tab-history.
 */
public class PersistenceDatabaseHandler extends SQLiteOpenHelper {

  /**
   * Raising this runs onUpgrade, which drops and recreates the table and discards all stored tabs.
   */
  private static final int DATABASE_VERSION = 1;

  private static final String DATABASE_NAME = "inbrowser";
  private static final String TABLE_HISTORY = "tabhistory";

  // Used to sync access to the database.
  private static Object syncObject = new Object();


  // Table TABLE_HISTORY Columns names
  private static final String TAB_ID = "tabid";
  private static final String TAB_URL = "url";
  private static final String TAB_TITLE = "title";
  private static final String TAB_DATE = "created";

  public PersistenceDatabaseHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // tabid is stored as UUID text without a unique constraint, so adding the same tab twice
    // creates two rows. id is the row key.
    String create = "CREATE TABLE " + TABLE_HISTORY + "(" +
        "id INTEGER PRIMARY KEY," +
        TAB_ID + " TEXT," +
        TAB_URL + " TEXT," +
        TAB_TITLE + " TEXT," +
        TAB_DATE + " INTEGER" +
        ")";
    db.execSQL(create);
  }

  /**
   * get*Database calls add one and close subtracts one. The helper itself closes only when the
   * count reaches zero.
   */
  private int openedConnections;

  @Override
  public SQLiteDatabase getReadableDatabase() {
    openedConnections++;
    return super.getReadableDatabase();
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    openedConnections++;
    return super.getWritableDatabase();
  }

  @Override
  public synchronized void close() {
    openedConnections--;
    // Each getReadableDatabase or getWritableDatabase call must be matched by one close here, or
    // the count never returns to zero.
    if (openedConnections == 0) {
      super.close();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // A failed upgrade is logged and not rethrown, so the open continues.
    try {
      clear(db);
    } catch (Exception e) {
      Log.e(PersistenceDatabaseHandler.class.getName(), "Error clearing run-in-background-history database", e);
    }
  }

  /**
   * A null db opens a writable one through the counting getter.
   */
  void clear(SQLiteDatabase db) throws Exception {
    if (db == null) {
      db = getWritableDatabase();
    }
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
    // Create tables again
    onCreate(db);
  }

  /**
   * Add one TabItem to the database.
   * @param tabItem the TabItem to add.
   * @throws Exception
   */
  void add(TabItem tabItem) throws Exception {
    // add, update, delete, contains and load share syncObject.
    synchronized (syncObject) {
      SQLiteDatabase db = this.getWritableDatabase();

      ContentValues values = new ContentValues();
      values.put(TAB_ID, tabItem.getTabId().toString());
      values.put(TAB_URL, tabItem.getUrl());
      values.put(TAB_TITLE, tabItem.getTitle());
      values.put(TAB_DATE, tabItem.getDateCreated());

      // Insert row
      db.insert(TABLE_HISTORY, null, values);
      // This closes the SQLiteDatabase handle, not the helper, so openedConnections is not
      // decremented here.
      db.close();
    }
  }

  /**
   * Update the TAB_URL and TAB_TITLE metadata of UUID.
   * @param uuid the UUID to update.
   * @param newUrl the new URL to replace the old with.
   * @param newTitle the new title to replace the old with.
   * @throws Exception
   */
  void update(UUID uuid, String newUrl, String newTitle) throws Exception {
    synchronized (syncObject) {
      SQLiteDatabase db = getWritableDatabase();

      ContentValues args = new ContentValues();
      args.put(TAB_URL, newUrl);
      args.put(TAB_TITLE, newTitle);
      // Changes every row carrying this tab id. If no row matches, nothing is inserted.
      db.update(TABLE_HISTORY, args,
          TAB_ID + " = ?", new String[] {uuid.toString()});
      db.close();
    }
  }

  /**
   * Deletes the TabId given, the tabitem to delete it referenced by the tabId.
   * @param tabId the TabId to delete.
   * @throws Exception
   */
  void delete(UUID tabId) throws Exception {
    synchronized (syncObject) {
      SQLiteDatabase db = getWritableDatabase();
      db.delete(TABLE_HISTORY, TAB_ID + " = ?",
          new String[] {tabId.toString()});
      db.close();
    }
  }

  /**
   * Check if the TabItem is already added to the database.
   * @param uuid the identifier to use when checking if the TabItem is already locally stored.
   * @return true if TabItem is stored locally, otherwise false.
   * @throws Exception
   */
  boolean contains(UUID uuid) throws Exception {
    synchronized (syncObject) {
      SQLiteDatabase db = this.getReadableDatabase();

      // UUID.toString yields only hex digits and hyphens, so the quoted literal is well formed.
      String selectQuery = "SELECT " + TAB_ID + " FROM " + TABLE_HISTORY + " WHERE " + TAB_ID + " = '" + uuid.toString() + "'";
      Cursor cursor = db.rawQuery(selectQuery, null);

      // True when at least one row matches.
      boolean found = cursor.moveToFirst(); // If any data has been found, then this is true.
      cursor.close();
      db.close();
      return found;
    }
  }

  /**
   * Retrieve all TabItems from the database table.
   * @return a set of found TabItems. This can be empty but never null.
   * @throws Exception
   */
  Set<TabItem> load() throws Exception {
    synchronized (syncObject) {
      // A HashSet keeps no row order and merges items that TabItem.equals treats as equal.
      Set<TabItem> tabItems = new HashSet<>();

      // Select All Query
      String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;

      SQLiteDatabase db = this.getWritableDatabase();
      Cursor cursor = db.rawQuery(selectQuery, null);

      // Looping through all rows and adding to list
      if (cursor.moveToFirst()) {
        do {
          // Start by getting the UUID and metadata from the specified cursor.
          String url = cursor.getString(cursor.getColumnIndexOrThrow(TAB_URL));
          String title = cursor.getString(cursor.getColumnIndexOrThrow(TAB_TITLE));
          // A malformed stored id makes UUID.fromString throw, which aborts the whole load.
          UUID uuid = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(TAB_ID)));

          // The date is read as a string and parsed. A null value throws NumberFormatException.
          long created = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(TAB_DATE)));

          // Add to the list of items.
          tabItems.add(new TabItem(url, title, created, uuid));
        } while (cursor.moveToNext());
      }

      cursor.close();
      db.close();

      return tabItems;
    }
  }

}
