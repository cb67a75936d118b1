/*
 * SQLite-backed implementation of ContentDao that keeps content records in four tables:
 * device_config, language, obd_language and package. onCreate builds all four tables on a fresh
 * database. onOpen runs on every open and adjusts an existing schema: it rebuilds package when
 * that table lacks the country column, and adds obd_language when it is missing. Each DAO method
 * gets the database from the helper and maps one model object to ContentValues or from a Cursor by
 * fixed column positions. Install states are stored by enum name and parsed back with valueOf.
 */
package nl.peldevel.servicetoolapp.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareDownload;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareUpdate;
import nl.peldevel.servicetoolapp.util.firmware.model.Installation;
import nl.peldevel.servicetoolapp.util.firmware.model.KeyedFirmwareItem;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;

public class ContentDatabase extends SQLiteOpenHelper implements ContentDao {
    /**
     * With the version fixed at 1, onUpgrade is not reached, and the schema adjustments are made
     * in onOpen.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ApplicationContent";

    /**
     * Only records name and version; no file is opened until the first getReadableDatabase or
     * getWritableDatabase call, which then runs onCreate for a new file and onOpen on every open.
     */
    public ContentDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // device_id is the only key, so a second row with the same id cannot be inserted; status
        // holds an InstallState constant name.
        String CREATE_FIRMWARE_TABLE = "CREATE TABLE IF NOT EXISTS device_config(device_id TEXT PRIMARY KEY, remote_url TEXT, local_url TEXT, last_changed_date TEXT, status STRING)";
        String CREATE_LANGUAGE_TABLE = "CREATE TABLE IF NOT EXISTS language(language_id TEXT PRIMARY KEY, remote_url TEXT, local_url TEXT, last_changed_date TEXT, status STRING)";

        db.execSQL(CREATE_FIRMWARE_TABLE);
        db.execSQL(CREATE_LANGUAGE_TABLE);

        // These two tables are also created from onOpen, so their definitions live in shared
        // helpers to keep both paths identical.
        createObdLanguageTable(db);
        createPackageTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // A package table lacking the country column is dropped, losing all its rows, and rebuilt
        // with the current columns and five-part key; after onCreate the table already has
        // country, so the check passes.
        if (!hasColumn(db, "package", "country")){
            db.execSQL("DROP TABLE package;");
            createPackageTable(db);
        }

        // Adds obd_language to a database that has the other tables but not this one; CREATE TABLE
        // IF NOT EXISTS also makes a repeated call harmless.
        if (!tableExists(db, "obd_language")){
            createObdLanguageTable(db);
        }
    }

    @Override
    public void insertDeviceConfig(KeyedFirmwareItem firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("device_id", firmware.getId());
        values.put("remote_url", firmware.getUrl());
        values.put("local_url", firmware.getFileName());
        values.put("last_changed_date", firmware.getLastModifiedDate());
        // getState must be non-null here because name() is called on it; the update path skips a
        // null state instead.
        values.put("status", firmware.getState().name());

        // insert returns -1 rather than throwing when the row cannot be added, for example a
        // device_id that is already stored; the result is not checked, so a duplicate leaves the
        // existing row as it was.
        db.insert("device_config", null, values);
    }

    @Override
    public KeyedFirmwareItem getDeviceConfig(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Lookup by primary key, so at most one row comes back.
        Cursor cursor = db.query("device_config", new String[] {"device_id", "remote_url", "local_url", "last_changed_date", "status"}, "device_id=?",
                new String[] {id}, null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, which the next
        // check turns into a null return.
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        KeyedFirmwareItem firmware = new KeyedFirmwareItem();
        firmware.setId(cursor.getString(0));
        firmware.setUrl(cursor.getString(1));
        firmware.setFileName(cursor.getString(2));
        firmware.setLastModifiedDate(cursor.getString(3));
        // valueOf throws IllegalArgumentException if the stored status is not an InstallState
        // constant name, and NullPointerException if it is null.
        firmware.setState(Installation.InstallState.valueOf(cursor.getString(4)));

        cursor.close();

        return firmware;
    }

    @Override
    public List<KeyedFirmwareItem> getAllDeviceConfigs() {
        List<KeyedFirmwareItem> firmwareList = new ArrayList<KeyedFirmwareItem>();
        // SELECT * is read by position, so indices 0 to 4 depend on the column order in the CREATE
        // TABLE statement: device_id, remote_url, local_url, last_changed_date, status.
        String selectQuery = "SELECT  * FROM device_config";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // moveToFirst returns false for an empty table, in which case the method returns an
            // empty list rather than null.
            do {
                KeyedFirmwareItem firmware = new KeyedFirmwareItem();
                firmware.setId(cursor.getString(0));
                firmware.setUrl(cursor.getString(1));
                firmware.setFileName(cursor.getString(2));
                firmware.setLastModifiedDate(cursor.getString(3));
                firmware.setState(Installation.InstallState.valueOf(cursor.getString(4)));

                firmwareList.add(firmware);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return firmwareList;
    }

    @Override
    public int updateDeviceConfig(KeyedFirmwareItem firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Only non-null fields are written, so a partly filled item changes just those columns.
        // The id is also the WHERE key, so device_id is rewritten with its own value and cannot be
        // renamed here. A null id leaves a null bind argument, which update rejects with
        // IllegalArgumentException.
        ContentValues values = new ContentValues();
        if (firmware.getId() != null)
            values.put("device_id", firmware.getId());

        if (firmware.getUrl() != null)
            values.put("remote_url", firmware.getUrl());

        if (firmware.getFileName() != null)
            values.put("local_url", firmware.getFileName());

        if (firmware.getLastModifiedDate() != null)
            values.put("last_changed_date", firmware.getLastModifiedDate());

        if (firmware.getState() != null)
            values.put("status", firmware.getState().name());

        // Returns the number of rows changed: 1 when the id is stored and 0 otherwise; no row is
        // created for an unknown id.
        return db.update("device_config", values, "device_id = ?", new String[]{ firmware.getId() });
    }

    @Override
    public void deleteDeviceConfig(KeyedFirmwareItem firmware) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes at most one row; a missing id deletes nothing and nothing reports it.
        db.delete("device_config", "device_id = ?", new String[]{ firmware.getId() });
    }


    @Override
    public void insertLanguage(FirmwareDownload firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Fields map to columns by position, not by name: lastModifiedDate to remote_url, location
        // to local_url and url to last_changed_date. The readers apply the same mapping.
        values.put("language_id", firmware.getId());
        values.put("remote_url", firmware.getLastModifiedDate());
        values.put("local_url", firmware.getLocation());
        values.put("last_changed_date", firmware.getUrl());
        values.put("status", firmware.getState().name());

        db.insert("language", null, values);
    }

    @Override
    public FirmwareDownload getLanguage(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("language", new String[] {"language_id", "remote_url", "local_url", "last_changed_date", "status"}, "language_id=?",
                new String[] {id}, null, null, null, null);

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        FirmwareDownload firmware = new FirmwareDownload();
        firmware.setId(cursor.getString(0));
        firmware.setLastModifiedDate(cursor.getString(1));
        firmware.setLocation(cursor.getString(2));
        firmware.setUrl(cursor.getString(3));
        firmware.setState(Installation.InstallState.valueOf(cursor.getString(4)));

        cursor.close();

        return firmware;
    }

    @Override
    public List<FirmwareDownload> getAllLanguages() {
        List<FirmwareDownload> firmwareList = new ArrayList<FirmwareDownload>();
        String selectQuery = "SELECT  * FROM language";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                FirmwareDownload firmware = new FirmwareDownload();
                firmware.setId(cursor.getString(0));
                firmware.setLastModifiedDate(cursor.getString(1));
                firmware.setLocation(cursor.getString(2));
                firmware.setUrl(cursor.getString(3));
                firmware.setState(Installation.InstallState.valueOf(cursor.getString(4)));

                firmwareList.add(firmware);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return firmwareList;
    }

    @Override
    public int updateLanguage(FirmwareDownload firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Each non-null field goes to the same column as in insertLanguage; for example, a
        // language pack carrying only its id and a new location updates only local_url.
        ContentValues values = new ContentValues();
        if (firmware.getId() != null)
            values.put("language_id", firmware.getId());

        if (firmware.getLastModifiedDate() != null)
            values.put("remote_url", firmware.getLastModifiedDate());

        if (firmware.getLocation() != null)
            values.put("local_url", firmware.getLocation());

        if (firmware.getUrl() != null)
            values.put("last_changed_date", firmware.getUrl());

        if (firmware.getState() != null)
            values.put("status", firmware.getState().name());

        // language_id appears in both SET and WHERE, so the id itself cannot change; 0 means no
        // stored pack had that id.
        return db.update("language", values, "language_id = ?", new String[]{ firmware.getId() });
    }

    @Override
    public void deleteLanguage(FirmwareDownload firmware) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("language", "language_id = ?", new String[]{ firmware.getId() });
    }

    @Override
    public void insertObdLanguage(FirmwareUpdate firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Same field-to-column mapping as the language table: lastModifiedDate, location and url go
        // to remote_url, local_url and last_changed_date.
        values.put("language_id", firmware.getId());
        values.put("remote_url", firmware.getLastModifiedDate());
        values.put("local_url", firmware.getLocation());
        values.put("last_changed_date", firmware.getUrl());
        values.put("status", firmware.getState().name());

        // obd_language has the same columns as the language table. onOpen creates it when it is
        // missing, so the table exists before any of these methods runs.
        db.insert("obd_language", null, values);
    }

    @Override
    public FirmwareUpdate getObdLanguage(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("obd_language", new String[] {"language_id", "remote_url", "local_url", "last_changed_date", "status"}, "language_id=?",
                new String[] {id}, null, null, null, null);

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        FirmwareUpdate firmware = new FirmwareUpdate();
        firmware.setId(cursor.getString(0));
        firmware.setLastModifiedDate(cursor.getString(1));
        firmware.setLocation(cursor.getString(2));
        firmware.setUrl(cursor.getString(3));
        firmware.setState(Installation.InstallState.valueOf(cursor.getString(4)));

        cursor.close();

        return firmware;
    }

    @Override
    public List<FirmwareUpdate> getAllObdLanguages() {
        List<FirmwareUpdate> firmwareList = new ArrayList<FirmwareUpdate>();
        String selectQuery = "SELECT  * FROM obd_language";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                FirmwareUpdate firmware = new FirmwareUpdate();
                firmware.setId(cursor.getString(0));
                firmware.setLastModifiedDate(cursor.getString(1));
                firmware.setLocation(cursor.getString(2));
                firmware.setUrl(cursor.getString(3));
                firmware.setState(Installation.InstallState.valueOf(cursor.getString(4)));

                firmwareList.add(firmware);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return firmwareList;
    }

    @Override
    public int updateObdLanguage(FirmwareUpdate firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (firmware.getId() != null)
            values.put("language_id", firmware.getId());

        if (firmware.getLastModifiedDate() != null)
            values.put("remote_url", firmware.getLastModifiedDate());

        if (firmware.getLocation() != null)
            values.put("local_url", firmware.getLocation());

        if (firmware.getUrl() != null)
            values.put("last_changed_date", firmware.getUrl());

        if (firmware.getState() != null)
            values.put("status", firmware.getState().name());

        // Same rules as updateLanguage: the id cannot change, and 0 rows means the id is not
        // stored.
        return db.update("obd_language", values, "language_id = ?", new String[]{ firmware.getId() });
    }

    @Override
    public void deleteObdLanguage(FirmwareUpdate firmware) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("obd_language", "language_id = ?", new String[]{ firmware.getId() });
    }

    @Override
    public void insertPackage(LocalizedValue firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The five key columns must be new together: insert returns -1 without throwing on a
        // duplicate key, and the result is not checked.
        values.put("device_id", firmware.getId());
        values.put("df", firmware.getDf());
        values.put("du", firmware.getDu());
        values.put("language", firmware.getLanguage());
        values.put("country", firmware.getCountry());
        values.put("device_name", firmware.getDeviceName());
        values.put("remote_url", firmware.getUrl());
        values.put("local_url", firmware.getFileName());
        values.put("last_changed_date", firmware.getLastModifiedDate());
        // size and downloaded are INTEGER columns, and readPackage reads them back with getInt.
        values.put("size", firmware.getSize());
        values.put("downloaded", firmware.getBytesDownloaded());
        values.put("status", firmware.getState().name());

        // A null updateAvailable is stored as 0, so it reads back as false.
        if (firmware.isUpdateAvailable() == null)
            values.put("updated", 0);
        else
            values.put("updated", firmware.isUpdateAvailable() ? 1 : 0);

        db.insert("package", null, values);
    }

    /**
     * Expects the 13 columns in table order, from device_id through updated. Both the explicit
     * projection in getPackage and SELECT * in the list queries supply that order. Any positive
     * updated value reads as true, so 1 becomes true and 0 false. Reads only the current row,
     * without moving or closing the cursor.
     */
    private LocalizedValue readPackage(Cursor cursor){
        LocalizedValue firmware = new LocalizedValue();
        firmware.setId(cursor.getString(0));
        firmware.setDf(cursor.getString(1));
        firmware.setDu(cursor.getString(2));
        firmware.setLanguage(cursor.getString(3));
        firmware.setCountry(cursor.getString(4));
        firmware.setDeviceName(cursor.getString(5));
        firmware.setUrl(cursor.getString(6));
        firmware.setFileName(cursor.getString(7));
        firmware.setLastModifiedDate(cursor.getString(8));
        firmware.setSize(cursor.getInt(9));
        firmware.setBytesDownloaded(cursor.getInt(10));
        firmware.setState(Installation.InstallState.valueOf(cursor.getString(11)));
        firmware.setUpdateAvailable(cursor.getInt(12) > 0 ? true : false);

        return firmware;
    }

    @Override
    public LocalizedValue getPackage(String deviceId, String df, String du, String language, String country) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // Returns null without querying when any of the first three keys is null; language and country
        // must be non-null too, since a null bind argument makes the query throw.
        if (deviceId == null || df == null || du == null)
            return null;

        // All five key columns are bound, so at most one row matches.
        cursor = db.query("package", new String[] {"device_id", "df", "du", "language", "country", "device_name", "remote_url", "local_url", "last_changed_date", "size", "downloaded", "status", "updated"}, "device_id=? AND df=? AND du=? AND language=? AND country=?",
                new String[] {deviceId, df, du, language, country }, null, null, null, null);

        // An empty result leaves no current row, so the cursor is closed and null is returned.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        LocalizedValue firmware = readPackage(cursor);

        cursor.close();

        return firmware;
    }

    @Override
    public List<LocalizedValue> getAllPackages() {
        List<LocalizedValue> firmwareList = new ArrayList<LocalizedValue>();
        String selectQuery = "SELECT  * FROM package";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // readPackage reads the current row only; the loop advances the cursor.
                firmwareList.add(readPackage(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return firmwareList;
    }

    @Override
    public List<LocalizedValue> getPackagesForLocale(String locale, String status) {
        List<LocalizedValue> firmwareList = new ArrayList<LocalizedValue>();
        // The first argument is compared with language and the second with country; for example
        // ("nl", "NL") returns only rows with language nl and country NL.
        String selectQuery = "SELECT  * FROM package WHERE language = ? AND country = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{ locale, status });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                firmwareList.add(readPackage(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return firmwareList;
    }

    @Override
    public List<LocalizedValue> getPackagesExcludingLocale(String locale, String status) {
        List<LocalizedValue> firmwareList = new ArrayList<LocalizedValue>();
        // Keeps a row only when both its language and its country differ from the arguments. With
        // ("nl", "NL"), a row with language nl and country BE is left out. So is any row whose
        // language or country is NULL, since a comparison with NULL is never true in SQL.
        String selectQuery = "SELECT  * FROM package WHERE language != ? AND country != ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{ locale, status });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                firmwareList.add(readPackage(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return firmwareList;
    }

    @Override
    public int updatePackage(LocalizedValue firmware) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Null fields are skipped, so a caller can pass the key plus only the values to change;
        // for example, the key and a new bytesDownloaded change only the downloaded column.
        ContentValues values = new ContentValues();

        if (firmware.getId() != null)
            values.put("device_id", firmware.getId());

        if (firmware.getDf() != null)
            values.put("df", firmware.getDf());

        if (firmware.getDu() != null)
            values.put("du", firmware.getDu());

        if (firmware.getLanguage() != null)
            values.put("language", firmware.getLanguage());

        if (firmware.getCountry() != null)
            values.put("country", firmware.getCountry());

        if (firmware.getDeviceName() != null)
            values.put("device_name", firmware.getDeviceName());

        if (firmware.getUrl() != null)
            values.put("remote_url", firmware.getUrl());

        if (firmware.getFileName() != null)
            values.put("local_url", firmware.getFileName());

        if (firmware.getLastModifiedDate() != null)
            values.put("last_changed_date", firmware.getLastModifiedDate());

        if (firmware.getSize() != null)
            values.put("size", firmware.getSize());

        if (firmware.getBytesDownloaded() != null)
            values.put("downloaded", firmware.getBytesDownloaded());

        if (firmware.getState() != null)
            values.put("status", firmware.getState().name());

        // Unlike insert, a null updateAvailable leaves the stored updated value unchanged.
        if (firmware.isUpdateAvailable() != null)
            if (firmware.isUpdateAvailable())
                values.put("updated", 1);
            else
                values.put("updated", 0);


        // The WHERE clause uses the same five key fields that were just written, so key columns
        // keep their values and only non-key columns change. A null key part leaves a null bind
        // argument, which update rejects with IllegalArgumentException.
        return db.update("package", values, "device_id = ? AND df = ? AND du = ? AND language = ? AND country = ?",
                new String[]{ firmware.getId(), firmware.getDf(), firmware.getDu(), firmware.getLanguage(),  firmware.getCountry() });
    }

    @Override
    public void deletePackage(LocalizedValue firmware) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the one row matching all five key fields; each must be non-null for the same
        // reason as in updatePackage.
        db.delete("package", "device_id = ? AND df = ? AND du = ? AND language = ? AND country = ?", new String[]{ firmware.getId(), firmware.getDf(), firmware.getDu(), firmware.getLanguage(),  firmware.getCountry() });
    }

    /**
     * The cursor knows its column names even when the table has no rows, so the check works on an
     * empty table; a missing table makes rawQuery throw.
     */
    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("SELECT * FROM "+ tableName +" LIMIT 0,1", null);
        boolean found = cursor.getColumnIndex(columnName) != -1;
        cursor.close();
        return found;
    }

    /**
     * sqlite_master has one row per table, index or trigger, each carrying the table name in
     * tbl_name; DISTINCT collapses them, and any row means the table exists.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null)
            cursor.close();
        return exists;
    }

    private void createObdLanguageTable(SQLiteDatabase db) {
        String CREATE_OBD_LANGUAGE_TABLE = "CREATE TABLE IF NOT EXISTS obd_language(language_id TEXT PRIMARY KEY, remote_url TEXT, local_url TEXT, last_changed_date TEXT, status STRING)";
        db.execSQL(CREATE_OBD_LANGUAGE_TABLE);
    }

    private void createPackageTable(SQLiteDatabase db) {
        // With this composite primary key, one device can have a separate row for each df, du,
        // language and country combination.
        String CREATE_PACKAGE_TABLE = "CREATE TABLE IF NOT EXISTS package(device_id TEXT, df TEXT, du TEXT, language TEXT, country TEXT, device_name TEXT, remote_url TEXT, local_url TEXT, last_changed_date TEXT, size INTEGER, downloaded INTEGER, status STRING, updated INTEGER, PRIMARY KEY (device_id, df, du, language, country))";
        db.execSQL(CREATE_PACKAGE_TABLE);
    }
}
