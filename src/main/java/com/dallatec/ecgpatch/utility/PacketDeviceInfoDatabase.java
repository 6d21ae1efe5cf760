/*
 * Keeps device information records (time, MAC address, firmware version, PCB type, app version) in
 * one SQLite table at schema version 2, through a lazily created shared helper. Each static
 * synchronized method gets the helper and opens the database. It then waits in dbIsAvailable while
 * another thread holds the database lock, and does a single insert, delete or query before closing
 * the database again. Rows are found and deleted by their time value, and the PCB type is stored
 * as the ordinal of LibConfig.PCB_VERSION_TYPES and mapped back when read.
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
import com.dallatec.ecgpatch.models.PacketDeviceInfoModel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

//****************
//THIS Database() is for SQL version 2
//build more version??? => do it in onUpgrade()
//******************

public class PacketDeviceInfoDatabase extends SQLiteOpenHelper {
    /**
     * Shared by all the static methods; dbIsAvailable may set it to null, after which getInstance
     * creates a new helper.
     */
    private static PacketDeviceInfoDatabase instance;

    private static String TAG = PacketDeviceInfoDatabase.class.getSimpleName();

    public PacketDeviceInfoDatabase(Context context){
        // Schema version 2; opening a file created at version 1 runs onUpgrade.
        super(context, "PacketDeviceInfoDB", null, 2);
    }

    /**
     * Synchronized, so concurrent first calls create only one helper; the context of the first
     * call is the one the helper is built with.
     */
    public static synchronized PacketDeviceInfoDatabase getInstance(Context context) {
        if(instance != null)
            return instance;
        else{
            instance = new PacketDeviceInfoDatabase(context);
            return instance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // On a new install devicePCBversion comes before appVersion, while a table upgraded from
        // version 1 has it last.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "PacketDeviceInfo_table" +
                                    "(" +
                                    "id INTEGER PRIMARY KEY AUTOINCREMENT," + // autoincrement if row id of deleted => will not reassign
                                    "time INTEGER," +
                                    "deviceMacAddress TEXT," +
                                    "deviceFWversion TEXT," +
                                    "devicePCBversion INTEGER," + //***added for version 2
                                    "appVersion TEXT" +
                                    ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"onUpgrade - oldVersion: "+oldVersion+",  newVersion: "+newVersion);
        dbIsAvailable(db);
        try {
            // Only the target version is switched on. For version 2, only an upgrade from 1
            // changes anything: it adds the column with PCB_8's ordinal as default, so old rows
            // read back as PCB_8. Any other target drops the table and recreates it, which deletes
            // every row.
            switch (newVersion) {
                case 2: {
                    if (oldVersion == 1) {
                        db.execSQL("ALTER TABLE PacketDeviceInfo_table ADD COLUMN devicePCBversion INTEGER DEFAULT " + LibConfig.PCB_VERSION_TYPES.PCB_8.ordinal() + ";" );
                    }
                    break;
                }
                default: {
                    db.execSQL("DROP TABLE IF EXISTS " + "PacketDeviceInfo_table");
                    onCreate(db);
                    break;
                }
            }
        }catch (SQLException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Adding new
    public static synchronized void addRow(PacketDeviceInfoModel model, Context context) {
        PacketDeviceInfoDatabase dbHelper = getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbIsAvailable(db);
        // If the database is not open, the row is not inserted.
        if(!db.isOpen()) { return; }

        ContentValues values = new ContentValues();
        values.put("time", model.getTime());
        values.put("deviceMacAddress", model.getDeviceMacAddress());
        values.put("deviceFWversion", model.getDeviceFirmwareVersion());
        values.put("devicePCBversion", model.getDevicePCBVersion().ordinal());
        values.put("appVersion", model.getAppVersion());

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed; neither case
        // is reported to the caller.
        long id = db.insert("PacketDeviceInfo_table", null, values);
        Log.d(TAG,"addRow ==> "+id);
        // Every helper closes the shared database after its single operation, and the next call
        // reopens it through the same instance; the helpers are synchronized, so no other call is
        // using it then.
        db.close();
    }

    //delete all Row//*******************************
    public static synchronized void deleteAll(Context context) {
        PacketDeviceInfoDatabase dbHelper = getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbIsAvailable(db);
        if(!db.isOpen()) { return; }
        // A null where clause deletes every row; the AUTOINCREMENT counter is not reset, so later
        // ids keep rising.
        db.delete("PacketDeviceInfo_table", null, null);
        db.close();
    }

    //delete Rows by time//*******************************
    public static synchronized void deleteRow(Context context, long time) {
        PacketDeviceInfoDatabase dbHelper = getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbIsAvailable(db);
        if(!db.isOpen()) { return; }
        // Every row with this exact time is deleted, not only the first.
        db.delete("PacketDeviceInfo_table", "time=?", new String[]{String.valueOf(time)});
        db.close();
    }

    //get last database added Row //*******************************
    public static synchronized PacketDeviceInfoModel getLastRow(Context context) {
        PacketDeviceInfoDatabase dbHelper = getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dbIsAvailable(db);
        if(!db.isOpen()) { return null; }
        PacketDeviceInfoModel deviceInfo = null;
        // Takes the row with the largest time; the first three fields are read by position (1
        // time, 2 MAC address, 3 firmware), which both schema layouts have in the same place.
        String selectQuery = "SELECT * FROM " + "PacketDeviceInfo_table" + " ORDER BY " + "time" + " DESC LIMIT 1";
        Cursor c = db.rawQuery(selectQuery, null);
        if ( c != null && c.moveToFirst() ) {
            // devicePCBversion and appVersion are read by name, since a table upgraded from version
            // 1 has devicePCBversion last; the stored int is an ordinal, so reordering
            // PCB_VERSION_TYPES would change what stored rows mean.
            deviceInfo = new PacketDeviceInfoModel(c.getLong(1), c.getString(2), c.getString(3), LibConfig.PCB_VERSION_TYPES.values()[c.getInt(c.getColumnIndex("devicePCBversion"))], c.getString(c.getColumnIndex("appVersion")));
            c.close();
        }
        // If the table is empty, deviceInfo stays null and null is returned.
        db.close();
        return deviceInfo;
    }

    //get Row by time //*******************************
    public static synchronized PacketDeviceInfoModel getByTime(Context context, long time) {
        PacketDeviceInfoDatabase dbHelper = getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dbIsAvailable(db);
        if(!db.isOpen()) { return null; }
        PacketDeviceInfoModel deviceInfo = null;
        // The time is a long joined straight into the SQL, so the text holds only digits and an
        // optional minus sign; with no match the method returns null.
        String selectQuery = "SELECT * FROM " + "PacketDeviceInfo_table" + " WHERE time = " + time + " LIMIT 1";
        Cursor c = db.rawQuery(selectQuery, null);
        if ( c != null && c.moveToFirst() ) {
            deviceInfo = new PacketDeviceInfoModel(c.getLong(1), c.getString(2), c.getString(3), LibConfig.PCB_VERSION_TYPES.values()[c.getInt(c.getColumnIndex("devicePCBversion"))], c.getString(c.getColumnIndex("appVersion")));
            c.close();
        }
        db.close();
        return deviceInfo;
    }

    /**
     * Blocks the caller while another thread holds the lock, checking every 100 ms. After 60000
     * ms, about 600 checks, each further check also logs a DBLocked analytics event, ends the
     * transaction, releases a reference and clears instance. Any exception from these steps is
     * logged and reported, and the polling goes on.
     */
    private static void dbIsAvailable(SQLiteDatabase db){
        long startLocked =System.currentTimeMillis();
        // The wait loop polls every 100 ms while another thread holds the lock.
        while (db.isDbLockedByOtherThreads()){
            Logger.Log(null,TAG,"wait for unlock sqlite"+Utils.getDTStr(startLocked,true));
            try {
                if(System.currentTimeMillis()-startLocked>60000){ //holding lock till 60s => Unlock db lock
                    Bundle bundle = new Bundle();
                    bundle.putString("DBname",PacketDeviceInfoDatabase.class.getSimpleName());
                    FirebaseAnalytics.getInstance(G.context).logEvent("DBLocked", bundle);
                    db.endTransaction();
                    Logger.Log(null,TAG,"db.endTransaction() called");
                    db.releaseReference();
                    Logger.Log(null,TAG,"db.releaseReference called");
                    // The current caller still uses the db it already holds; only later
                    // getInstance calls build a new helper.
                    instance = null;
                    Logger.Log(null,TAG,"Now instance set to NULL called");
                }
                Thread.sleep(100);
            }catch (Exception e){
                Logger.Log(null,TAG,e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
