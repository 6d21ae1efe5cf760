/*
 * Stores heart-rate readings in a single SQLite table and converts rows to and from HRModel
 * objects. Each public static method takes the shared helper from getInstance, waits in
 * dbIsAvailable while another thread holds the lock, returns early if the connection is closed,
 * then runs one insert, update, delete or query and closes the connection in finally. Readers map
 * columns by position 0 to 7, so they depend on the column order set by onCreate and onUpgrade.
 * Errors inside the try blocks are printed and sent to Crashlytics instead of thrown, so callers
 * get an empty list, null, 0 or no change.
 */
package com.dallatec.ecgpatch.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.dallatec.ecgpatch.G;
import com.dallatec.ecgpatch.fragments.Logger;
import com.dallatec.ecgpatch.models.HRModel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite helper for the heart-rate table "HRDB", schema version 5. Every static accessor opens a
 * connection from the shared instance and closes it in finally, so callers never hold a database
 * handle; the accessors are synchronized, so one caller's close cannot cut off another's work.
 */
public class HRDatabase extends SQLiteOpenHelper {
    /**
     * Passing a higher version than the one stored on the device makes SQLiteOpenHelper call
     * onUpgrade when the database is next opened.
     */
    public HRDatabase(Context context) {
        super(context, "HRDB", null, 5);
    }
    /**
     * Shared helper behind every accessor; dbIsAvailable sets it back to null after a long lock
     * wait, so the next getInstance call builds a fresh one.
     */
    private static HRDatabase instance;
    /**
     * Builds the helper on first use only. Because the return sits in finally, any exception is
     * reported and swallowed, and the caller gets whatever instance holds, which is null if
     * construction failed.
     */
    public static synchronized HRDatabase getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new HRDatabase(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            return instance;
        }
    }

    private static String TAG = HRDatabase.class.getSimpleName() ;


    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indexes used by the readers: 0 id, 1 alarm, 2 mode, 3
        // note, 4 hr, 5 time, 6 scale, 7 battery. IF NOT EXISTS keeps a second call from failing
        // when the table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS hr_table(id INTEGER PRIMARY KEY AUTOINCREMENT,alarm TEXT,mode INTEGER,note TEXT,hr INTEGER,time INTEGER,scale REAL,battery INTEGER)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade - oldVersion: " +oldVersion + ",  newVersion: " + newVersion);
        // Schema changes wait here until no other thread holds the connection's lock.
        dbIsAvailable(db);

        try {
            // Only an install older than version 3 gets columns; from version 1 it adds scale and
            // then battery, from version 2 only battery. Versions 3 and 4 need nothing, and only a
            // target above 5 drops and recreates the table, losing all stored rows.
            if (oldVersion < 3) {
                if (oldVersion == 1) {
                    // ALTER TABLE appends columns at the end, so adding scale before battery keeps
                    // upgraded tables in the same 0 to 7 order the readers expect.
                    db.execSQL("ALTER TABLE hr_table ADD COLUMN scale INTEGER;");
                }
                db.execSQL("ALTER TABLE hr_table ADD COLUMN battery INTEGER");
            }
            else if(newVersion > 5){
                db.execSQL("DROP TABLE IF EXISTS hr_table");
                onCreate(db);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


    /**
     * Removes every row but keeps the table; with AUTOINCREMENT, new rows still get ids above the
     * highest one ever used.
     */
    public static synchronized void deleteAll(Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getWritableDatabase();
        dbIsAvailable(db);

        if (!db.isOpen()) {
            return;
        }

        try {

            db.delete("hr_table", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes all rows whose time equals the given value exactly, so several readings stored with
     * the same timestamp are all removed; a value with no match deletes nothing.
     */
    public static synchronized void deleteByTime(Context context, long time) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getWritableDatabase();
        dbIsAvailable(db);

        if (!db.isOpen()) {
            return;
        }

        try {

            String where = "time=?";
            db.delete("hr_table", where, new String[]{String.valueOf(time)});
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            db.close();
        }
    }



    /**
     * Returns readings whose time lies between startTime and finishTime, both ends included,
     * oldest first. If startTime is greater than finishTime, BETWEEN matches nothing and the list
     * is empty.
     */
    public static synchronized ArrayList<HRModel> getModelBaseTime(long startTime , long finishTime ,  Context context)
    {
        SQLiteDatabase db = HRDatabase.getInstance(context).getReadableDatabase();

        String sql = "SELECT * FROM hr_table " +
                "WHERE time BETWEEN " + startTime +
                " AND " + finishTime +
                " ORDER BY time";

        ArrayList<HRModel> ResultModels = new ArrayList<HRModel>();
        dbIsAvailable(db);

        if(!db.isOpen())
        {
            return ResultModels;
        }

        Cursor cA = null;
        try {
            cA = db.rawQuery(sql, null);
            if (cA != null && cA.moveToFirst())
            {
                do{
                    HRModel rp = new HRModel();
                    rp.setID(cA.getInt(0));
                    // alarm is stored as text written by ArrayToString01 in addRowPacket and is
                    // read back here with String01ToArray.
                    rp.setAlarm(ArrayListHelper.String01ToArray(cA.getString(1)));
                    rp.setMode(cA.getInt(2));
                    rp.setNote(cA.getString(3));
                    rp.setHR(cA.getInt(4));
                    rp.setTime(cA.getLong(5));
                    rp.setScale(cA.getFloat(6));
                    rp.setBattery(cA.getInt(7));
                    ResultModels.add(rp);
                }while (cA.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cA != null) {
                cA.close();
            }
            db.close();
        }

        return ResultModels;
    }

    /**
     * Inserts rp as a new row; its id is not written, so SQLite assigns the key, and the model
     * object itself is not updated with it.
     */
    public static synchronized void addRowPacket(HRModel rp , Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getWritableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen()) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("alarm",ArrayListHelper.ArrayToString01(rp.getAlarm()));
            values.put("mode", rp.getMode());
            values.put("note", rp.getNote());
            values.put("hr", rp.getHR());
            values.put("time", rp.getTime());
            values.put("scale", rp.getScale());
            values.put("battery", rp.getBattery());

            // insert returns the new row id, or -1 when the insert fails, and the result is only
            // logged.
            long stat = db.insert("hr_table", null, values);

            Log.d("HRDatabase", "addRowPacket ==> " + stat + ", on DT: " + Utils.getDTStr(rp.getTime(), true));

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            db.close();
        }
    }

    /**
     * Rewrites only alarm, mode and note of the row whose id matches rp; hr, time, scale and
     * battery keep their stored values, and an id with no row changes nothing.
     */
    public static synchronized void updateRowPacket(HRModel rp, Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getWritableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("alarm", ArrayListHelper.ArrayToString01(rp.getAlarm()));
            values.put("mode", rp.getMode());
            values.put("note", rp.getNote());
            long stat = db.update("hr_table", values, "id=?", new String[]{rp.getID() + ""});
            Log.d("HRDatabase", "update ==> " + stat);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the row with the greatest time, or null when the table is empty, the connection is
     * closed or the query fails.
     */
    public static synchronized HRModel getLastRow(Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getReadableDatabase();
        dbIsAvailable(db);

        if(!db.isOpen())
        {
            return null;
        }
        Cursor cA = null;
        HRModel rp = null;
        try {

            String sql = "SELECT * FROM hr_table ORDER BY time DESC LIMIT 1";
            cA = db.rawQuery(sql, null);
            if (cA != null && cA.moveToFirst()) {
                rp = new HRModel();
                rp.setID(cA.getInt(0));
                rp.setAlarm(ArrayListHelper.String01ToArray(cA.getString(1)));
                rp.setMode(cA.getInt(2));
                rp.setNote(cA.getString(3));
                rp.setHR(cA.getInt(4));
                rp.setTime(cA.getLong(5));
                rp.setScale(cA.getFloat(6));
                rp.setBattery(cA.getInt(7));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cA != null) {
                cA.close();
            }
            db.close();
        }

        return rp;
    }
    /**
     * Returns the number of rows, or 0 when the connection is closed or the query fails.
     */
    public static synchronized int getAllCount(Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getReadableDatabase();
        dbIsAvailable(db);

        if(!db.isOpen())
        {
            return 0;
        }
        Cursor cA = null;
        int count = 0 ;
        try {

            String sql = "SELECT COUNT(*) FROM hr_table";
            cA = db.rawQuery(sql, null);
            // Returning from inside the try still runs finally, so the database is closed on these
            // paths too.
            if (cA == null)
            {
                return count;
            }

            if(!cA.moveToFirst())
            {
                return count;
            }

            do{
                count = cA.getInt(0);

            }while (cA.moveToNext());
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cA != null) {
                cA.close();
            }
            db.close();
        }

        return count;
    }
    /**
     * Returns one page of rows ordered by time. query must not be null because trim is called on
     * it; a blank query adds no filter. A limit of 0 adds no LIMIT clause and offset is then
     * ignored; otherwise limit 20 and offset 40, for example, append LIMIT 20 OFFSET 40 and return
     * at most rows 41 to 60 of that order.
     */
    public static synchronized List<HRModel> getRows(Context context, String query, int limit,int offset,boolean asc) {
        List<HRModel> list = new ArrayList<>();
        SQLiteDatabase db = HRDatabase.getInstance(context).getReadableDatabase();
        dbIsAvailable(db);

        if (!db.isOpen()) {
            return list;
        }

        Cursor cA = null;
        try {
            String sql = "SELECT * FROM hr_table";
            String orderBy = "time";

            String search = "";
            String[] searchArgs = null;
            if (query.trim().isEmpty()) {
                search = "";
            } else {
                // The user text is bound through the three ? placeholders, but any % or _ it
                // contains still acts as a LIKE wildcard.
                String pattern = "%" + query + "%";
                search = " WHERE note LIKE ? OR CAST(hr AS TEXT) LIKE ? OR strftime('%Y-%m-%d %H:%M:%S', time) LIKE ?";
                searchArgs = new String[]{pattern, pattern, pattern};
            }

            sql = sql + search + " ORDER BY " + orderBy;
            if(asc) {
                sql  = sql + " DESC" ;
            }
            String lim = limit == 0 ? "" : " LIMIT " + limit + " OFFSET " + offset;
            sql = sql + lim;

            cA = db.rawQuery(sql, searchArgs);
            if (cA != null && cA.moveToFirst()) {
                do {
                    HRModel rp = new HRModel();
                    rp.setID(cA.getInt(0));
                    rp.setAlarm(ArrayListHelper.String01ToArray(cA.getString(1)));
                    rp.setMode(cA.getInt(2));
                    rp.setNote(cA.getString(3));
                    rp.setHR(cA.getInt(4));
                    rp.setTime(cA.getLong(5));
                    rp.setScale(cA.getFloat(6));
                    rp.setBattery(cA.getInt(7));

                    list.add(rp);
                } while (cA.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cA != null) {
                cA.close();
            }
            db.close();
        }

        return list;
    }

    /**
     * Returns the first row whose time equals the value exactly, or null when none matches, the
     * connection is closed or the query fails.
     */
    public static synchronized HRModel getByTime(long time,Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getReadableDatabase();
        dbIsAvailable(db);

        if(!db.isOpen())
        {
            return null;
        }
        Cursor cA = null;
        HRModel rp = null;
        try {

            String sql = "SELECT * FROM hr_table WHERE time = " + time + " ORDER BY time LIMIT 1";
            cA = db.rawQuery(sql, null);
            if (cA != null && cA.moveToFirst()) {
                rp = new HRModel();
                rp.setID(cA.getInt(0));
                rp.setAlarm(ArrayListHelper.String01ToArray(cA.getString(1)));
                rp.setMode(cA.getInt(2));
                rp.setNote(cA.getString(3));
                rp.setHR(cA.getInt(4));
                rp.setTime(cA.getLong(5));
                rp.setScale(cA.getFloat(6));
                rp.setBattery(cA.getInt(7));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cA != null) {
                cA.close();
            }
            db.close();
        }

        return rp;
    }

    /**
     * Blocks the calling thread in 100 ms steps while the connection reports a lock held by another
     * thread.
     */
    private static void dbIsAvailable(SQLiteDatabase db) {
        long waitTimer = System.currentTimeMillis();
        while (db.isDbLockedByOtherThreads())
        {
            Logger.Log(null,TAG, "wait for unlock sqlite" + Utils.getDTStr(waitTimer, true));
            try {
                long now = System.currentTimeMillis();
                long TIMEOUT = 60000; //60sec
                // Once waiting has lasted over 60 seconds, this logs a DBLocked analytics event,
                // ends the connection's transaction, releases a reference on it and clears the
                // shared instance; if any of these calls throws, the exception is logged and the
                // loop goes on polling.
                if(now - waitTimer > TIMEOUT)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("DBname", HRDatabase.class.getSimpleName());
                    FirebaseAnalytics.getInstance(G.context).logEvent("DBLocked", bundle);
                    db.endTransaction();
                    Logger.Log(null,TAG, "db.endTransaction() called");
                    db.releaseReference();
                    Logger.Log(null,TAG, "db.releaseReference called");
                    instance = null; // make new instance because old instance is not valid any more
                    Logger.Log(null,TAG, "Now instance set to NULL called");
                }

                Thread.sleep(100);
            } catch (Exception e) {
                Logger.Log(null,TAG, e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
