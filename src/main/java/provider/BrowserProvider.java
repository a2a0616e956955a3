/*
 * Serves browser data through a ContentProvider backed by several SQLite files. The first path
 * segment of each Uri names a table, getSql maps that table to its database, and query, insert,
 * update and delete run against it. The ad-block, JavaScript and general databases are opened and
 * migrated in onCreate, while the settings database is opened on first use. All opened handles are
 * cached in the databases map, which shutdown closes and clears. Writes post change notifications;
 * for the settings table the notified Uri also carries the affected key and, on insert or update,
 * the new value.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;

public class BrowserProvider extends ContentProvider implements DatabaseErrorHandler{
    /**
     * Handles filled by onCreate; adblock and adonline are the same database object, since both
     * come from the handle cached under the key ad.
     */
    private SQLiteDatabase adblock,javascript,adonline,global;
    /**
     * Opened databases keyed by short names (ad, javascript, sql, settings); each opening helper
     * checks it first, so a file is opened once while it stays cached, and getSql locks it while
     * choosing a handle.
     */
    private HashMap<String,SQLiteDatabase> databases=new HashMap<>();

    @Override
    public void onCorruption(SQLiteDatabase db) { }

    @Override
    public boolean onCreate(){
        adblock=onCreateAdBlock();
        javascript=onCreateJavaScript();
        adonline=onCreateAdOnline();
        // The settings database is not opened here; getSql opens it when the settings table is
        // first used.
        global=onCreateSql();
        return true;
    }

    @Override
    public void shutdown(){
        super.shutdown();
        // Closes every cached handle, including the lazily opened settings one; the adblock,
        // javascript, adonline and global fields still point at the closed objects afterwards.
        for (SQLiteDatabase sql:databases.values()){
            sql.close();
        }
        databases.clear();
    }

    @Override
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder){
        String table=getTable(uri);
        try{
            // Any exception from the query, such as an unknown table or column, is caught and
            // returned to the caller as a null cursor instead of being thrown.
            return getSql(table).query(table,projection,selection,selectionArgs,null,null,sortOrder);
        }catch(Exception e){
            return null;
        }
    }

    @Override
    public String getType(Uri uri){
        return null;
    }

    @Override
    public Uri insert(Uri uri,ContentValues values){
        String table=getTable(uri);
        SQLiteDatabase sql=getSql(table);
        StringBuilder sb=new StringBuilder();
        // Insert or replace means a row that clashes on a UNIQUE column, such as the settings key
        // or a bookmark URL, replaces the old row rather than failing.
        sb.append("insert or replace into ").append(table);
        StringBuilder columns=new StringBuilder("("),placeholders=new StringBuilder("(");
        // values must hold at least one value, since the trailing-comma trims below assume a comma was
        // appended.
        Object[] bindArgs=new Object[values.size()];
        int i=0;
        // Column names are appended as given and values are bound through ? placeholders in keySet
        // order; e.g. key=a, value=b builds insert or replace into settings(key,value) values(?,?)
        // with arguments a and b.
        for (String k:values.keySet()){
            columns.append(k).append(",");
            bindArgs[i++]=values.get(k);
            placeholders.append("?").append(",");
        }
        columns.deleteCharAt(columns.length()-1);columns.append(")");
        placeholders.deleteCharAt(placeholders.length()-1);placeholders.append(")");
        sb.append(columns).append(" values").append(placeholders);
        sql.execSQL(sb.toString(),bindArgs);
        if(DataStore.Settings.TABLE_NAME.equals(table))getContext().getContentResolver().notifyChange(uri.buildUpon().appendQueryParameter("key",values.getAsString("key")).appendQueryParameter("value",values.getAsString("value")).build(),null);
        else getContext().getContentResolver().notifyChange(uri,null);
        return uri;
    }

    @Override
    public int delete(Uri uri,String selection,String[] selectionArgs)
    {
        String table=getTable(uri);
        // The notification is posted before the delete runs; for settings, selectionArgs[0] is
        // taken as the key, so callers pass the key as the first selection argument.
        if(DataStore.Settings.TABLE_NAME.equals(table))getContext().getContentResolver().notifyChange(uri.buildUpon().appendQueryParameter("key",selectionArgs[0]).build(),null);
        else getContext().getContentResolver().notifyChange(uri,null);
        return getSql(table).delete(table,selection,selectionArgs);
    }

    @Override
    public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs){
        String table=getTable(uri);
        SQLiteDatabase sql=getSql(table);
        // The update runs in its own transaction; the row count is returned after it commits. A
        // failed update ends the transaction too.
        sql.beginTransaction();
        int count;
        try {
            count=sql.update(table,values,selection,selectionArgs);
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
        // Same notification scheme as insert: selectionArgs[0] supplies the key parameter and the
        // value entry of values supplies the value parameter.
        if(DataStore.Settings.TABLE_NAME.equals(table))getContext().getContentResolver().notifyChange(uri.buildUpon().appendQueryParameter("key",selectionArgs[0]).appendQueryParameter("value",values.getAsString("value")).build(),null);
        else getContext().getContentResolver().notifyChange(uri,null);
        return count;
    }

    public String getTable(Uri uri){
        return uri.getPathSegments().get(0);
    }

    public SQLiteDatabase getSql(String table){
        synchronized (databases){
            // Only four table names have dedicated databases; every other name, such as historys
            // or bookmarks, goes to the general browser database.
            switch(table){
                case DataStore.AD.TABLE_NAME:return adblock;
                case DataStore.JavaScript.TABLE_NAME:return javascript;
                case DataStore.ADONLINE.TABLE_NAME:return adonline;
                // Opens the settings database on first use, then returns the cached handle on
                // later calls.
                case DataStore.Settings.TABLE_NAME:return onCreateSettings();
                default:return global;
            }
        }
    }

    private SQLiteDatabase onCreateSettings(){
        SQLiteDatabase sql_settings=databases.get("settings");
        if(sql_settings!=null)return sql_settings;
        sql_settings=SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("settings").getAbsolutePath(),null,this);
        databases.put("settings",sql_settings);
        // A fresh file reports version 0 and gets the settings table; its key column is UNIQUE, so
        // insert or replace keeps one row per key.
        if(sql_settings.getVersion()==0)
            sql_settings.execSQL("CREATE TABLE "+DataStore.Settings.TABLE_NAME+"("+DataStore.Settings._ID+" INTEGER PRIMARY KEY,"+DataStore.Settings.KEY+" TEXT UNIQUE NOT NULL,"+DataStore.Settings.VALUE+" TEXT)");
        sql_settings.setVersion(1);
        sql_settings.disableWriteAheadLogging();
        return sql_settings;
    }

    private SQLiteDatabase onCreateSql(){
        SQLiteDatabase sql=databases.get("sql");
        if(sql!=null)return sql;
        sql=SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("browser").getAbsolutePath(),null,this);
        databases.put("sql",sql);
        // Cases have no break, so a file at version n runs every step from n upward; e.g. version
        // 4 gets the bookmarks icon column and the home time column, then is marked 6. Version 0
        // runs all steps.
        switch(sql.getVersion()){
            case 0:
            sql.execSQL("DROP TABLE IF EXISTS "+DataStore.History.TABLE_NAME);
            sql.execSQL("CREATE TABLE "+DataStore.History.TABLE_NAME+"("+DataStore.History._ID+" INTEGER PRIMARY KEY,"+DataStore.History.URL+" TEXT UNIQUE NOT NULL,"+DataStore.History.TITLE+" TEXT"+","+DataStore.History.TIME+" INTEGER)");
            sql.execSQL("DROP TABLE IF EXISTS "+DataStore.Bookmarks.TABLE_NAME);
            sql.execSQL("CREATE TABLE "+DataStore.Bookmarks.TABLE_NAME+"("+DataStore.Bookmarks._ID+" INTEGER PRIMARY KEY,"+DataStore.Bookmarks.URL+" TEXT UNIQUE NOT NULL,"+DataStore.Bookmarks.TITLE+" TEXT"+","+DataStore.Bookmarks.TIME+" INTEGER"+","+DataStore.Bookmarks.ORDER_NUM+" INTEGER,"+DataStore.Bookmarks.PARENT+" TEXT,"+DataStore.Bookmarks.TYPE+" INTEGER default(0))");
            sql.execSQL("DROP TABLE IF EXISTS "+DataStore.UserAgents.TABLE_NAME);
            sql.execSQL("CREATE TABLE "+DataStore.UserAgents.TABLE_NAME+"("+DataStore.UserAgents._ID+" INTEGER PRIMARY KEY,"+DataStore.UserAgents.USERAGENT+" TEXT UNIQUE NOT NULL,"+DataStore.UserAgents.TITLE+" TEXT"+","+DataStore.UserAgents.TIME+" INTEGER)");
            sql.execSQL("DROP TABLE IF EXISTS "+DataStore.Scheme.TABLE_NAME);
            sql.execSQL("CREATE TABLE "+DataStore.Scheme.TABLE_NAME+"("+DataStore.Scheme._ID+" INTEGER PRIMARY KEY,"+DataStore.Scheme.SCHEME+" TEXT UNIQUE"+")");
            sql.execSQL("DROP TABLE IF EXISTS "+DataStore.Home.TABLE_NAME);
            sql.execSQL("CREATE TABLE "+DataStore.Home.TABLE_NAME+"("+DataStore.Home._ID+" INTEGER PRIMARY KEY,"+DataStore.Home.NAME+" TEXT,"+DataStore.Home.URI+" TEXT UNIQUE NOT NULL,"+DataStore.Home.ICON+" blob)");
            case 1:
            sql.execSQL("alter table "+DataStore.Scheme.TABLE_NAME+" add column "+DataStore.Scheme.IGNORE+" INTEGER default(0);");
            case 2:
            sql.execSQL("DROP TABLE IF EXISTS "+DataStore.SearchEngine.TABLE_NAME);
            sql.execSQL("CREATE TABLE "+DataStore.SearchEngine.TABLE_NAME+"("+DataStore.SearchEngine._ID+" INTEGER PRIMARY KEY,"+DataStore.SearchEngine.NAME+" TEXT,"+DataStore.SearchEngine.URI+" TEXT UNIQUE NOT NULL"+")");
            case 3:
            sql.execSQL("DROP TABLE IF EXISTS "+DataStore.Search.TABLE_NAME);
            sql.execSQL("CREATE TABLE "+DataStore.Search.TABLE_NAME+"("+DataStore.Search._ID+" INTEGER PRIMARY KEY,"+DataStore.Search.KEY+" TEXT UNIQUE NOT NULL,"+DataStore.Search.TIME+" INTEGER"+")");
            case 4:
            sql.execSQL("alter table "+DataStore.Bookmarks.TABLE_NAME+" add column "+DataStore.Bookmarks.ICON+" blob;");
            case 5:
            sql.execSQL("alter table "+DataStore.Home.TABLE_NAME+" add column "+DataStore.Home.TIME+" INTEGER;");
            // Backfills the new home time column with each row's own _id, so the row with _id 3
            // gets time 3.
            Cursor cursor=sql.query(DataStore.Home.TABLE_NAME,new String[]{DataStore.Home._ID},null,null,null,null,null,null);
            ContentValues cv=new ContentValues();
            while(cursor.moveToNext()){
                int id=cursor.getInt(0);
                cv.put(DataStore.Home.TIME,id);
                sql.update(DataStore.Home.TABLE_NAME,cv,DataStore.Home._ID+"="+id,null);
            }
            cursor.close();
        }
        // The version is set after the steps, so the next open skips them; a file already at 6
        // matches no case and comes straight here.
        sql.setVersion(6);
        sql.disableWriteAheadLogging();
        return sql;
    }

    private SQLiteDatabase onCreateJavaScript(){
        SQLiteDatabase sql_js=databases.get("javascript");
        if(sql_js!=null)return sql_js;
        sql_js=SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("javascript").getAbsolutePath(),null,this);
        databases.put("javascript",sql_js);
        // As in onCreateSql, cases fall through: version 0 creates the table and then adds
        // script_id, while version 1 only adds the column.
        switch(sql_js.getVersion()){
            case 0:
            sql_js.execSQL("DROP TABLE IF EXISTS "+DataStore.JavaScript.TABLE_NAME);
            sql_js.execSQL("CREATE TABLE "+DataStore.JavaScript.TABLE_NAME+"("+DataStore.JavaScript._ID+" INTEGER PRIMARY KEY,"+DataStore.JavaScript.NAME+" TEXT,"+DataStore.JavaScript.AREA+" TEXT,"+DataStore.JavaScript.JS+" TEXT UNIQUE)");
            case 1:
            sql_js.execSQL("alter table "+DataStore.JavaScript.TABLE_NAME+" add column "+DataStore.JavaScript.SCRIPT_ID+" TEXT;");
        }
        sql_js.setVersion(2);
        sql_js.disableWriteAheadLogging();
        return sql_js;
    }

    private SQLiteDatabase onCreateAdBlock(){
        SQLiteDatabase sql_ad=databases.get("ad");
        if(sql_ad!=null)return sql_ad;
        sql_ad=SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("adblock").getAbsolutePath(),null,this);
        databases.put("ad",sql_ad);
        // Versions 0 and 1 drop both tables and recreate adonline, then fall into case 2, which
        // creates the ad table, so both tables live in the adblock file. Exceptions from either
        // CREATE are swallowed, so a table that already exists does not stop the open.
        switch(sql_ad.getVersion()){
            case 0: case 1:
            sql_ad.execSQL("DROP TABLE IF EXISTS "+DataStore.AD.TABLE_NAME);
            sql_ad.execSQL("DROP TABLE IF EXISTS "+DataStore.ADONLINE.TABLE_NAME);
            try{sql_ad.execSQL("CREATE TABLE "+DataStore.ADONLINE.TABLE_NAME+"("+DataStore.ADONLINE._ID+" INTEGER PRIMARY KEY,"+DataStore.ADONLINE.PATH+" TEXT UNIQUE,"+DataStore.ADONLINE.URL+" TEXT UNIQUE,"+DataStore.ADONLINE.VERSION+" TEXT,"+DataStore.ADONLINE.TITLE+" TEXT,"+DataStore.ADONLINE.ENABLED+" INTEGER,"+DataStore.ADONLINE.UPDATED_TIME+" INTEGER)");}catch(Exception e){}
            case 2:
            try{sql_ad.execSQL("CREATE TABLE "+DataStore.AD.TABLE_NAME+"("+DataStore.AD._ID+" INTEGER PRIMARY KEY,"+DataStore.AD.TYPE+" INTEGER,"+DataStore.AD.PATTERN+" TEXT UNIQUE"+")");}catch(Exception e){}
        }
        sql_ad.setVersion(3);
        sql_ad.disableWriteAheadLogging();
        return sql_ad;
    }

    private SQLiteDatabase onCreateAdOnline(){
        // Returns the same cached handle as onCreateAdBlock, which is why the adonline table is
        // served from the adblock file.
        return onCreateAdBlock();
    }
}
