/*
 * Stores timestamped packet blobs in an encrypted SQLite table and returns them either as
 * RowPacketModel rows or as DBModel objects built by PacketFunctions.PacketParser. Each public
 * accessor gets the lazily created singleton and opens a handle with the same key literal. It then
 * waits in dbIsAvailable while another thread holds the lock, returns a default result if the
 * handle is no longer open, runs one statement, and closes the cursor and handle in finally.
 * Exceptions are caught, printed and sent to Crashlytics, not rethrown, so callers see 0, null, an
 * empty list or no change instead. The sent flag written by addRowPacket is what getUnSentData
 * filters on and what updateRowPacketSentState changes.
 */
package com.dallatec.ecgpatch.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.fragments.Logger;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher-backed store of raw packets in one table, rowpacket(id, DT, data, sent); every
 * accessor is static and synchronized, opens through the shared instance and closes the handle
 * before returning.
 */
public class MainDatabase extends SQLiteOpenHelper {

    /**
     * Created by the first getInstance call and reused afterwards, so a Context passed in later
     * calls is not used to build a new helper.
     */
    private static MainDatabase instance;

    private static String TAG = "MainDatabase";

    private static final String rekeyCommand = String.format("PRAGMA rekey = \"%s\";", "x'YOUR_DATABASE_KEY_HEX'");

    public MainDatabase(Context context) {
        // The database is named MAIN at schema version 1; raising the version makes onUpgrade drop
        // and recreate the table, which discards every stored packet.
        super(context, "MAIN", null, 1);
    }

    /**
     * Synchronized on the class, the same monitor the static accessors use, so two threads cannot
     * each create a helper.
     */
    public static synchronized MainDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MainDatabase(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Applies the key before the table is created, so the table is written into the rekeyed
        // database.
        db.rawExecSQL(rekeyCommand);

        // id is the key that updateRowPacket and updateRowPacketSentState match on. DT is the
        // timestamp that most queries filter and sort by. sent holds the boolean as 1 or 0, which
        // is why readers test getInt(3) > 0.
        String CREATE_RowPacket = "CREATE TABLE IF NOT EXISTS rowpacket(id INTEGER PRIMARY KEY AUTOINCREMENT ,DT INTEGER,data BLOB,sent NUMERIC)";
        db.execSQL(CREATE_RowPacket);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Waits out another thread's lock before the destructive drop.
        dbIsAvailable(db);

        db.execSQL("DROP TABLE IF EXISTS rowpacket");

        // Recreates an empty table with the current schema; no rows survive an upgrade.
        onCreate(db);
    }

    /**
     * Removes every row but keeps the table, so AUTOINCREMENT ids continue from the highest value
     * used before instead of restarting.
     */
    public static synchronized void deleteAll(Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getWritableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        // Each accessor waits for the lock to clear first; if the handle was closed by that wait,
        // it returns quietly with no effect.
        dbIsAvailable(db);
        if (!db.isOpen())
            return;

        try {
            db.delete("rowpacket", null, null);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Closing here also closes the handle the shared helper hands to other threads; the
            // accessors are synchronized, so none of them is using it meanwhile.
            db.close();
        }
    }

    /**
     * Inserts one row from the model's time, data and sent flag, ignoring any ID the model
     * carries. The new row id, or -1 when the insert fails, is only logged and never returned to
     * the caller.
     */
    public static synchronized void addRowPacket(RowPacketModel rowPacketModel, Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getWritableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return;

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("DT", rowPacketModel.getTime());
            contentValues.put("data", rowPacketModel.getData());
            contentValues.put("sent", rowPacketModel.getIsSent());

            long rowId = db.insert("rowpacket", null, contentValues);
            Log.d(TAG, "addRowPacket ==> " + rowId);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Overwrites DT, data and sent of the row whose id equals the model's ID. An ID with no
     * matching row updates zero rows, and that shows up only in the log.
     */
    public static synchronized void updateRowPacket(RowPacketModel rowPacketModel, Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getWritableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return;

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("DT", rowPacketModel.getTime());
            contentValues.put("data", rowPacketModel.getData());
            contentValues.put("sent", rowPacketModel.getIsSent());

            long updatedRows = db.update("rowpacket", contentValues, "id=?", new String[]{String.valueOf(rowPacketModel.getID())});
            Log.d(TAG, "Update RowPacket ==> " + updatedRows +
                    " DT=" + rowPacketModel.getTime() +
                    "  IsSent=" + rowPacketModel.getIsSent() +
                    " Data=" + rowPacketModel.getData());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Returns 0 for an empty table and also when the handle is closed or the query throws, so the
     * caller cannot tell these cases apart.
     */
    public static synchronized int getAllCount(Context context) {

        int result = 0;

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return 0;

        Cursor cursor = null;

        try {

            String query = "SELECT COUNT(*) FROM rowpacket";

            cursor = db.rawQuery(query, null);

            // COUNT(*) always yields exactly one row, so the loop body runs once.
            if (cursor != null && cursor.moveToFirst())
                do {
                    result = cursor.getInt(0);
                }
                while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return result;
    }

    /**
     * Returns rows with sent=0 ordered by id, oldest first unless desc is true; a limit of zero or
     * less returns all of them. Example: desc=true and limit=50 build "... WHERE sent=0 ORDER BY
     * id DESC LIMIT 50", which gives the 50 newest unsent rows.
     */
    public static synchronized List<RowPacketModel> getUnSentData(Context context, boolean desc, int limit) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return new ArrayList<>();

        List<RowPacketModel> rowPacketModels = new ArrayList<>();
        Cursor cursor = null;

        try {

            String sort = " ORDER BY id";
            String query = "SELECT * FROM rowpacket WHERE sent=0";

            if (desc)
                sort += " DESC";

            query += sort;

            if (limit > 0)
                query += " LIMIT " + limit;

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst())
                do {
                    RowPacketModel rowPacketModel = new RowPacketModel();
                    // Columns are read by position and rely on the CREATE TABLE order id, DT,
                    // data, sent; reordering the schema would make these reads pick the wrong
                    // columns.
                    rowPacketModel.setID(cursor.getLong(0));
                    rowPacketModel.setTime(cursor.getLong(1));
                    rowPacketModel.setData(cursor.getBlob(2));
                    rowPacketModel.setIsSent(cursor.getInt(3) > 0);

                    rowPacketModels.add(rowPacketModel);
                }
                while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return rowPacketModels;
    }

    /**
     * Returns one row whose DT equals dt. It returns null when no row matches, the handle is
     * closed, or the query throws.
     */
    public static synchronized RowPacketModel getByDT(Context context, long dt) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return null;

        RowPacketModel rowPacketModel = null;
        Cursor cursor = null;

        try {

            String query = "SELECT * FROM rowpacket WHERE DT =" + dt;
            query += " LIMIT 1";

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst())
                do {
                    rowPacketModel = new RowPacketModel();
                    rowPacketModel.setID(cursor.getLong(0));
                    rowPacketModel.setTime(cursor.getLong(1));
                    rowPacketModel.setData(cursor.getBlob(2));
                    rowPacketModel.setIsSent(cursor.getInt(3) > 0);
                }
                while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return rowPacketModel;
    }

    /**
     * Returns the DT values greater than fromDT in ascending order, or descending when isSent is
     * true. isSent only sets the direction and does not filter on the sent column.
     */
    public static synchronized List<Long> getAllRecordedDates(Context context, long fromDT, int offset, int limit, boolean isSent) {

        List<Long> dates = new ArrayList<>();

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return dates;

        Cursor cursor = null;

        try {

            String query = "SELECT DT FROM rowpacket WHERE DT > " + fromDT + " ORDER BY DT";

            if (isSent)
                query += " DESC";

            // Paging is added only when offset is positive, and offset becomes the LIMIT count
            // while limit becomes the OFFSET. Example: offset=20 and limit=40 return up to 20
            // dates after skipping the first 40.
            if (offset > 0)
                query += " LIMIT " + offset + " OFFSET " + limit;

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst())
                do {

                    long date = cursor.getLong(0);

                    dates.add(date);

                }
                while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return dates;
    }

    /**
     * Changes only the sent flag of the row with this id and leaves DT and data as they are; once
     * value is true, getUnSentData stops returning that row.
     */
    public static synchronized void updateRowPacketSentState(long id, boolean value, Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getWritableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return;

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("sent", value);

            db.update("rowpacket", contentValues, "id=?", new String[]{String.valueOf(id)});
            Log.d(TAG, "updated RowPacket - id:" + id);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes every row whose DT equals time, so all rows that share one timestamp are removed
     * together.
     */
    public static synchronized void deleteByTime(Context context, long time) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getWritableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);
        if (!db.isOpen())
            return;

        try {

            db.delete("rowpacket", "DT=?", new String[]{String.valueOf(time)});
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Returns a new empty DBModel, not null, when no row matches, the handle is closed, or the
     * query throws. Callers therefore cannot use null to detect a missing row here, as they can
     * with getByDT.
     */
    public static synchronized DBModel getModelBaseTime(long dateTime, Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);

        String query = "SELECT * FROM rowpacket WHERE DT=" + dateTime + " ORDER BY DT LIMIT 1";
        DBModel dbResult = new DBModel();

        if (!db.isOpen())
            return dbResult;

        Cursor cursor = null;

        try {

            cursor = db.rawQuery(query, null);

            // id and DT are read with getInt here, whereas getByDT reads them with getLong.
            if (cursor != null && cursor.moveToFirst())
                dbResult = PacketFunctions.PacketParser(cursor.getInt(0), cursor.getInt(1), cursor.getBlob(2));

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return dbResult;
    }

    /**
     * Returns parsed packets whose DT lies between the two bounds, both bounds included, in
     * ascending order. If fromDateTime is greater than toDateTime, no row matches and the list is
     * empty.
     */
    public static synchronized ArrayList<DBModel> getModelBaseTime(long fromDateTime, long toDateTime, Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);

        String query = "SELECT * FROM rowpacket WHERE DT BETWEEN " + fromDateTime + " AND " + toDateTime + " ORDER BY DT";
        ArrayList<DBModel> dbResults = new ArrayList<>();

        if (!db.isOpen())
            return dbResults;

        Cursor cursor = null;

        try {

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst())
                do {
                    DBModel dbResult = PacketFunctions.PacketParser(cursor.getInt(0), cursor.getInt(1), cursor.getBlob(2));

                    dbResults.add(dbResult);
                }
                while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return dbResults;
    }

    /**
     * Returns at most one packet, the earliest one with DT greater than dateTime, wrapped in a
     * list that is empty when no such row exists.
     */
    public static synchronized ArrayList<DBModel> getModelGreaterThanTime(long dateTime, Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);

        String query = "SELECT * FROM rowpacket WHERE DT > " + dateTime + " ORDER BY DT LIMIT 1";
        ArrayList<DBModel> results = new ArrayList<>();

        if (!db.isOpen())
            return results;

        Cursor cursor = null;

        try {

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst())
                do {
                    DBModel dbResult = PacketFunctions.PacketParser(cursor.getInt(0), cursor.getInt(1), cursor.getBlob(2));

                    results.add(dbResult);
                }
                while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return results;
    }

    /**
     * Returns at most one packet, the latest one with DT less than dateTime, because DESC with
     * LIMIT 1 takes the nearest earlier row.
     */
    public static synchronized ArrayList<DBModel> getModelLowerThanTime(long dateTime, Context context) {

        MainDatabase mainDatabase = MainDatabase.getInstance(context);
        SQLiteDatabase db = mainDatabase.getReadableDatabase("x'YOUR_DATABASE_KEY_HEX'");

        dbIsAvailable(db);

        String query = "SELECT * FROM rowpacket WHERE DT < " + dateTime + " ORDER BY DT DESC LIMIT 1";
        ArrayList<DBModel> results = new ArrayList<>();

        if (!db.isOpen())
            return results;

        Cursor cursor = null;

        try {

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst())
                do {
                    DBModel dbResult = PacketFunctions.PacketParser(cursor.getInt(0), cursor.getInt(1), cursor.getBlob(2));

                    results.add(dbResult);
                }
                while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return results;
    }

    // Waits while the database is locked; after 60 seconds tries to force the lock to be released
    private static void dbIsAvailable(SQLiteDatabase db) {

        // The 60-second limit is measured from this first call, so once it has passed, the forced
        // release repeats on every 100 ms poll until the lock clears.
        long startDT = System.currentTimeMillis();
        // Polls every 100 ms for as long as another thread holds the lock.
        while (db.isDbLockedByOtherThreads()) {
            Logger.Log(null, TAG, "wait for unlock sqlCipher");

            try {
                long currentDT = System.currentTimeMillis();

                if (currentDT - startDT > 60L * 1000) // 60 seconds
                {

                    Bundle bundle = new Bundle();
                    bundle.putString("DBname", MainDatabase.class.getSimpleName());
                    FirebaseAnalytics.getInstance(G.context).logEvent("DBLocked", bundle);

                    // Any exception from endTransaction or releaseReference is caught below, so
                    // the loop logs it and keeps polling instead of leaving.
                    db.endTransaction();
                    Logger.Log(null, TAG, "db.endTransaction() called");
                    db.releaseReference();
                    Logger.Log(null, TAG, "db.releaseReference called");
                }

                Thread.sleep(100);
            } catch (Exception e) {
                Logger.Log(null, TAG, e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
