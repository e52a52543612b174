/* Stand-in for SSLDroid's tunnel database (SSLDroid is a separate app, not served): SQLite through Android's API. */
package hu.blint.ssldroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SSLDroidDbAdapter {

    private final Context context;
    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SSLDroidDbAdapter(Context context) {
        this.context = context;
    }

    public SSLDroidDbAdapter open() {
        helper = new SQLiteOpenHelper(context, "ssldroid.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE tunnels (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, localport INTEGER,"
                        + " remotehost TEXT, remoteport INTEGER, pkcsfile TEXT, pkcspass TEXT, cacertfile TEXT, usesni INTEGER)");
                db.execSQL("CREATE TABLE stopstatus (_id INTEGER PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public long createTunnel(String name, int localport, String remotehost, int remoteport,
                             String pkcsfile, String pkcspass, String cacertfile, int usesni) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("localport", localport);
        values.put("remotehost", remotehost);
        values.put("remoteport", remoteport);
        values.put("pkcsfile", pkcsfile);
        values.put("pkcspass", pkcspass);
        values.put("cacertfile", cacertfile);
        values.put("usesni", usesni);
        return database.insert("tunnels", null, values);
    }

    public void deleteAllTunnels() {
        database.delete("tunnels", null, null);
    }

    public Cursor fetchAllTunnels() {
        return database.query("tunnels", null, null, null, null, null, null);
    }

    public void setStopStatus() {
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        database.insertWithOnConflict("stopstatus", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delStopStatus() {
        database.delete("stopstatus", null, null);
    }

    public boolean getStopStatus() {
        return DatabaseUtils.queryNumEntries(database, "stopstatus") > 0;
    }
}
