/*
 * Manages a local SQLite database through static fields shared by every instance. The constructor
 * records the context and file path, then creates the Resource table if the file cannot be opened.
 * onCreate and onUpgrade do nothing, so the schema comes only from createDatabase and
 * createHistoryDatabase, which open the file directly. The query methods instead go through the
 * helper's readable or writable database. getAsinsFromDb groups stored asins by endpoint host,
 * reading the newest rows first up to a limit taken from preferences.
 */
package com.example.jcrocker.myapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
    public static SQLiteDatabase DB;
    public static final int version = 49;
    public static String DBName = "4623";
    public static String tableName = "Resource";
    /**
     * Overwritten by each new instance and used by every method, so the most recent constructor's
     * context wins.
     */
    public static Context currentContext;
    public static String DBPath;


    public DBHelper(Context context) {
        super(context, DBName, null, version);
        currentContext = context;
        File database = currentContext.getDatabasePath(DBName);
        DBPath = database.getPath();

        createDatabase();
    }
    private void createDatabase() {
        boolean dbExist = checkDbExists();

        // Only a missing or unopenable file triggers creation; an existing file without the table
        // is left as it is.
        if (!dbExist) {
            DB = currentContext.openOrCreateDatabase(DBName, Context.MODE_PRIVATE, null);
            DB.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (asin TEXT, title TEXT, currentPrice TEXT, " +
                    "currencyCode Text, previousPrice TEXT, targetPrice TEXT, bestPrice TEXT, " +
                    "variation TEXT, image TEXT, priceDifference TEXT, " +
                    "updateTime TEXT, endpoint TEXT, prime TEXT, buylink TEXT, brand TEXT, " +
                    "mediumImage TEXT, spotSaver1 TEXT, spotSaver2 TEXT, spotSaver3 TEXT);");
            DB.close();
        }

    }
    public boolean checkDbExists() {
        boolean checkDB = true;
        SQLiteDatabase sqLiteDatabase = null;

        try {
            // Opening read-only never creates the file, so a SQLiteException here means the file
            // does not exist or cannot be read, and the result is false.
            sqLiteDatabase = SQLiteDatabase.openDatabase(DBPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // database does not exist yet
        }

        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        if(sqLiteDatabase != null){
            checkDB = true;
        } else{
            checkDB = false;
        }

        return checkDB;
    }
    public void createHistoryDatabase(String name){
        DB = currentContext.openOrCreateDatabase(DBName,Context.MODE_PRIVATE,null);
        // name goes straight into the SQL text, so it must be a valid table identifier. IF NOT
        // EXISTS makes repeat calls harmless.
        DB.execSQL("CREATE TABLE IF NOT EXISTS "+name+" (price TEXT, date TEXT, time TEXT, priceDifference TEXT);");
        DB.close();

    }
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row of the Resource table but keeps the table.
        db.delete(tableName, null, null);
    }

    public String[] getAsinsFromDb(){
        // This local hides the static DB field, so the close in finally shuts the helper's
        // database and leaves DB as it was.
        SQLiteDatabase DB = this.getWritableDatabase();
        // Twelve slots, one per endpoint host in the order tested below: index 0 for .com, 1 for
        // .com.br, through 11 for .co.uk. Each asin is appended after a comma, so a filled slot
        // starts with a comma and an unused one stays empty.
        String[] itemIDs = {"","","","","","","","","","","",""};
        int count = 0;
        boolean paidVersion = PreferenceManager.getDefaultSharedPreferences(currentContext).getBoolean("paidVersion",false);
        int limit;
        // A true "paidVersion" preference raises the limit to 1000; otherwise the "itemLimit"
        // preference applies, defaulting to 10.
        if(paidVersion){
            limit=1000;
        }else{
            limit = getItemLimit();
        }
        Cursor c = null;
        try{

            c = DB.rawQuery("SELECT * FROM "+tableName, null);
            if(c!=null){

                // Walks from the last row backward, so newer rows come first: rows A then B for
                // the same host give ",B,A".
                if(c.moveToLast()){
                    do{
                        if (c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.com")) {
                            itemIDs[0]= itemIDs[0]+","+c.getString(c.getColumnIndex("asin"));
                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.com.br")) {
                            itemIDs[1] = itemIDs[1]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.ca")) {
                            itemIDs[2] = itemIDs[2]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.cn")) {
                            itemIDs[3] = itemIDs[3]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.de")) {
                            itemIDs[4] = itemIDs[4]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.es")) {
                            itemIDs[5] = itemIDs[5]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.fr")) {
                            itemIDs[6] = itemIDs[6]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.in")) {
                            itemIDs[7] = itemIDs[7]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.it")) {
                            itemIDs[8] = itemIDs[8]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.co.jp")) {
                            itemIDs[9] = itemIDs[9]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.com.mx")) {
                            itemIDs[10] = itemIDs[10]+","+c.getString(c.getColumnIndex("asin"));

                        } else if(c.getString(c.getColumnIndex("endpoint")).equals("webservices.amazon.co.uk")) {
                            itemIDs[11] = itemIDs[11]+","+c.getString(c.getColumnIndex("asin"));

                        }
                        // Rows whose host matches none of the twelve still count toward the limit.
                        count++;
                    } while (c.moveToPrevious() && count < limit);

                    return itemIDs;
                }
            }
        } catch (SQLiteException e){

            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (c != null) {
                c.close();
            }
            DB.close();
        }

       // Reached with all slots empty when the table has no rows or the query fails.
       return itemIDs;
    }
    public int getItemLimit(){
        SharedPreferences defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(currentContext);
        int l = defaultSharedPreference.getInt("itemLimit", 10);
        return l;

    }
    public int getRowCount(String name) {
        // Loads every row only to read the cursor's count; name is concatenated into the SQL.
        String countQuery = "SELECT  * FROM " + name;
        SQLiteDatabase db = this.getReadableDatabase();

        int cnt = 0;
        try{
            Cursor cursor = db.rawQuery(countQuery, null);
            cnt = cursor.getCount();
            cursor.close();

        }catch(SQLiteException e){

            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        }
        return cnt;
    }
    /**
     * Scans every row and compares asin with case-sensitive equals. The early return still runs
     * the finally block, which closes the cursor and the database.
     */
    public boolean isAsinInDB(String asin){
        SQLiteDatabase DB = this.getWritableDatabase();

        Cursor c = null;
        try{

            c = DB.rawQuery("SELECT * FROM "+tableName, null);
            if(c!=null){

                if(c.moveToFirst()){
                    do{
                        if(c.getString(c.getColumnIndex("asin")).equals(asin)){
                            return true;
                        }
                    } while (c.moveToNext());

                }
            }
        } catch (SQLiteException e){

            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (c != null) {
                c.close();
            }
            DB.close();
        }
        return false;
    }
    public boolean isTableExists(String tableName){
        boolean isExists = false;

        DB = currentContext.openOrCreateDatabase(DBName,Context.MODE_PRIVATE,null);
        if (DB.isOpen()) {
            if (DB == null || !DB.isOpen()) {
                DB = getReadableDatabase();
            }

            // A writable handle is closed and replaced by the helper's readable database before
            // the query.
            if (!DB.isReadOnly()) {
                DB.close();
                DB = getReadableDatabase();
            }
        }

        // Unlike the other methods, this passes the table name as a bound argument; the parameter
        // hides the static tableName field.
        Cursor cursor = DB.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if(cursor!=null){
            if(cursor.getCount()>0){
                isExists = true;
                cursor.close();
            } else {
                cursor.close();
            }
        }


        return isExists;
    }

}
