/*
 * Records downloaded apps as SaveAppBean rows in one fixed SQLite table whose column names come
 * from DownloadAppTable. Callers share the single instance from getInstance. Each synchronized
 * read or write opens the database with getWritableDatabase, runs one statement and closes it in
 * finally, so no connection stays open between calls. Rows are written without an id so SQLite
 * assigns one; they are updated by that id and found or deleted by downrelid.
 */
package com.fenveren.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenveren.game.bean.SaveAppBean;

import java.util.ArrayList;

public class DownloadAppDb extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DownloadAppDb db;
    public static final String TAG = "DownloadAppDb";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every stored row.
     */
    private static int db_version = 1;//数据库版本
    private static final String DB_NAME = "DownloadAppDb.db";// 数据库名称
    
    /**
     * Only the Context from the first call reaches the constructor; later calls return the
     * existing instance and ignore their argument.
     */
    public static DownloadAppDb getInstance(Context context) {
        if (db == null) {
            db = new DownloadAppDb(context);
        }
        return db;
    }
    
    /**
     * Private, so instances come only from getInstance.
     */
    private DownloadAppDb(Context context) {
        super(context, DB_NAME, null, db_version);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        /**
         * 建表
         **/
        createTable(db);
    }
    
    private synchronized void createTable(SQLiteDatabase db) {
        createAppTable(db);
    }
    
    private synchronized void createAppTable(SQLiteDatabase db) {
        // A plain CREATE TABLE fails if the table exists, so onUpgrade and deleteAll drop it
        // first. Every column except id is TEXT, so size and version are stored as strings.
        db.execSQL("CREATE TABLE " + DownloadAppTable.TABLE_NAME + " (" +
                DownloadAppTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                
                DownloadAppTable.DOWNLOAD_URL + " TEXT," +
                DownloadAppTable.PACKAGE_NAME + " TEXT," +
                DownloadAppTable.DOWNRELID + " TEXT," +
                DownloadAppTable.TITLE + " TEXT," +
                DownloadAppTable.SIZE + " TEXT," +
                DownloadAppTable.ICON + " TEXT," +
                DownloadAppTable.VERSION + " TEXT," +
                DownloadAppTable.REMARK + " TEXT" +
                ");");
    }
    
    /**
     * The id column is not listed, so SQLite assigns the next id. Returns true when no exception
     * is thrown; the new id is not returned, and getAllApp is needed to learn it.
     */
    public synchronized boolean insertApp(SaveAppBean downloadApp) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String sql = "insert into " + DownloadAppTable.TABLE_NAME + " (" +
                    
                    DownloadAppTable.DOWNLOAD_URL + ", " +
                    DownloadAppTable.PACKAGE_NAME + ", " +
                    DownloadAppTable.DOWNRELID + ", " +
                    DownloadAppTable.TITLE + ", " +
                    DownloadAppTable.SIZE + ", " +
                    DownloadAppTable.ICON + ", " +
                    DownloadAppTable.VERSION + ", " +
                    DownloadAppTable.REMARK + ")" +
                    
                    " values (?,?,?,?,?,?,?,?)";
            // String.valueOf turns a null field into the text null rather than SQL NULL, unlike
            // updateApp, which hands the values to ContentValues unchanged.
            db.execSQL(sql, new Object[]{
                    String.valueOf(downloadApp.downloadUrl),
                    String.valueOf(downloadApp.packageName),
                    String.valueOf(downloadApp.downrelid),
                    String.valueOf(downloadApp.title),
                    String.valueOf(downloadApp.size),
                    String.valueOf(downloadApp.icon),
                    String.valueOf(downloadApp.version),
                    String.valueOf(downloadApp.remark)});
        } catch (Exception e) {
			e.printStackTrace();
            return false;
        } finally {
            // The database is closed after each call, so every method opens it again;
            // getWritableDatabase reopens a closed one.
            if (db != null)
                db.close();
        }
        return true;
    }
    
    
    /**
     * Rewrites all eight data columns of the row whose id equals the bean's id, so the bean should
     * come from getAllApp. Returns true when at least one row changed, and false when no row has
     * that id or an exception occurs.
     */
    public synchronized boolean updateApp(SaveAppBean downloadApp) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(DownloadAppTable.DOWNLOAD_URL, downloadApp.downloadUrl);
            values.put(DownloadAppTable.PACKAGE_NAME, downloadApp.packageName);
            values.put(DownloadAppTable.DOWNRELID, downloadApp.downrelid);
            values.put(DownloadAppTable.TITLE, downloadApp.title);
            values.put(DownloadAppTable.SIZE, downloadApp.size);
            values.put(DownloadAppTable.ICON, downloadApp.icon);
            values.put(DownloadAppTable.VERSION, downloadApp.version);
            values.put(DownloadAppTable.REMARK, downloadApp.remark);
            int result = db.update(DownloadAppTable.TABLE_NAME, values, DownloadAppTable.ID + "=?",
                    new String[]{String.valueOf(downloadApp.id)});
            if (result != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
			e.printStackTrace();
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    
    /**
     * True when at least one row has this downrelid. A null argument becomes the text null, which
     * matches rows that insertApp wrote with a null downrelid.
     */
    public synchronized boolean getAPPIfExist(String downrelid) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            cursor = db.rawQuery("select * from " + DownloadAppTable.TABLE_NAME
                    + " where " + DownloadAppTable.DOWNRELID + "=?", new String[]{String.valueOf(downrelid)});
            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
			e.printStackTrace();
            return false;
        } finally {
            try {
                if (cursor != null) cursor.close();
                db.close();
            } catch (Exception e) {
				e.printStackTrace();
            }
        }
    }
    
    /**
     * Each bean carries its row's id, so it can be passed to updateApp. A row that fails to read
     * is skipped. An empty table gives an empty list, and null comes back only if opening the
     * database fails.
     */
    public synchronized ArrayList<SaveAppBean> getAllApp() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<SaveAppBean> list = null;
        try {
            db = this.getWritableDatabase();
            list = new ArrayList<>();
            cursor = db.rawQuery("select * from " + DownloadAppTable.TABLE_NAME
                    , null);
            // A new cursor starts before the first row, so moveToNext visits each row once; an
            // empty table skips the loop.
            while (cursor.moveToNext()) {
                try {
                    SaveAppBean temp = new SaveAppBean();
                    // Column indexes are looked up by name, so the column order in the table does
                    // not matter.
                    temp.id = cursor.getInt(cursor.getColumnIndex(DownloadAppTable.ID));
                    temp.setDownloadUrl(cursor.getString(cursor.getColumnIndex(DownloadAppTable.DOWNLOAD_URL)));
                    temp.setPackageName(cursor.getString(cursor.getColumnIndex(DownloadAppTable.PACKAGE_NAME)));
                    temp.setDownrelid(cursor.getString(cursor.getColumnIndex(DownloadAppTable.DOWNRELID)));
                    temp.setTitle(cursor.getString(cursor.getColumnIndex(DownloadAppTable.TITLE)));
                    temp.setSize(cursor.getString(cursor.getColumnIndex(DownloadAppTable.SIZE)));
                    temp.setIcon(cursor.getString(cursor.getColumnIndex(DownloadAppTable.ICON)));
                    temp.setVersion(cursor.getString(cursor.getColumnIndex(DownloadAppTable.VERSION)));
                    temp.setRemark(cursor.getString(cursor.getColumnIndex(DownloadAppTable.REMARK)));
                    list.add(temp);
                } catch (Exception e) {
					e.printStackTrace();
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        } finally {
            try {
                if (cursor != null) cursor.close();
                db.close();
            } catch (Exception e) {
				e.printStackTrace();
            }
        }
        return list;
    }
    
    /**
     * downrelid has no UNIQUE constraint, so every row with this value is removed. Returns true
     * when at least one row was removed, and false when none matched or an exception occurs.
     */
    public synchronized boolean deleteInfo(String downrelid) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int result = db.delete(DownloadAppTable.TABLE_NAME, DownloadAppTable.DOWNRELID + "=?", new String[]{String.valueOf(downrelid)});
            if (result == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
			e.printStackTrace();
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Acts only when the stored version is below db_version. Example: moving db_version from 1
        // to 2 drops the table and recreates it empty.
        if (oldVersion < db_version) {
            db.execSQL("DROP TABLE IF EXISTS " + DownloadAppTable.TABLE_NAME);
            createTable(db);
            db.setVersion(db_version);
        }
    }
    
    /**
     * Drops the table and creates it again empty, so later downloads are still recorded.
     */
    public void deleteAll(SQLiteDatabase db) {
        // Uses the database the caller passes in and neither opens nor closes one itself.
        db.execSQL("DROP TABLE IF EXISTS " + DownloadAppTable.TABLE_NAME);
        createTable(db);
    }
    
    
    /**
     * The CREATE statement and every query share these names. Renaming one changes the schema, but
     * existing database files keep the old column until a db_version increase makes onUpgrade
     * recreate the table.
     */
    public static class DownloadAppTable {
        static final String TABLE_NAME = "DownloadAppDb";
        static final String ID = "id";
        
        static final String DOWNLOAD_URL = "downloadUrl";
        static final String PACKAGE_NAME = "packageName";
        static final String DOWNRELID = "downrelid";
        static final String TITLE = "title";
        static final String SIZE = "size";
        static final String ICON = "icon";
        static final String VERSION = "version";
        static final String REMARK = "remark";
    }
    
}
