/*
 * Keeps device configurations, language items, OBD language items and packages in a local SQLite
 * database, one table per kind, by copying each model object into ContentValues on write and back
 * out of Cursor rows on read. onCreate builds all four tables for a new database file, and onOpen
 * checks on every open that the package table has its country column and that the OBD language
 * table exists, rebuilding or adding them if not. Each kind has add, get-by-key, list, update and
 * delete methods. Reads take columns by position, so every mapping depends on the column order in
 * the CREATE statements. Status values are stored as enum constant names and read back with
 * valueOf.
 */
package nl.peldevel.servicetoolapp.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.util.storage.data.ConfigItem;
import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.LanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.ObdLanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;

/**
 * Each method gets its database from SQLiteOpenHelper's getReadableDatabase or getWritableDatabase
 * and closes only its cursor, never the database.
 */
public class PersistentContentStorageImpl extends SQLiteOpenHelper implements PersistentContentStorage {

    /**
     * Because this stays 1 and onUpgrade is empty, onOpen is where an existing database gets the
     * package country column and the OBD language table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * SQLiteOpenHelper uses this as the database file name in the app's database directory.
     */
    private static final String DATABASE_NAME = "ApplicationContent";

    // Column names
    private static final String KEY_DEVICE_ID            = "device_id";
    private static final String KEY_DEVICE_NAME          = "device_name";
    private static final String KEY_SIZE                 = "size";
    private static final String KEY_DOWNLOADED           = "downloaded";
    private static final String KEY_UPDATED              = "updated";
    private static final String KEY_REMOTE_URL           = "remote_url";
    private static final String KEY_LOCAL_URL            = "local_url";
    private static final String KEY_LAST_CHANGED_DATE    = "last_changed_date";
    private static final String KEY_STATUS               = "status";
    /**
     * Only the package table uses this column; the two language tables are keyed by
     * KEY_LANGUAGE_ID instead.
     */
    private static final String KEY_LANGUAGE             = "language";
    private static final String KEY_LANGUAGE_ID          = "language_id";
    private static final String KEY_DF                   = "df";
    private static final String KEY_DU                   = "du";
    /**
     * Part of the package primary key; onOpen rebuilds the package table when this column is
     * missing.
     */
    private static final String KEY_COUNTRY              = "country";

    // Table names
    private static final String TABLE_DEVICE_CONFIG      = "device_config";
    private static final String TABLE_LANGUAGE           = "language";
    private static final String TABLE_OBD_LANGUAGE       = "obd_language";
    /**
     * Keyed by five columns together; see createPackageTable.
     */
    private static final String TABLE_PACKAGE            = "package";

    /**
     * No database is opened here; SQLiteOpenHelper opens it on the first getReadableDatabase or
     * getWritableDatabase call, which is when onCreate and onOpen run.
     */
    public PersistentContentStorageImpl(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; IF NOT EXISTS keeps each statement
     * harmless if a table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order here is the order that getDeviceConfiguration reads by index and that
        // getAllDeviceConfigurations gets from SELECT *; reordering columns breaks both mappings.
        String CREATE_DEVICE_CONFIG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DEVICE_CONFIG + "("
                + KEY_DEVICE_ID + " TEXT PRIMARY KEY, "
                + KEY_REMOTE_URL + " TEXT, "
                + KEY_LOCAL_URL + " TEXT, "
                + KEY_LAST_CHANGED_DATE + " TEXT, "
                + KEY_STATUS + " STRING)";

        String CREATE_LANGUAGE_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LANGUAGE + "("
                + KEY_LANGUAGE_ID + " TEXT PRIMARY KEY, "
                + KEY_REMOTE_URL + " TEXT, "
                + KEY_LOCAL_URL + " TEXT, "
                + KEY_LAST_CHANGED_DATE + " TEXT, "
                + KEY_STATUS + " STRING)";


        db.execSQL(CREATE_DEVICE_CONFIG_TABLE);
        db.execSQL(CREATE_LANGUAGE_ITEM_TABLE);

        // These two tables are built through helpers because onOpen rebuilds them with the same
        // statements.
        createObdLanguageTable(db);
        createPackageTable(db);
    }

    /**
     * Does nothing; with DATABASE_VERSION unchanged no upgrade is requested, and schema repair
     * lives in onOpen.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs on every open, after onCreate for a new file, so on a fresh database both checks find
     * what they look for and change nothing.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite's ALTER TABLE cannot change a primary key, so a package table without country is
        // dropped, losing all its rows, and recreated empty with the five-column key.
        if (!columnExists(db, TABLE_PACKAGE, KEY_COUNTRY)) {
            db.execSQL("DROP TABLE " + TABLE_PACKAGE + ";");
            createPackageTable(db);
        }

        // Adds the OBD language table to any database that lacks it, leaving the other tables
        // untouched.
        if (!tableExists(db, TABLE_OBD_LANGUAGE)) {
            createObdLanguageTable(db);
        }
    }

    /**
     * The composite key lets one device_id, df and du combination hold a separate row per language
     * and country; inserting the same five values again fails.
     */
    private void createPackageTable(SQLiteDatabase db) {
        // Column order must match indices 0 to 12 in packageFromCursor, because getAllPackages and
        // the filtered lists read SELECT * by position.
        final String CREATE_PACKAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PACKAGE + "("
                + KEY_DEVICE_ID + " TEXT, "
                + KEY_DF + " TEXT, "
                + KEY_DU + " TEXT, "
                + KEY_LANGUAGE + " TEXT, "
                + KEY_COUNTRY + " TEXT, "
                + KEY_DEVICE_NAME + " TEXT, "
                + KEY_REMOTE_URL + " TEXT, "
                + KEY_LOCAL_URL + " TEXT, "
                + KEY_LAST_CHANGED_DATE + " TEXT, "
                + KEY_SIZE + " INTEGER, "
                + KEY_DOWNLOADED + " INTEGER, "
                + KEY_STATUS + " STRING, "
                + KEY_UPDATED + " INTEGER, "
                + " PRIMARY KEY ("
                    + KEY_DEVICE_ID + ", "
                    + KEY_DF + ", "
                    + KEY_DU + ", "
                    + KEY_LANGUAGE + ", "
                    + KEY_COUNTRY
                + ") "
                + ")";
        db.execSQL(CREATE_PACKAGE_TABLE);
    }

    /**
     * Same layout as the language table, so OBD items map with the same column indices.
     */
    private void createObdLanguageTable(SQLiteDatabase db) {
        String CREATE_OBD_LANGUAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_OBD_LANGUAGE + "("
                + KEY_LANGUAGE_ID + " TEXT PRIMARY KEY, "
                + KEY_REMOTE_URL + " TEXT, "
                + KEY_LOCAL_URL + " TEXT, "
                + KEY_LAST_CHANGED_DATE + " TEXT, "
                + KEY_STATUS + " STRING)";
        db.execSQL(CREATE_OBD_LANGUAGE_TABLE);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new device configuration
    @Override
    public void addDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        // Plain insert: SQLiteDatabase.insert returns -1 instead of throwing when the device_id
        // already exists, and since that result is ignored, the old row stays and the caller is
        // not told.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID, deviceConfiguration.getDeviceId());
        values.put(KEY_REMOTE_URL, deviceConfiguration.getRemoteUrl());
        values.put(KEY_LOCAL_URL, deviceConfiguration.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, deviceConfiguration.getLastChangedDate());
        // Status is stored as its enum constant name; a null status throws a NullPointerException
        // here before anything is written.
        values.put(KEY_STATUS, deviceConfiguration.getStatus().name());

        // Inserting Row
        db.insert(TABLE_DEVICE_CONFIG, null, values);
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration(String id) {
        // The query filters on the primary key, so the cursor holds zero or one row.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_DEVICE_CONFIG, new String[]{
                        KEY_DEVICE_ID,
                        KEY_REMOTE_URL,
                        KEY_LOCAL_URL,
                        KEY_LAST_CHANGED_DATE,
                        KEY_STATUS
                }
                , KEY_DEVICE_ID + "=?",
                new String[]{id},
                null,
                null,
                null,
                null
        );

        // On an empty cursor moveToFirst fails and isAfterLast reports true, so an unknown id
        // returns null.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
        deviceConfiguration.setDeviceId(cursor.getString(0));
        deviceConfiguration.setRemoteUrl(cursor.getString(1));
        deviceConfiguration.setLocalUrl(cursor.getString(2));
        deviceConfiguration.setLastChangedDate(cursor.getString(3));
        // valueOf throws if the stored text is not a Status constant name, for example a NULL
        // status column.
        deviceConfiguration.setStatus(ConfigItem.Status.valueOf(cursor.getString(4)));

        cursor.close();

        return deviceConfiguration;
    }

    @Override
    public List<DeviceConfiguration> getAllDeviceConfigurations() {
        List<DeviceConfiguration> deviceConfigurationList = new ArrayList<>();

        // SELECT * returns columns in table order, which the indices below rely on; an empty table
        // gives an empty list.
        String selectQuery = "SELECT  * FROM " + TABLE_DEVICE_CONFIG;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
                deviceConfiguration.setDeviceId(cursor.getString(0));
                deviceConfiguration.setRemoteUrl(cursor.getString(1));
                deviceConfiguration.setLocalUrl(cursor.getString(2));
                deviceConfiguration.setLastChangedDate(cursor.getString(3));
                deviceConfiguration.setStatus(ConfigItem.Status.valueOf(cursor.getString(4)));

                deviceConfigurationList.add(deviceConfiguration);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return deviceConfigurationList;
    }

    @Override
    public int updateDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (deviceConfiguration.getDeviceId() != null) {
            values.put(KEY_DEVICE_ID, deviceConfiguration.getDeviceId());
        }
        if (deviceConfiguration.getRemoteUrl() != null) {
            values.put(KEY_REMOTE_URL, deviceConfiguration.getRemoteUrl());
        }
        if (deviceConfiguration.getLocalUrl() != null) {
            values.put(KEY_LOCAL_URL, deviceConfiguration.getLocalUrl());
        }
        if (deviceConfiguration.getLastChangedDate() != null) {
            values.put(KEY_LAST_CHANGED_DATE, deviceConfiguration.getLastChangedDate());
        }
        if (deviceConfiguration.getStatus() != null) {
            values.put(KEY_STATUS, deviceConfiguration.getStatus().name());
        }

        // updating row
        return db.update(TABLE_DEVICE_CONFIG, values, KEY_DEVICE_ID + " = ?",
                new String[]{deviceConfiguration.getDeviceId()});

    }

    // Deleting a device configuration
    @Override
    public void deleteDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        // Matches on device id alone; the object's other fields play no part.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DEVICE_CONFIG, KEY_DEVICE_ID + " = ?",
                new String[]{deviceConfiguration.getDeviceId()});
    }

    // Adding new language item
    @Override
    public void addLanguageItem(LanguageItem item) {
        // Same insert rules as addDeviceConfiguration: a duplicate language_id makes insert return
        // -1, the old row stays, and a null status throws.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LANGUAGE_ID, item.getLanguageId());
        values.put(KEY_REMOTE_URL, item.getRemoteUrl());
        values.put(KEY_LOCAL_URL, item.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, item.getLastChangedDate());
        values.put(KEY_STATUS, item.getStatus().name());

        // Inserting Row
        db.insert(TABLE_LANGUAGE, null, values);
    }

    @Override
    public LanguageItem getLanguageItem(String languageId) {
        // Looks up by primary key, returning null when no row matches, with the same Status
        // valueOf rules as getDeviceConfiguration.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_LANGUAGE, new String[]{
                        KEY_LANGUAGE_ID,
                        KEY_REMOTE_URL,
                        KEY_LOCAL_URL,
                        KEY_LAST_CHANGED_DATE,
                        KEY_STATUS
                }
                , KEY_LANGUAGE_ID + "=?",
                new String[]{languageId},
                null,
                null,
                null,
                null
        );

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        LanguageItem item = new LanguageItem();
        item.setLanguageId(cursor.getString(0));
        item.setRemoteUrl(cursor.getString(1));
        item.setLocalUrl(cursor.getString(2));
        item.setLastChangedDate(cursor.getString(3));
        item.setStatus(ConfigItem.Status.valueOf(cursor.getString(4)));

        cursor.close();

        return item;
    }

    @Override
    public List<LanguageItem> getAllLanguageItems() {
        List<LanguageItem> languageItemList = new ArrayList<>();

        // Reads by position from SELECT *, so it depends on the column order in
        // CREATE_LANGUAGE_ITEM_TABLE.
        String selectQuery = "SELECT  * FROM " + TABLE_LANGUAGE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                LanguageItem item = new LanguageItem();
                item.setLanguageId(cursor.getString(0));
                item.setRemoteUrl(cursor.getString(1));
                item.setLocalUrl(cursor.getString(2));
                item.setLastChangedDate(cursor.getString(3));
                item.setStatus(ConfigItem.Status.valueOf(cursor.getString(4)));

                languageItemList.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return languageItemList;
    }

    @Override
    public int updateLanguageItem(LanguageItem languageItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (languageItem.getLanguageId() != null) {
            values.put(KEY_LANGUAGE_ID, languageItem.getLanguageId());
        }
        if (languageItem.getRemoteUrl() != null) {
            values.put(KEY_REMOTE_URL, languageItem.getRemoteUrl());
        }
        if (languageItem.getLocalUrl() != null) {
            values.put(KEY_LOCAL_URL, languageItem.getLocalUrl());
        }
        if (languageItem.getLastChangedDate() != null) {
            values.put(KEY_LAST_CHANGED_DATE, languageItem.getLastChangedDate());
        }
        if (languageItem.getStatus() != null) {
            values.put(KEY_STATUS, languageItem.getStatus().name());
        }

        // updating row
        return db.update(TABLE_LANGUAGE, values, KEY_LANGUAGE_ID + " = ?",
                new String[]{languageItem.getLanguageId()});

    }

    // Deleting a language item
    @Override
    public void deleteLanguageItem(LanguageItem languageItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by language id only.
        db.delete(TABLE_LANGUAGE, KEY_LANGUAGE_ID + " = ?",
                new String[]{languageItem.getLanguageId()});
    }

    // Adding new obd language item
    @Override
    public void addObdLanguageItem(ObdLanguageItem item) {
        // Writes to the OBD language table with the same rules as addLanguageItem.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LANGUAGE_ID, item.getLanguageId());
        values.put(KEY_REMOTE_URL, item.getRemoteUrl());
        values.put(KEY_LOCAL_URL, item.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, item.getLastChangedDate());
        values.put(KEY_STATUS, item.getStatus().name());

        // Inserting Row
        db.insert(TABLE_OBD_LANGUAGE, null, values);
    }

    @Override
    public ObdLanguageItem getObdLanguageItem(String languageId) {
        // Mirrors getLanguageItem against the OBD language table.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_OBD_LANGUAGE, new String[]{
                        KEY_LANGUAGE_ID,
                        KEY_REMOTE_URL,
                        KEY_LOCAL_URL,
                        KEY_LAST_CHANGED_DATE,
                        KEY_STATUS
                }
                , KEY_LANGUAGE_ID + "=?",
                new String[]{languageId},
                null,
                null,
                null,
                null
        );

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        ObdLanguageItem item = new ObdLanguageItem();
        item.setLanguageId(cursor.getString(0));
        item.setRemoteUrl(cursor.getString(1));
        item.setLocalUrl(cursor.getString(2));
        item.setLastChangedDate(cursor.getString(3));
        item.setStatus(ConfigItem.Status.valueOf(cursor.getString(4)));

        cursor.close();

        return item;
    }

    @Override
    public List<ObdLanguageItem> getAllObdLanguageItems() {
        List<ObdLanguageItem> obdLanguageItemList = new ArrayList<>();

        // Column positions come from createObdLanguageTable, which uses the same order as the
        // language table.
        String selectQuery = "SELECT  * FROM " + TABLE_OBD_LANGUAGE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ObdLanguageItem item = new ObdLanguageItem();
                item.setLanguageId(cursor.getString(0));
                item.setRemoteUrl(cursor.getString(1));
                item.setLocalUrl(cursor.getString(2));
                item.setLastChangedDate(cursor.getString(3));
                item.setStatus(ConfigItem.Status.valueOf(cursor.getString(4)));

                obdLanguageItemList.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return obdLanguageItemList;
    }

    @Override
    public int updateObdLanguageItem(ObdLanguageItem languageItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (languageItem.getLanguageId() != null) {
            values.put(KEY_LANGUAGE_ID, languageItem.getLanguageId());
        }
        if (languageItem.getRemoteUrl() != null) {
            values.put(KEY_REMOTE_URL, languageItem.getRemoteUrl());
        }
        if (languageItem.getLocalUrl() != null) {
            values.put(KEY_LOCAL_URL, languageItem.getLocalUrl());
        }
        if (languageItem.getLastChangedDate() != null) {
            values.put(KEY_LAST_CHANGED_DATE, languageItem.getLastChangedDate());
        }
        if (languageItem.getStatus() != null) {
            values.put(KEY_STATUS, languageItem.getStatus().name());
        }

        // updating row
        return db.update(TABLE_OBD_LANGUAGE, values, KEY_LANGUAGE_ID + " = ?",
                new String[]{languageItem.getLanguageId()});

    }

    // Deleting an obd language item
    @Override
    public void deleteObdLanguageItem(ObdLanguageItem languageItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by language id only.
        db.delete(TABLE_OBD_LANGUAGE, KEY_LANGUAGE_ID + " = ?",
                new String[]{languageItem.getLanguageId()});
    }

    @Override
    public void addPackage(Package packageItem) {
        // A null key column is allowed by the table definition, but the lookups and deletes
        // compare with =, which never matches NULL, so such a row can only be reached through
        // getAllPackages.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID, packageItem.getDeviceId());
        values.put(KEY_DF, packageItem.getDf());
        values.put(KEY_DU, packageItem.getDu());
        values.put(KEY_LANGUAGE, packageItem.getLanguage());
        values.put(KEY_COUNTRY, packageItem.getCountry());
        values.put(KEY_DEVICE_NAME, packageItem.getDeviceName());
        values.put(KEY_REMOTE_URL, packageItem.getRemoteUrl());
        values.put(KEY_LOCAL_URL, packageItem.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, packageItem.getLastChangedDate());
        values.put(KEY_SIZE, packageItem.getSize());
        values.put(KEY_DOWNLOADED, packageItem.getDownloaded());
        // A null status throws here before the insert, and an existing five-column key makes
        // insert return -1 with the result ignored.
        values.put(KEY_STATUS, packageItem.getStatus().name());

        // SQLite has no boolean type, so updated is stored as 1 for true and 0 for both false and
        // null.
        if (packageItem.isUpdated() == null) {
            values.put(KEY_UPDATED, 0);
        } else {
            if (packageItem.isUpdated()) {
                values.put(KEY_UPDATED, 1);
            } else {
                values.put(KEY_UPDATED, 0);
            }
        }

        // Inserting Row
        db.insert(TABLE_PACKAGE, null, values);
    }

    @Override
    public Package getPackage(String deviceId, String df, String du, String language, String country) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;
        if (deviceId == null || df == null || du == null) {
            return null;
        }

        // The projection lists every column in table order, so packageFromCursor's indices fit
        // this cursor just as they fit SELECT *.
        cursor = db.query(TABLE_PACKAGE, new String[]{
                        KEY_DEVICE_ID,
                        KEY_DF,
                        KEY_DU,
                        KEY_LANGUAGE,
                        KEY_COUNTRY,
                        KEY_DEVICE_NAME,
                        KEY_REMOTE_URL,
                        KEY_LOCAL_URL,
                        KEY_LAST_CHANGED_DATE,
                        KEY_SIZE,
                        KEY_DOWNLOADED,
                        KEY_STATUS,
                        KEY_UPDATED
                }
                , KEY_DEVICE_ID + "=? AND " + KEY_DF + "=? AND " + KEY_DU + "=? AND " + KEY_LANGUAGE + "=? AND " + KEY_COUNTRY + "=?",
                new String[]{deviceId, df, du, language, country},
                null,
                null,
                null,
                null
        );

        // return null if no record found
        if (cursor != null && !cursor.moveToFirst()) {
            // Reached only for an empty result; otherwise moveToFirst has already put the cursor
            // on the single matching row.
            cursor.close();
            return null;
        }

        // The five-column primary key means at most one row can match, so only the first row is
        // read.
        Package packageItem = packageFromCursor(cursor);

        cursor.close();

        return packageItem;
    }

    @Override
    public List<Package> getAllPackages() {

        List<Package> packageList = new ArrayList<>();

        // Every row is mapped through packageFromCursor, so all rows share its NULL-to-0 and
        // Status rules.
        String selectQuery = "SELECT  * FROM " + TABLE_PACKAGE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Package packageItem = packageFromCursor(cursor);

                packageList.add(packageItem);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return packageList;
    }

    @Override
    public List<Package> getAllPackagesForLanguageAndCountry(String language, String country) {


        List<Package> packageList = new ArrayList<>();

        // Exact match on both values, for example language "nl" with country "BE" returns only
        // rows with exactly that pair; rows with a NULL language or country never match.
        String selectQuery = "SELECT  * FROM " + TABLE_PACKAGE + " WHERE language = ? AND country = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{language, country});

        if (cursor.moveToFirst()) {
            do {
                Package packageItem = packageFromCursor(cursor);

                packageList.add(packageItem);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return packageList;
    }

    @Override
    public List<Package> getAllPackagesWithoutLanguageOrCountry(String language, String country) {

        List<Package> packageList = new ArrayList<>();

        // Both columns must differ: with "nl" and "NL", a row ("nl", "BE") is left out because its
        // language is equal, a row ("en", "BE") is returned, and a row with a NULL in either
        // column is left out because != on NULL is not true in SQL.
        String selectQuery = "SELECT  * FROM " + TABLE_PACKAGE + " WHERE language != ? AND country != ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{language, country});

        if (cursor.moveToFirst()) {
            do {
                Package packageItem = packageFromCursor(cursor);

                packageList.add(packageItem);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return packageList;
    }

    @Override
    public int updatePackage(Package packageItem) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (packageItem.getDeviceId() != null) {
            values.put(KEY_DEVICE_ID, packageItem.getDeviceId());
        }
        if (packageItem.getDf() != null) {
            values.put(KEY_DF, packageItem.getDf());
        }
        if (packageItem.getDu() != null) {
            values.put(KEY_DU, packageItem.getDu());
        }
        if (packageItem.getLanguage() != null) {
            values.put(KEY_LANGUAGE, packageItem.getLanguage());
        }
        if (packageItem.getCountry() != null) {
            values.put(KEY_COUNTRY, packageItem.getCountry());
        }
        if (packageItem.getDeviceName() != null) {
            values.put(KEY_DEVICE_NAME, packageItem.getDeviceName());
        }
        if (packageItem.getRemoteUrl() != null) {
            values.put(KEY_REMOTE_URL, packageItem.getRemoteUrl());
        }
        if (packageItem.getLocalUrl() != null) {
            values.put(KEY_LOCAL_URL, packageItem.getLocalUrl());
        }
        if (packageItem.getLastChangedDate() != null) {
            values.put(KEY_LAST_CHANGED_DATE, packageItem.getLastChangedDate());
        }
        if (packageItem.getSize() != null) {
            values.put(KEY_SIZE, packageItem.getSize());
        }
        if (packageItem.getDownloaded() != null) {
            values.put(KEY_DOWNLOADED, packageItem.getDownloaded());
        }
        if (packageItem.getStatus() != null) {
            values.put(KEY_STATUS, packageItem.getStatus().name());
        }
        // null leaves the updated column as stored, while true and false write 1 and 0; addPackage
        // writes 0 for null.
        if (packageItem.isUpdated() != null) {
            if (packageItem.isUpdated()) {
                values.put(KEY_UPDATED, 1);
            } else {
                values.put(KEY_UPDATED, 0);
            }
        }

        // updating row
        return db.update(TABLE_PACKAGE, values, KEY_DEVICE_ID + " = ? AND " + KEY_DF + " = ? AND " + KEY_DU + " = ? AND " + KEY_LANGUAGE + " = ? AND "+ KEY_COUNTRY + " = ?",
                new String[]{packageItem.getDeviceId(), packageItem.getDf(), packageItem.getDu(), packageItem.getLanguage(), packageItem.getCountry()});

    }

    @Override
    public void deletePackage(Package packageItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        // All five key fields must match for a row to be deleted.
        db.delete(TABLE_PACKAGE, KEY_DEVICE_ID + " = ? AND " + KEY_DF + " = ? AND " + KEY_DU + " = ? AND " + KEY_LANGUAGE + " = ? AND "+ KEY_COUNTRY + " = ?",
                new String[]{packageItem.getDeviceId(), packageItem.getDf(), packageItem.getDu(), packageItem.getLanguage(), packageItem.getCountry()});
    }

    /**
     * Reads the column names of the result, which exist even when the table is empty; the table
     * must exist, otherwise rawQuery throws.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        // LIMIT 0,1 keeps this to at most one row, since only the column list is needed.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0,1", null);

        // getColumnIndex gives -1 for a name that is not in the result.
        int index = cursor.getColumnIndex(columnName);
        cursor.close();
        return index != -1;
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // sqlite_master has a row for the table and one for each of its indexes, all with the same
        // tbl_name, so DISTINCT collapses them and any count above zero means the table exists.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Indices 0 to 12 follow createPackageTable's column order, so the cursor must come from
     * SELECT * or from getPackage's projection; getInt returns 0 for a NULL size or downloaded
     * value.
     */
    private Package packageFromCursor(Cursor cursor) {
        Package packageItem = new Package();
        packageItem.setDeviceId(cursor.getString(0));
        packageItem.setDf(cursor.getString(1));
        packageItem.setDu(cursor.getString(2));
        packageItem.setLanguage(cursor.getString(3));
        packageItem.setCountry(cursor.getString(4));
        packageItem.setDeviceName(cursor.getString(5));
        packageItem.setRemoteUrl(cursor.getString(6));
        packageItem.setLocalUrl(cursor.getString(7));
        packageItem.setLastChangedDate(cursor.getString(8));
        packageItem.setSize(cursor.getInt(9));
        packageItem.setBytesDownloaded(cursor.getInt(10));
        packageItem.setStatus(ConfigItem.Status.valueOf(cursor.getString(11)));
        // Stored 1 becomes true, while 0 and NULL become false, so a package inserted with updated
        // null reads back as false.
        packageItem.setUpdated(cursor.getInt(12) > 0);

        return packageItem;
    }
}
